/*
 * Fetches the app configuration from the server at most about once a day and saves the account
 * status it returns. fetchConfig first asks isConfigUpdateDue, which reads the registration flag
 * and last update time from the shared AppSettings store. It then sends a GET request and passes
 * the reply to handleConfigResponse. A reply with status_code 0 updates the account flag, clears
 * the pending flag and stamps the time, which starts the wait again. applyAccountStatus is static
 * so DeviceRegistrar can reuse it after registering.
 */
package com.ralrolor.mobihelp.service.helper;

import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdater {

    private AppSettings store;

    public ConfigUpdater(AppSettings store) {
        this.store = store;
    }

    // Due once registered and more than a day has passed since the last update.
    private boolean isConfigUpdateDue() {
        if (!store.getBoolean("CONFIG_REGISTERED")) {
            return false;
        }
        // With no stored time, as right after DeviceRegistrar removes CONFIG_LAST_UPDATE_TIME, an
        // update is due at once.
        Time lastUpdateTime = store.getTime("CONFIG_LAST_UPDATE_TIME");
        if (lastUpdateTime == null) {
            return true;
        } else {
            Time now = new Time();
            now.setToNow();
            // 86400000 ms is 24 hours, and the test is strictly greater, so an update stamped at
            // 09:00 is due only after 09:00 the next day.
            return (now.toMillis(true) - lastUpdateTime.toMillis(true)) > 86400000L;
        }
    }

    private void handleConfigResponse(ApiResponse response) {
        response.checkStatus();
        // An invalid or errored reply returns here and leaves every stored flag and the time
        // untouched, so the next fetchConfig call tries again.
        if (!response.isValid() || response.hasError()) {
            Log.d("MOBIHELP", "Invalid response received " + response.toString());
            return;
        }
        store.setUpdateInProgress(false);
        JSONObject jsonObject = response.getJsonObject();
        try {
            // A missing status_code or config object throws JSONException, which is only logged,
            // so the update stays due.
            int statusCode = jsonObject.getInt("status_code");
            if (statusCode == 0) {
                applyAccountStatus(store, jsonObject.getJSONObject("config"));
                store.setUpdatePending(false);
                // The next update is due a day from now.
                store.setTimeToNow("CONFIG_LAST_UPDATE_TIME");
            } else {
                Log.e("MOBIHELP", "Failed to register (statusCode:" + statusCode + ") - " + jsonObject.getString("status"));
            }
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    public static void applyAccountStatus(AppSettings store, JSONObject config) {
        try {
            // The stored flag is the inverse of acc_status, so acc_status true stores false. If
            // acc_status is missing or not readable as a boolean, the error is logged and the old
            // value is kept.
            store.setBoolean("CONFIG_CUSTOMER_TYPE_FREE", !config.getBoolean("acc_status"));
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    public void fetchConfig() {
        if (!isConfigUpdateDue()) {
            return;
        }
        ApiRequest request = new ApiRequest("mobihelp/devices/app_config?format=json&pt=android&sv=1.5.4");
        request.setDefaults();
        ApiResponse response = MobihelpSettings.INSTANCE.execute(request, HttpMethod.GET);
        // The response from execute is handled inside this same call.
        handleConfigResponse(response);
    }
}
