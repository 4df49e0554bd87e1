package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;

/**
 * Carries no fields; its type alone triggers registration.
 */
@JsonClass(name = "RegistrationRequest")
public class RegistrationRequest implements Request {
    public RegistrationRequest() {
    }
}
