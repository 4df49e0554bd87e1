/*
 * Raw list of two manifest permission names, internet and network-state access, filled when an
 * instance is built.
 */
package com.ralrolor.mobihelp.data;

import android.Manifest;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
final class RequiredPermissions extends ArrayList {

    RequiredPermissions() {
        add(Manifest.permission.INTERNET);
        add(Manifest.permission.ACCESS_NETWORK_STATE);
    }
}
