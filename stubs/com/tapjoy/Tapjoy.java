/*
 * Stand-in for the Tapjoy ad SDK (com.tapjoy), which is not served and is not rebuilt here: it is
 * never connected (the app holds no SDK key and nothing calls connect), so events are dropped and
 * every placement request fails. Only the members the app calls exist.
 */
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {
    public static boolean isConnected() {
        return false;
    }

    public static void setUserID(String userId) {
    }

    public static void trackEvent(String name) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }
}
