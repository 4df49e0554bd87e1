package com.ralrolor.mobihelp.exception;

/**
 * A component the SDK needs is not declared in the app's manifest.
 */
public class MobihelpComponentNotFoundException extends RuntimeException {

    public MobihelpComponentNotFoundException(String component) {
        super("Mobihelp component not declared in the manifest: " + component);
    }
}
