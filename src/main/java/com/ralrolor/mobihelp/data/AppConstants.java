/*
 * Constants shared by the data package: the debug switch and the UTF-8 charset used for request
 * bodies, credentials and replies.
 */
package com.ralrolor.mobihelp.data;

import java.nio.charset.Charset;

public final class AppConstants {
    /**
     * Turns MobihelpUtils.logDebug on.
     */
    public static final boolean DEBUG = false;
    public static final Charset CHARSET = Charset.forName("UTF-8");

    private AppConstants() {
    }
}
