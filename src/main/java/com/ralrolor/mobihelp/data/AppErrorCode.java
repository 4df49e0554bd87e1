package com.ralrolor.mobihelp.data;

/**
 * The app-level refusals of the helpdesk; code is the "error" value of its reply.
 */
public enum AppErrorCode {
    ACCOUNT_SUSPENDED("account_suspended", "Mobihelp account is suspended"),
    APP_DELETED("app_deleted", "Mobihelp app has been deleted"),
    INVALID_APP_CREDENTIALS("invalid_credentials", "Mobihelp app id or app secret is invalid");

    private final String code;
    private final String message;

    AppErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
