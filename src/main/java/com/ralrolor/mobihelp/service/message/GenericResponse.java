/*
 * Carries a status, a message and a JSON body back from the service. The body goes through the
 * JSON mapper as a string under jsonString and is parsed again when read in. isSuccess treats
 * status 0 as success.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

import org.json.JSONObject;

@JsonClass("GenericResponse")
public class GenericResponse implements Response {
    private String message;
    private int status;
    private JSONObject jsonObject;

    public GenericResponse() {
        // Starts as an empty object, so getJsonString returns "{}" before any body is set.
        jsonObject = new JSONObject();
    }

    @JsonSetter("jsonString")
    public void setJsonString(String jsonString) {
        // The stored object is whatever ApiResponse parses from the string.
        jsonObject = new ApiResponse(jsonString).getJsonObject();
    }

    public boolean isSuccess() {
        return getStatus() == 0;
    }

    public JSONObject getJsonObject() {
        getJsonString();
        return jsonObject;
    }

    @JsonGetter("jsonString")
    public String getJsonString() {
        return jsonObject.toString();
    }

    public void setJson(JSONObject jsonObject) {
        // A null argument is ignored and the previous body is kept.
        if (jsonObject != null) {
            setJsonString(jsonObject.toString());
        }
    }

    @JsonGetter("status")
    public int getStatus() {
        return status;
    }

    @JsonSetter("status")
    public void setStatus(int status) {
        this.status = status;
    }

    @JsonSetter("message")
    public void setMessage(String message) {
        this.message = message;
    }
}
