/*
 * Sends a user's name and email to the service as the JSON fields name and email; either one may
 * stay null if only the other is set.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("UpdateUserInfoRequest")
public class UpdateUserInfoRequest implements Request {
    /**
     * Stored as passed, with no default name filled in here, unlike DeviceRegistrar's user
     * registration.
     */
    private String name;
    private String email;

    @JsonSetter("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonGetter("email")
    public String getEmail() {
        return email;
    }

    @JsonGetter("name")
    public String getName() {
        return name;
    }

    @JsonSetter("name")
    public void setName(String name) {
        this.name = name;
    }
}
