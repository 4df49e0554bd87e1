package com.ralrolor.mobihelp.data;

import com.ralrolor.mobihelp.exception.InvalidAppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A reply of the helpdesk (HTTP status and body), also used to parse any JSON text. No reply
 * (status 0, null body) or a body that is not JSON makes it invalid.
 */
public class ApiResponse {
    private final int httpStatus;
    private final String body;
    private Object json;

    public ApiResponse(String body) {
        this(200, body);
    }

    public ApiResponse(int httpStatus, String body) {
        this.httpStatus = httpStatus;
        this.body = body;
        if (body != null) {
            try {
                Object value = new JSONTokener(body).nextValue();
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    json = value;
                }
            } catch (JSONException e) {
                json = null;
            }
        }
    }

    public boolean isValid() {
        return json != null;
    }

    public boolean isArray() {
        return json instanceof JSONArray;
    }

    public boolean isObject() {
        return json instanceof JSONObject;
    }

    /**
     * HTTP 2xx.
     */
    public boolean isSuccess() {
        return httpStatus >= 200 && httpStatus < 300;
    }

    public boolean hasError() {
        return !isSuccess();
    }

    private String error() {
        return isObject() ? ((JSONObject) json).optString("error") : "";
    }

    /**
     * The helpdesk could not take the request as sent (e.g. no or an unknown API key).
     */
    public boolean isInvalidConfiguration() {
        return "invalid_configuration".equals(error());
    }

    /**
     * Throws when the helpdesk refuses the app itself: suspended, deleted or wrong credentials.
     */
    public void checkStatus() {
        String error = error();
        for (AppErrorCode code : AppErrorCode.values()) {
            if (code.getCode().equals(error)) {
                throw new InvalidAppException(code);
            }
        }
    }

    public JSONObject getJsonObject() {
        return isObject() ? (JSONObject) json : null;
    }

    public JSONArray getJsonArray() {
        return isArray() ? (JSONArray) json : null;
    }

    @Override
    public String toString() {
        return "HTTP " + httpStatus + " " + body;
    }
}
