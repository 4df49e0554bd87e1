/*
 * Carries the host app's setup to the service: app id, secret and domain as plain fields, with the
 * other MobihelpConfig options packed into one JSON object. That object is serialized as a string
 * under configJsonString and rebuilt through ApiResponse when read back.
 * DeviceRegistrar.applyConfig compares the id, secret and domain with the stored values.
 * RequestHelper forwards this request even in enhanced privacy mode.
 */
package com.ralrolor.mobihelp.service.message;

import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

import org.json.JSONException;
import org.json.JSONObject;

@JsonClass("InitializeRequest")
public class InitializeRequest implements Request {
    private String appId;
    private String appSecret;
    private String domain;
    private JSONObject configJson;

    @JsonSetter("configJsonString")
    public void setConfigJsonString(String jsonString) {
        // Replaces configJson with whatever ApiResponse parses from the string.
        this.configJson = new ApiResponse(jsonString).getJsonObject();
    }

    public JSONObject getConfigJson() {
        getConfigJsonString();
        return configJson;
    }

    @JsonGetter("configJsonString")
    public String getConfigJsonString() {
        return configJson.toString();
    }

    public void setConfigJson(JSONObject jsonObject) {
        // A null argument is ignored, and the previous configJson stays in place; it is empty by
        // default.
        if (jsonObject != null) {
            setConfigJsonString(jsonObject.toString());
        }
    }

    public InitializeRequest() {
        // Starts with an empty object so getConfigJsonString and toString work before any config
        // is set.
        configJson = new JSONObject();
    }

    public InitializeRequest(MobihelpConfig config) {
        this();
        setAppId(config.getAppId());
        setAppSecret(config.getAppSecret());
        setDomain(config.getDomain());
        JSONObject object = new JSONObject();
        // If any put throws, setConfigJson is skipped and configJson stays empty, while the id,
        // secret and domain are already set.
        try {
            // The feedback type is stored by its enum constant name.
            object.put("FEEDBACK_TYPE", config.getFeedbackType().name());
            object.put("PREFETCH_SOLUTIONS", config.getPrefetchSolutions());
            object.put("AUTOREPLY", config.isAutoReplyEnabled());
            object.put("LAUNCH_COUNT_FOR_REVIEW", config.getLaunchCountForReviewPrompt());
            object.put("APP_STORE_REVIEW_URL", config.getAppStoreReviewUrl());
            object.put("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED", config.isEnhancedPrivacyModeEnabled());
            setConfigJson(object);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }

    @JsonGetter("appId")
    public String getAppId() {
        return appId;
    }

    @JsonGetter("appSecret")
    public String getAppSecret() {
        return appSecret;
    }

    @JsonGetter("domain")
    public String getDomain() {
        return domain;
    }

    @JsonSetter("appId")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @JsonSetter("appSecret")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @JsonSetter("domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String toString() {
        // Prints only the config JSON, leaving out the id, secret and domain.
        return configJson.toString();
    }
}
