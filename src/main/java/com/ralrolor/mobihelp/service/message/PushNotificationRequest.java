package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;

import org.json.JSONObject;

/**
 * Request whose only state is a JSON object that the constructor creates empty.
 */
@JsonClass("PushNotificationRequest")
public class PushNotificationRequest implements Request {
    private JSONObject data;

    public PushNotificationRequest() {
        data = new JSONObject();
    }
}
