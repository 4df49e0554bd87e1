package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.GenericResponse;

import org.json.JSONObject;

/**
 * Tells the screens how a request ended: a local broadcast of the action, with a GenericResponse
 * (status 0 = success) under "MobihelpServiceResult".
 */
public final class Analytics {

    private Analytics() {
    }

    /**
     * A failure.
     */
    public static void trackEvent(Context context, String action, String eventName, JSONObject params) {
        send(context, action, 1, eventName, params);
    }

    /**
     * A success; data may be null.
     */
    public static void trackRequestEvent(Context context, String action, String eventName, JSONObject data) {
        send(context, action, 0, eventName, data);
    }

    /**
     * A failure told by a string resource.
     */
    public static void sendRequestWithTag(Context context, String action, int messageRes) {
        send(context, action, 1, context.getString(messageRes), null);
    }

    private static void send(Context context, String action, int status, String message, JSONObject json) {
        GenericResponse response = new GenericResponse();
        response.setStatus(status);
        response.setMessage(message);
        response.setJson(json);
        Intent intent = new Intent(action);
        RequestHelper.putRequestExtra(intent, "MobihelpServiceResult", response);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
