/*
 * Registers the device, and optionally a user, with the server, and keeps the stored app
 * credentials in step with what the host app passes in. applyConfig compares an InitializeRequest
 * with the stored app id, secret and domain, resets the session when the id or domain changed, and
 * saves the new values. resetAndRegister and registerUser build a POST request from device details
 * and the stored device id. sendRequest then runs that request, and handleRegisterResponse records
 * the registered flag, API key and account status. The retryCount field is shared by the recursive
 * sendRequest calls and is reset only in resetAndRegister.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.InitializeRequest;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {

    private AppSettings store;
    private Context context;
    /**
     * registerUser does not reset this count, so its retries after status 40 use whatever is left
     * from the last resetAndRegister.
     */
    private int retryCount = 0;

    public DeviceRegistrar(Context context, AppSettings store) {
        this.context = context;
        this.store = store;
        this.retryCount = 0;
    }

    private static String stripScheme(String domain) {
        String schemeLess = domain.toLowerCase(Locale.ENGLISH);
        if (schemeLess.startsWith("https://")) {
            schemeLess = schemeLess.substring("https://".length());
        } else if (schemeLess.startsWith("http://")) {
            schemeLess = schemeLess.substring("http://".length());
        }
        return schemeLess;
    }

    private int sendRequest(ApiRequest request) {
        ApiResponse response = MobihelpSettings.INSTANCE.execute(request, HttpMethod.POST);
        int registrationStatus = handleRegisterResponse(response);
        if (registrationStatus == 0) {
            return 0;
        }
        // Status 40 clears the stored API key and retries at most twice per resetAndRegister call.
        // The retry's own result is returned.
        if (registrationStatus == 40 && retryCount < 2) {
            // Retry after clearing the stored API key.
            retryCount++;
            store.clearApiKey();
            return sendRequest(request);
        } else if (registrationStatus != 50 && registrationStatus != 30 && registrationStatus != 20) {
            Log.e("MOBIHELP", "Failed to register");
            return -1;
        }
        return registrationStatus;
    }

    private static void applyInitConfig(AppSettings store, InitializeRequest request) {
        // The breadcrumb size is always set to 50 and the debug log size to 400, whatever was
        // stored before.
        store.setString("CONFIG_APP_ID", request.getAppId())
                .setString("CONFIG_APP_SECRET", request.getAppSecret())
                .setString("CONFIG_DOMAIN", request.getDomain())
                .setInt("CONFIG_BREADCRUMB_SIZE", 50)
                .setInt("CONFIG_DEBUG_LOG_SIZE", 400);
    }

    private ApiRequest buildRegisterRequest() {
        // buildUserRegisterRequest reuses this base request, changing only the URL and adding user
        // fields.
        ApiRequest request = new ApiRequest("mobihelp/devices/register?format=json&pt=android&sv=1.5.4");
        request.setDefaults();
        request.addParam("device_info[device_uuid]", store.getDeviceId());
        request.addParam("device_info[make]", Build.MANUFACTURER);
        request.addParam("device_info[model]", Build.MODEL);
        request.addParam("device_info[platform]", "ANDROID");
        request.addParam("device_info[os_ver]", Build.VERSION.RELEASE);
        request.addParam("device_info[app_ver]", MobihelpUtils.getAppVersionName(context));
        request.addParam("device_info[gcm_id]", store.getString("CONFIG_GCM_ID"));
        return request;
    }

    private int handleRegisterResponse(ApiResponse response) {
        response.checkStatus();
        // A transport or validity failure returns -1 before the in-progress flag is cleared.
        if (!response.isValid() || response.hasError()) {
            return -1;
        }
        // The result stays -1 when the body is null or getInt throws. If parsing fails after
        // status_code 0 was read, 0 is still returned and the steps already done stay stored.
        int statusCode = -1;
        try {
            store.setUpdateInProgress(false);
            JSONObject jsonObject = response.getJsonObject();
            if (jsonObject != null) {
                statusCode = jsonObject.getInt("status_code");
                if (statusCode == 0) {
                    store.setBoolean("CONFIG_REGISTERED", true);
                    // Removing the time makes ConfigUpdater treat a config fetch as due right
                    // away.
                    store.remove("CONFIG_LAST_UPDATE_TIME");
                    // A missing or empty api_key keeps the key stored before.
                    String apiKey = (jsonObject.has("api_key")) ? jsonObject.getString("api_key") : "";
                    if (!apiKey.isEmpty()) {
                        store.setString("CONFIG_API_KEY", apiKey);
                        MobihelpSettings.INSTANCE.setApiKey(apiKey);
                    }
                    ConfigUpdater.applyAccountStatus(store, jsonObject.getJSONObject("config"));
                    Log.i("MOBIHELP", "Registered Sucessfully");
                } else {
                    Log.e("MOBIHELP", "Failed to register - " + jsonObject.getString("status"));
                }
            }
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        return statusCode;
    }

    // Returns true when the stored configuration already matches the request.
    public boolean applyConfig(InitializeRequest request) {
        // The comparison runs only when the device is registered or enhanced privacy mode is on.
        // Otherwise the request is saved and false is returned.
        if (store.getBoolean("CONFIG_REGISTERED") || store.isEnhancedPrivacyModeEnabled()) {
            boolean appSecretChanged = !store.getAppSecret().equals(request.getAppSecret());
            boolean appIdChanged = !store.getAppId().equals(request.getAppId());
            boolean domainChanged = !stripScheme(store.getDomain()).equals(stripScheme(request.getDomain()));
            boolean appIdOrDomainChanged = appIdChanged || domainChanged;
            if (!appIdOrDomainChanged && !appSecretChanged) {
                return true;
            }
            // When only the secret changed, the new values are saved without resetting the
            // session.
            if (appIdOrDomainChanged) {
                MobihelpUtils.resetSession(context, store);
            }
        }
        applyInitConfig(store, request);
        return false;
    }

    public void resetAndRegister() {
        this.retryCount = 0;
        // The status from sendRequest is dropped here, and the outcome shows only in the store.
        sendRequest(buildRegisterRequest());
    }

    public boolean hasApiKey() {
        return !this.store.getApiKey().isEmpty();
    }

    private ApiRequest buildUserRegisterRequest(String userName, String userEmail) {
        ApiRequest request = buildRegisterRequest();
        request.setUrl("mobihelp/devices/register_user?format=json&pt=android&sv=1.5.4");
        // Without a context the name falls back to the literal MobihelpUser instead of the string
        // resource.
        String defaultUserName = (context != null) ? context.getResources().getString(R.string.mobihelp_default_anon_user_name) : "MobihelpUser";
        request.addParam("user[name]", (userName == null) ? defaultUserName : userName);
        // A null email is sent as an empty string, and the external id is the device id that is
        // also sent as device_uuid.
        request.addParam("user[email]", (userEmail == null) ? "" : userEmail);
        request.addParam("user[external_id]", store.getDeviceId());
        return request;
    }

    public int registerUser(String userName, String userEmail) {
        ApiRequest request = buildUserRegisterRequest(userName, userEmail);
        // Returns 0 on success; 20, 30 or 50 as the server sent them; and -1 for any other
        // failure, including 40 once the retries are spent.
        return sendRequest(request);
    }

}
