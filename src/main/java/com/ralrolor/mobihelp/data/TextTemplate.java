/*
 * Fills {key} placeholders in a string or plural resource, one key per setLongValue call.
 */
package com.ralrolor.mobihelp.data;

import android.content.Context;

/**
 * A resource text with named placeholders such as {mins}.
 */
final class TextTemplate {
    private String text;

    private TextTemplate(String text) {
        this.text = text;
    }

    static TextTemplate fromContext(Context context, int stringRes) {
        return new TextTemplate(context.getString(stringRes));
    }

    static TextTemplate fromQuantity(Context context, int pluralsRes, int quantity) {
        // The quantity only picks the plural form; to show the number, the caller must still set
        // it with setLongValue.
        return new TextTemplate(context.getResources().getQuantityString(pluralsRes, quantity));
    }

    TextTemplate setLongValue(String key, long value) {
        // Replaces every "{key}"; a key absent from the text leaves it unchanged. Example: "{mins}
        // min ago" with mins 5 gives "5 min ago".
        text = text.replace("{" + key + "}", Long.toString(value));
        return this;
    }

    CharSequence format() {
        return text;
    }
}
