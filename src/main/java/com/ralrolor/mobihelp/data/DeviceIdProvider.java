/*
 * Produces a device identifier string, as a UUID built from the Android ID or a random UUID when
 * that fails.
 */
package com.ralrolor.mobihelp.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

@SuppressLint("InlinedApi")
public class DeviceIdProvider {

    private Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    /**
     * @return a UUID derived from the Android ID, or a random one if that fails
     */
    public String getDeviceId() {
        UUID deviceHash;
        String androidId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);

        try {
            deviceHash = DeviceUuid.fromAndroidId(androidId);
        } catch (Exception exception) {
            // A random UUID differs on each call, so AppSettings stores the first id it gets.
            deviceHash = UUID.randomUUID();
        }

        return deviceHash.toString();
    }

}
