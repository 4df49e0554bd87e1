/*
 * Keeps key-value settings as text in one named preference store, with an in-memory map that all
 * getters read from. The store and the map are static, so every instance shares them; the first
 * constructor call loads the map from the store, and each setter writes the store and the map
 * together. Typed getters turn the stored text back into ints, times and JSON, and ints and JSON
 * fall back to a default when the text is missing or malformed. Session keys can be wiped on their
 * own, while clearAll empties everything and reloads.
 */
package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    /**
     * Application context, so an instance never holds on to an activity; used again by clearAll,
     * the version check and device id generation.
     */
    private Context context;
    /**
     * Shared by all instances; null until initPreferences first runs, and briefly inside clearAll.
     */
    private static PreferenceStore sharedPrefs;
    /**
     * Mirror of the store's contents that every getter reads; put and remove change it alongside
     * the store, so a new value is visible at once even before the background write finishes.
     */
    private static Map cache;

    private static String accountSuspendedKey = "CONFIG_ACCOUNT_SUSPENDED";
    private final static String[] coreKeys = { "CONFIG_REGISTERED", "CONFIG_APP_ID",
        "CONFIG_APP_SECRET", "CONFIG_DOMAIN", "CONFIG_GCM_ID", "CONFIG_CUSTOMER_TYPE_FREE",
        "CONFIG_SOLUTION_CATEGORY_ID",
        "CONFIG_BREADCRUMB_SIZE",
        "CONFIG_DEBUG_LOG_SIZE", "FEEDBACK_TYPE", "APP_VERSION",
        "DO_NOT_DISTURB", "APP_STATUS_DELETED",
        "CONFIG_ENHANCED_PRIVACY_MODE_ENABLED",
        "CONFIG_CUSTOM_DATA", "CONFIG_CUSTOM_DATA/V2", "CONFIG_BREADCRUMBS",
        "PREFETCH_SOLUTIONS", "AUTOREPLY", "APP_STORE_REVIEW_URL", "LAUNCH_COUNT_FOR_REVIEW", "CONFIG_CONVERSATIONS_DISABLED"};

    /**
     * Keys that clearSessionData removes; every other key survives it.
     */
    private final static String[] sessionKeys = { "CONFIG_USER_REGISTERED",
        "CONFIG_API_KEY", "SOLUTION_LAST_UPDATED_TIME_V2", "TICKET_LAST_UPDATED_TIME",
        "CONFIG_LAST_UPDATE_TIME", "UNREAD_TICKET_NOTIFICATIONS",
        "CONFIG_DEVICE_ID", "USER_NAME", "USER_EMAIL", "CONFIG_UNREAD_COUNT",
        "CONFIG_HAS_TICKETS", "APP_LAUNCH_COUNT", "CONFIG_VOTED_ARTICLES" };

    public AppSettings(Context context) {
        this.context = context.getApplicationContext();
        // Cheap unlocked check; initPreferences checks again under its lock, so only the first
        // caller builds the store and the map.
        if (sharedPrefs == null) {
            initPreferences(context);
        }
    }

    private static synchronized void initPreferences(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = new PreferenceStore(context, "MobihelpPreferences");
            cache = sharedPrefs.getAll();
        }
    }

    /**
     * Drops each key from the map and from the store, then writes all the removals with one
     * synchronous commit; a key that is absent from either side is simply skipped there.
     */
    private void removeKeys(String[] keys) {
        SharedPreferences.Editor editor = sharedPrefs.getEditor();
        for (String key : keys) {
            if (cache.containsKey(key)) {
                cache.remove(key);
            }
            if (sharedPrefs.contains(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    private void put(String key, String value) {
        // A null key or value is ignored, so setString(key, null) leaves the old value in place;
        // call remove to delete a key.
        if (key == null || value == null) {
            return;
        }
        PreferenceStore tempPrefs = sharedPrefs;
        if (tempPrefs != null) {
            SharedPreferences.Editor editor = tempPrefs.getEditor();
            if (editor != null) {
                // apply writes to disk in the background, and the map is updated right after, so
                // getters see the value without waiting for the write.
                editor.putString(key, value).apply();
            }
            cache.put(key, value);
        }
    }

    public AppSettings setJson(String key, JSONObject value) {
        // A null object leaves any stored value unchanged.
        if (value != null) {
            setString(key, value.toString());
        }
        return this;
    }

    public AppSettings setBoolean(String key, boolean value) {
        // Stored as the text "true" or "false".
        setString(key, Boolean.toString(value));
        return this;
    }

    /**
     * Checks only the in-memory map.
     */
    public boolean contains(String key) {
        return cache.containsKey(key);
    }

    public Time getTime(String key) {
        String lastUpdateTime = getString(key);
        Time time = null;
        // A missing key comes back from getString as "", so the result is null rather than a parse
        // of empty text.
        if (lastUpdateTime.isEmpty() == false) {
            time = new Time();
            // Expects RFC 3339 text, the format that setTimeToNow writes.
            time.parse3339(lastUpdateTime);
        }
        return time;
    }

    public void setTimeToNow(String key) {
        Time time = new Time();
        time.setToNow();
        // false means the value is not an all-day date, so the time of day is kept in the text.
        String timeString = time.format3339(false);
        setString(key, timeString);
    }

    public void setUserEmail(String email) {
        setString("USER_EMAIL", email);
    }

    public void setUserName(String name) {
        setString("USER_NAME", name);
    }

    public AppSettings setInt(String key, int value) {
        // Stored as text, so setInt(key, 5) stores "5" and getInt parses it back.
        setString(key, Integer.toString(value));
        return this;
    }

    public void clearAll() {
        // The commit is synchronous, so the store is empty before it is dropped; sharedPrefs is
        // set to null so that initPreferences does not skip and builds a new store and a new map
        // from it.
        sharedPrefs.getEditor().clear().commit();
        sharedPrefs = null;
        cache.clear();
        initPreferences(context);
    }

    public void resetDeviceId() {
        // Set to empty rather than removed; getDeviceId treats empty as missing and generates a
        // new id on its next call.
        setString("CONFIG_DEVICE_ID", "");
    }

    public String getApiKey() {
        return getString("CONFIG_API_KEY");
    }

    public AppSettings setJsonArray(String key, JSONArray value) {
        if (value != null) {
            setString(key, value.toString());
        }
        return this;
    }

    public JSONArray getCustomDataV2() {
        return getJSONArray("CONFIG_CUSTOM_DATA/V2");
    }

    public JSONArray getBreadcrumbs() {
        // A missing key yields "[]" and so an empty array; malformed text is logged and also gives
        // an empty array.
        String breadcrumbs = getString("CONFIG_BREADCRUMBS", "[]");
        JSONArray breadcrumbsArray;
        try {
            breadcrumbsArray = new JSONArray(breadcrumbs);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
            breadcrumbsArray = new JSONArray();
        }
        return breadcrumbsArray;
    }

    /* Shared Preferences Key Accessors */
    public boolean isCustomerTypeFree() {
        return getBoolean("CONFIG_CUSTOMER_TYPE_FREE", false);
    }

    public Time getSolutionLastUpdatedTime() {
        return getTime("SOLUTION_LAST_UPDATED_TIME_V2");
    }

    public void setSolutionLastUpdatedNow() {
        setTimeToNow("SOLUTION_LAST_UPDATED_TIME_V2");
    }

    public int getAppLaunchCount() {
        return getInt("APP_LAUNCH_COUNT", 0);
    }

    public void incrementAppLaunchCount() {
        // A missing count reads as 0, so the first call stores 1.
        int appLaunchCount = getInt("APP_LAUNCH_COUNT", 0);
        appLaunchCount++;
        setInt("APP_LAUNCH_COUNT", appLaunchCount);
    }

    public void checkAppVersion() {
        int prevVersion = getInt("APP_VERSION", 0);
        int currentVersion = MobihelpUtils.getAppVersionCode(context);
        // If 3 is stored and the installed version is 4, it records 4, restarts the launch count
        // at 0 and clears do-not-disturb. On first run the key is missing and reads as 0, so any
        // positive version code takes this branch.
        if (prevVersion < currentVersion) {
            setInt("APP_VERSION", currentVersion);
            setInt("APP_LAUNCH_COUNT", 0);
            setBoolean("DO_NOT_DISTURB", false);
        }
    }

    public boolean isDoNotDisturb() {
        // The version check runs first, so an upgrade clears the flag before it is read.
        checkAppVersion();
        return getBoolean("DO_NOT_DISTURB", false);
    }

    public void setDoNotDisturb() {
        setBoolean("DO_NOT_DISTURB", true);
    }

    public int getUnreadCount() {
        return getInt("CONFIG_UNREAD_COUNT", 0);
    }

    public int getLaunchCountForReview() {
        return getInt("LAUNCH_COUNT_FOR_REVIEW", -1);
    }

    public boolean hasTickets() {
        return getBoolean("CONFIG_HAS_TICKETS", false);
    }

    public boolean isAppStatusDeleted() {
        return getBoolean("APP_STATUS_DELETED", false);
    }
    
    public boolean isAccountSuspended() {
        return getBoolean(accountSuspendedKey, false);
    }
    
    public boolean isAccountDisabled() {
        // True when either the deleted flag or the suspended flag is set.
        return isAppStatusDeleted() || isAccountSuspended();
    }

    public void clearSessionData() {
        removeKeys(sessionKeys);
    }
    
    public boolean areConversationsDisabled() {
        return getBoolean("CONFIG_CONVERSATIONS_DISABLED", false);
    }

    public JSONObject getVotedArticles() {
        return getJSONObject("CONFIG_VOTED_ARTICLES");
    }

    public AppSettings setCustomData(JSONArray value) {
        setJsonArray("CONFIG_CUSTOM_DATA/V2", value);
        return this;        
    }
    
    public void setBreadcrumbs(JSONArray breadcrumbs) {
        // breadcrumbs must not be null, because its text form is stored directly.
        setString("CONFIG_BREADCRUMBS", breadcrumbs.toString());
    }

    public void setVotedArticles(JSONObject votedArticles) {
        setJson("CONFIG_VOTED_ARTICLES", votedArticles);
    }

    public String getAppId() {
        return getString("CONFIG_APP_ID");
    }

    public String getAppSecret() {
        return getString("CONFIG_APP_SECRET");
    }

    public String getAppStoreReviewUrl() {
        return getString("APP_STORE_REVIEW_URL");
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return (value != null) ? Boolean.valueOf(value) : defaultValue;
    }

    public String getDeviceId() {
        // The default is null here, so a missing id and an empty id (see resetDeviceId) both lead
        // to a new one.
        String deviceId = getString("CONFIG_DEVICE_ID", null);
        if (deviceId == null || deviceId.isEmpty()) {
            synchronized (AppSettings.class) {
                if (deviceId == null || deviceId.isEmpty()) {
                    DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);
                    deviceId = deviceIdProvider.getDeviceId();
                }
            }

            // Stored so later calls reuse the same id, which matters because the provider may hand
            // back a random id.
            setString("CONFIG_DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    public String getDomain() {
        return getString("CONFIG_DOMAIN");
    }

    /**
     * @param defaultValue if key does not exists
     */
    public int getInt(String key, int defaultValue) {
        int intValue = defaultValue;
        String value = getString(key);
        // A missing key comes back as "", so the default is kept without trying to parse.
        if (value.isEmpty() == false) {
            try {
                // "12" gives 12; text such as "abc" throws, the exception is swallowed and the
                // default is returned.
                intValue = Integer.valueOf(value);
            } catch (NumberFormatException e) {
            }
        }
        return intValue;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray jsonArray;
        try {
            // A missing key parses as "[]", giving an empty array; getCustomDataV2 relies on this.
            String value = getString(key, "[]");
            jsonArray = new JSONArray(value);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject object;
        try {
            // A missing key parses as "{}", giving an empty object.
            String value = getString(key, "{}");
            object = new JSONObject(value);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
            object = new JSONObject();
        }
        return object;
    }

    public boolean getPrefetchSolutions() {
        return getBoolean("PREFETCH_SOLUTIONS");
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String value = null;
        if (cache.containsKey(key)) {
            // Every value written through put is a String, so the cast holds for keys set by this
            // class.
            value = (String) cache.get(key);
        }
        return (value == null) ? defaultValue : value;
    }

    public String getUserName() {
        return getString("USER_NAME");
    }

    public boolean isAutoReplyEnabled() {
        return getBoolean("AUTOREPLY");
    }

    public boolean isEnhancedPrivacyModeEnabled() {
        return getBoolean("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED");
    }

    public AppSettings setString(String key, String value) {
        put(key, value);
        return this;
    }

    public void setHasTickets(boolean hasTickets) {
        setBoolean("CONFIG_HAS_TICKETS", hasTickets);
    }

    public void setAppStatusDeleted(boolean deleted) {
        setBoolean("APP_STATUS_DELETED", deleted);
    }
    
    public void setAccountSuspended(boolean suspended) {
        setBoolean(accountSuspendedKey, suspended);
    }
    
    public void setConversationsDisabled(boolean status) {
        setBoolean("CONFIG_CONVERSATIONS_DISABLED", status);
    }

    public String getUserEmail() {
        return getString("USER_EMAIL");
    }

    public void remove(String key) {
        // Same two-sided removal as removeKeys, but for one key and with its own synchronous
        // commit.
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
        if (sharedPrefs.contains(key)) {
            sharedPrefs.getEditor().remove(key).commit();
        }
    }

    public void setUnreadCount(int count) {
        setInt("CONFIG_UNREAD_COUNT", count);
    }

    public void clearApiKey() {
        remove("CONFIG_API_KEY");
    }

    public void setUpdateInProgress(boolean inProgress) {
        setBoolean("CONFIG_UPDATE_IN_PROGRESS", inProgress);
    }

    public void setUpdatePending(boolean pending) {
        setBoolean("CONFIG_UPDATE_PENDING", pending);
    }

    public boolean isContactUsDisabled() {
        // Same flag as areConversationsDisabled.
        return areConversationsDisabled();
    }
}
