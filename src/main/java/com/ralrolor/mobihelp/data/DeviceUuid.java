package com.ralrolor.mobihelp.data;

import java.util.UUID;

final class DeviceUuid {

    private DeviceUuid() {
    }

    /**
     * The same Android ID always gives the same UUID; null throws.
     */
    static UUID fromAndroidId(String androidId) {
        if (androidId == null) {
            throw new IllegalArgumentException("No Android ID");
        }
        return UUID.nameUUIDFromBytes(androidId.getBytes(AppConstants.CHARSET));
    }
}
