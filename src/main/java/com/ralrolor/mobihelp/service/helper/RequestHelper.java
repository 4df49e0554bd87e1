/*
 * Moves messages between app code and MobihelpService as JSON strings carried in Intent extras.
 * sendToService drops most requests while enhanced privacy mode is on, serializes the rest with
 * JsonMapper and starts the service with the string under the MobihelpServiceRequest key.
 * getObject turns such a string back into an object. A mapping failure is logged and gives null,
 * so nothing is sent or added to the Intent.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.json.JsonMapper;
import com.ralrolor.mobihelp.data.json.JsonMappingException;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.ConfigUpdateRequest;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.Message;
import com.ralrolor.mobihelp.service.message.Request;

public class RequestHelper {

    public static String toJsonString(Object object) {
        String jsonString = null;
        try {
            jsonString = new JsonMapper().toJson(object).toString();
        } catch (JsonMappingException e) {
            Log.e("MOBIHELP", "JsonMappingException Occurred : ", e);
        }
        // Returns null when mapping fails, so every caller checks for null first.
        return jsonString;
    }

    public static void sendToService(Context context, Request request) {
        AppSettings store = new AppSettings(context);
        // In enhanced privacy mode only config update, initialize, custom data and breadcrumb
        // requests get through, and any other request is dropped without a log.
        if (store.isEnhancedPrivacyModeEnabled() && !(request instanceof ConfigUpdateRequest) && !(request instanceof InitializeRequest) && !(request instanceof AddCustomDataRequest) && !(request instanceof AddBreadcrumbRequest)) {
            return;
        }
        Intent intent = new Intent(context, MobihelpService.class);
        String serializedJson = toJsonString(request);
        if (serializedJson != null) {
            intent.putExtra("MobihelpServiceRequest", serializedJson);
            context.startService(intent);
        }
    }

    public static void putRequestExtra(Intent intent, String key, Message message) {
        String serializedStr = toJsonString(message);
        if (serializedStr != null) {
            intent.putExtra(key, serializedStr);
        }
    }

    public static Object getObject(String data) {
        Object object = null;
        try {
            object = new JsonMapper().fromJson(data);
        } catch (JsonMappingException e) {
            Log.e("MOBIHELP_WARNING", "JsonMappingException Occurred : ", e);
        }
        // Null when the data cannot be mapped; otherwise the caller casts the result to the type
        // it expects.
        return object;
    }
}
