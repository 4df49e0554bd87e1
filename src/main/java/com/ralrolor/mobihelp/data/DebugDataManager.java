/*
 * Collects diagnostics for a support report: a bounded list of breadcrumbs, a list of custom
 * key-value data and recent logcat output. Breadcrumbs and custom data are loaded lazily from
 * AppSettings on first use and written back there after each change, so they survive a restart.
 * writeDebugData gathers app info, custom data, breadcrumbs and logs into one JSON object, writes
 * it to a new temp file in the cache directory, and remembers that file for deleteDebugDataFile.
 * One instance is shared through getInstance.
 */
package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DebugDataManager {

    private static DebugDataManager inst;
    private Context appCtx;
    private AppSettings prefs;
    /**
     * Created with a bound of 50 when loaded from settings or cleared.
     */
    private List breadcrumbs;
    private CustomDataList customData;
    private File debugDataFile;

    private DebugDataManager(Context context) {
        appCtx = context.getApplicationContext();
        prefs = new AppSettings(context);
    }

    /**
     * createTempFile adds a unique part to the name, so each call makes a new file; the result is
     * null if there is no context or the file cannot be created.
     */
    private File createCacheFile(String fileName) {
        File file = null;
        if (appCtx != null) {
            File cacheDir = appCtx.getCacheDir();
            try {
                file = File.createTempFile(fileName, ".txt", cacheDir);
            } catch (IOException e) {
                Log.e("MOBIHELP", "Exception occured", e);
            }
        }
        return file;
    }

    private void loadBreadcrumbs() {
        // Filled before it is published, so another thread never sees a half-loaded list.
        List loaded = new BoundedList(50);
        JSONArray breadcrumbsJSON = prefs.getBreadcrumbs();
        int length = breadcrumbsJSON.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jsonObject = breadcrumbsJSON.getJSONObject(i);
                // An entry that is not a JSON object is logged and skipped, and the remaining
                // entries still load.
                loaded.add(new Breadcrumb(jsonObject));
            } catch (JSONException e) {
                Log.e("MOBIHELP", "Exception occured", e);
            }
        }
        breadcrumbs = loaded;
    }

    private void ensureBreadcrumbsLoaded() {
        if (breadcrumbs == null) {
            synchronized (DebugDataManager.class) {
                if (breadcrumbs == null) {
                    loadBreadcrumbs();
                }
            }
        }
    }

    private void saveBreadcrumbs() {
        JSONArray jsonArray = getBreadcrumbsJson();
        prefs.setBreadcrumbs(jsonArray);
    }

    private void ensureCustomDataLoaded() {
        if (customData == null) {
            synchronized (this) {
                if (customData == null) {
                    // Migration runs first so that any legacy entries are already in the array the
                    // list is built from.
                    migrateLegacyCustomData();
                    customData = new CustomDataList(20, prefs.getCustomDataV2());
                }
            }
        }
    }

    private void saveCustomData() {
        JSONArray jsonArray = getCustomDataArray();
        prefs.setCustomData(jsonArray);
    }
    
    /**
     * Turns the old object format into the array format, for example {"plan":"gold"} becomes
     * [["plan","gold",false]]. The migrated array replaces whatever was stored under the new key,
     * and the old key is removed afterwards so this runs only once.
     */
    private void migrateLegacyCustomData() {
        if (prefs.contains("CONFIG_CUSTOM_DATA")) {
            JSONObject jsonObject = prefs.getJSONObject("CONFIG_CUSTOM_DATA");
            Iterator<String> keys = jsonObject.keys();
            JSONArray customDataArray = new JSONArray();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray customData = new JSONArray();
                customData.put(key);
                try {
                    customData.put(jsonObject.getString(key));
                    customData.put(false);
                    customDataArray.put(customData);
                } catch (JSONException e) {
                    Log.e("MOBIHELP", "Exception occured", e);
                }
            }
            prefs.setCustomData(customDataArray);
            prefs.remove("CONFIG_CUSTOM_DATA");
        }
    }
    
    private boolean canReadLogs() {
        // On Jelly Bean and later this is true without any permission check; older versions need
        // READ_LOGS to be granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ||
            appCtx.checkCallingOrSelfPermission("android.permission.READ_LOGS") ==
            PackageManager.PERMISSION_GRANTED;
    }

    private String readLogcat() {
        int pid = android.os.Process.myPid();
        String processId = null;
        if (pid > 0) {
            // For pid 1234 this gives "1234):", the text that ends the tag and pid part of a line
            // in logcat's time format.
            processId = Integer.toString(pid) + "):";
        }
        // Before Jelly Bean logcat is not limited to this process, so lines are filtered by pid
        boolean runningPreJB = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && processId != null) {
            runningPreJB = true;
        }
        // Default of 400 kept lines; ten times as many are requested because filtering can drop
        // many of them.
        int logCount = prefs.getInt("CONFIG_DEBUG_LOG_SIZE", 400);
        BoundedList logs = new BoundedList();
        logs.setMaxSize(logCount);
        try {
            int linesToRead = logCount * 10;
            String command = buildLogcatCommand(linesToRead);

            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                // Before Jelly Bean, lines that do not contain this process's pid marker are
                // dropped.
                if (runningPreJB && (!line.contains(processId))) {
                    continue;
                }
                logs.add(line);
            }
            reader.close();
            process.destroy();
        } catch (IOException ex) {
            // On failure the lines collected so far are still returned.
            Log.e("MOBIHELP", "Mobihelp could not retrieve data from LogCat", ex);
        }

        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = logs.iterator();
        while (iterator.hasNext()) {
            // Each line gets a trailing newline, so an empty result gives "".
            builder.append(iterator.next());
            builder.append("\n");
        }
        return builder.toString();
    }

    public static DebugDataManager getInstance(Context context) {
        if (inst == null) {
            synchronized(DebugDataManager.class) {
                if (inst == null) {
                    inst = new DebugDataManager(context);
                }
            }
        }
        return inst;
    }

    private File writeToFile(String filename, String content) {
        BufferedWriter writer = null;
        File file = null;
        file = createCacheFile(filename);
        if (file == null) {
            return null;
        }
        try {
            // The temp file already exists, so this call has nothing to create; the content is
            // appended to the empty file.
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(content);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            Log.e("MOBIHELP", "Exception occured", e);
            // Any write failure gives null, just like a failure to create the file.
            return null;
        }
        return file;
    }
    
    private String buildLogcatCommand(int linesToRead) {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("logcat");
        commandBuilder.append(" -d -v time");
        commandBuilder.append(" -t ");
        // -d dumps the log and exits and -t keeps only the last N lines, so 4000 gives "logcat -d
        // -v time -t 4000" followed by the filters.
        commandBuilder.append(linesToRead);
        // dalvikvm is read at info level, AndroidRuntime at error level, the SDK's own tags
        // are silenced and all the other logs are read at debug level.
        commandBuilder.append(" dalvikvm:I AndroidRuntime:E MOBIHELP:S mobihelp:S *:D");
        return commandBuilder.toString();
    }

    public void addBreadcrumb(String value) {
        ensureBreadcrumbsLoaded();
        // A null value adds nothing, but the list is still saved.
        if (value != null) {
            breadcrumbs.add(new Breadcrumb(value));
        }
        saveBreadcrumbs();
    }

    public void addCustomData(String key, String value, boolean sensitive) {
        ensureCustomDataLoaded();
        CustomDataItem newCustomData = new CustomDataItem(key, value, sensitive);
        customData.addItem(newCustomData);
        // The whole list is written back after each addition.
        prefs.setCustomData(customData.toJsonArray());
    }


    /**
     * The parameter hides the field of the same name; both read the same shared store. Saving
     * afterwards writes the now empty list, so the key ends up holding "[]".
     */
    public void clearCustomData(AppSettings prefs) {
        ensureCustomDataLoaded();
        if (prefs != null) {
            prefs.remove("CONFIG_CUSTOM_DATA/V2");
        }
        customData.clear();
        saveCustomData();
    }

    public JSONArray getBreadcrumbsJson() {
        JSONArray jsonArray = new JSONArray();
        // The stored breadcrumbs are loaded first, so a new process still reports them.
        ensureBreadcrumbsLoaded();
        if (breadcrumbs.size() == 0) {
            return jsonArray;
        }
        Iterator<Breadcrumb> breadcrumbIter = breadcrumbs.iterator();
        while (breadcrumbIter.hasNext()) {
            Breadcrumb bc = breadcrumbIter.next();
            jsonArray.put(bc.toJson());
        }
        return jsonArray;
    }

    public void clearBreadcrumbs() {
        // Stored breadcrumbs are not loaded first; saving the empty list overwrites them.
        if (breadcrumbs == null) {
            breadcrumbs = new BoundedList(50);
        }
        breadcrumbs.clear();
        saveBreadcrumbs();
    }

    public void deleteDebugDataFile() {
        // The file that writeDebugData wrote last, or null.
        File file = debugDataFile;
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public JSONArray getBreadcrumbs() {
        return getBreadcrumbsJson();
    }

    public JSONObject getCustomDataJson() {
        ensureCustomDataLoaded();
        // The enhanced privacy setting is passed through to the list's JSON conversion.
        return customData.toJson(prefs.isEnhancedPrivacyModeEnabled());
    }

    public JSONArray getCustomDataArray() {
        ensureCustomDataLoaded();
        return customData.toJsonArray();
    }

    public File writeDebugData(JSONObject appInfoJson) {
        JSONObject debugData = new JSONObject();
        String debugLogs = null;
        try {
            // A JSONException skips the remaining fields, and the partial object is still written.
            debugData.put("app_info", appInfoJson);
            debugData.put("custom_data", getCustomDataJson());
            debugData.put("breadcrumbs", getBreadcrumbs());
            if (canReadLogs()) {
                debugLogs = readLogcat();
            } else {
                debugLogs = "No Permission to Read Logs";
            }
            debugData.put("debug_logs", debugLogs);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        // Only the newest file is remembered; files from earlier calls stay on disk. The result is
        // null if the write failed.
        debugDataFile = writeToFile("DebugData", debugData.toString());
        return debugDataFile;
    }
}
