/*
 * Pairs a breadcrumb value with a UTC RFC 3339 timestamp and converts it to and from JSON under
 * the keys "breadcrumb" and "time".
 */
package com.ralrolor.mobihelp.data;

import android.text.format.Time;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step the user took, with the time it was added.
 */
class Breadcrumb {
    private final String value;
    private final String time;

    Breadcrumb(String value) {
        this.value = value;
        Time now = new Time("UTC");
        now.setToNow();
        // With false, format3339 writes a full date and time, not a date alone.
        this.time = now.format3339(false);
    }

    /**
     * Missing keys read as "" through optString, so a stored entry never yields a null field.
     */
    Breadcrumb(JSONObject json) {
        this.value = json.optString("breadcrumb");
        this.time = json.optString("time");
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("breadcrumb", value);
            json.put("time", time);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        return json;
    }
}
