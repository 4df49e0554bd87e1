package com.ralrolor.mobihelp.exception;

/**
 * Unchecked; MobihelpService reads the error code to decide which app state to store.
 */
public class InvalidAppException extends RuntimeException {

    private Enum errorCode;

    public InvalidAppException(Enum e) {
        super("Mobihelp App is invalid : " + e);
        this.errorCode = e;
    }

    public Enum getErrorCode() {
        return this.errorCode;
    }

}
