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
public final class ResultBroadcaster {

    private ResultBroadcaster() {
    }

    /**
     * A failure.
     */
    public static void sendFailure(Context context, String action, String message, JSONObject json) {
        send(context, action, 1, message, json);
    }

    /**
     * A success; data may be null.
     */
    public static void sendSuccess(Context context, String action, String message, JSONObject data) {
        send(context, action, 0, message, data);
    }

    /**
     * A failure told by a string resource.
     */
    public static void sendFailure(Context context, String action, int messageRes) {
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
