package com.ralrolor.mobihelp.e;

import android.view.View;

/**
 * Shows or hides a view; a null view is ignored.
 */
public class ViewUtils {

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
