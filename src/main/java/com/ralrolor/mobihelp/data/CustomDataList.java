/*
 * Keeps custom data items in a LinkedHashMap whose order runs from oldest to newest. The stored
 * JSON array is replayed through addItem, so the key limit and replacement rules also apply when
 * loading. toJsonArray writes the storage form and toJson the key-to-value form for reports.
 */
package com.ralrolor.mobihelp.data;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom data by key, at most maxSize keys (the oldest goes); stored as [[key, value, sensitive], ...].
 */
class CustomDataList {
    private final int maxSize;
    private final Map<String, CustomDataItem> items = new LinkedHashMap<String, CustomDataItem>();

    CustomDataList(int maxSize, JSONArray stored) {
        this.maxSize = maxSize;
        for (int i = 0; i < stored.length(); i++) {
            JSONArray entry = stored.optJSONArray(i);
            // Entries that are not arrays or have fewer than two elements are skipped; a missing
            // third element reads as not sensitive.
            if (entry != null && entry.length() >= 2) {
                addItem(new CustomDataItem(entry.optString(0), entry.optString(1), entry.optBoolean(2)));
            }
        }
    }

    void addItem(CustomDataItem item) {
        if (item.key == null) {
            return;
        }
        // Removing before putting moves an existing key to the end, because put on a present key
        // keeps its old place. Example: maxSize 2 with keys a, b; re-adding a gives b, a; then
        // adding c drops b, leaving a, c.
        items.remove(item.key);
        items.put(item.key, item);
        Iterator<String> keys = items.keySet().iterator();
        while (items.size() > maxSize) {
            keys.next();
            keys.remove();
        }
    }

    JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (CustomDataItem item : items.values()) {
            JSONArray entry = new JSONArray();
            entry.put(item.key);
            // A null value is stored as "", so a reload gives "" rather than null.
            entry.put(item.value == null ? "" : item.value);
            entry.put(item.sensitive);
            array.put(entry);
        }
        return array;
    }

    JSONObject toJson(boolean privacyMode) {
        JSONObject json = new JSONObject();
        for (CustomDataItem item : items.values()) {
            try {
                // In privacy mode a sensitive value is written as "*****"; otherwise the value
                // goes in as stored.
                json.put(item.key, privacyMode && item.sensitive ? "*****" : item.value);
            } catch (JSONException e) {
                Log.e("MOBIHELP", "Exception occured", e);
            }
        }
        return json;
    }

    void clear() {
        items.clear();
    }
}
