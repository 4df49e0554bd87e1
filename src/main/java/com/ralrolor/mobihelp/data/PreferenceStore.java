/*
 * Wraps one private SharedPreferences file of the app, giving a copy of all its entries, an editor
 * and a key check.
 */
package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SharedPreferences file behind AppSettings.
 */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        // The application context is used, so the store keeps no reference to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A copy that the caller may change.
     */
    public Map getAll() {
        return new HashMap(preferences.getAll());
    }

    /**
     * Edits reach the file only when the caller commits or applies this editor.
     */
    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
