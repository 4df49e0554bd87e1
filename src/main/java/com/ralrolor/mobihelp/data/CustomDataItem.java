package com.ralrolor.mobihelp.data;

/**
 * A key and value the app attached to the debug data; a sensitive value is hidden in privacy mode.
 */
class CustomDataItem {
    final String key;
    final String value;
    final boolean sensitive;

    CustomDataItem(String key, String value, boolean sensitive) {
        this.key = key;
        this.value = value;
        this.sensitive = sensitive;
    }
}
