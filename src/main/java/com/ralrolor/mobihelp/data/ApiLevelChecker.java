package com.ralrolor.mobihelp.data;

import android.os.Build;

/**
 * Checks of the platform level that decide which API a feature uses.
 */
public final class ApiLevelChecker {

    private ApiLevelChecker() {
    }

    public static boolean isAtLeastApi18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasHoneycombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * WebView.onPause and onResume are public from API 11.
     */
    public static boolean supportsWebViewPause() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean supportsLegacyPause() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Before API 14 a fullscreen HTML5 video is handed over as a VideoView in the custom view.
     */
    public static boolean isBeforeApi14() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
