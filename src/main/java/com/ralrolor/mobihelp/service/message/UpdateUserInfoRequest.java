package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Updates the user's name and email. Either one may be null.
 */
@JsonClass(name = "UpdateUserInfoRequest")
public class UpdateUserInfoRequest implements Request {
    private String name;
    private String email;

    @JsonSetter(name = "email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonGetter(name = "email")
    public String getEmail() {
        return email;
    }

    @JsonGetter(name = "name")
    public String getName() {
        return name;
    }

    @JsonSetter(name = "name")
    public void setName(String name) {
        this.name = name;
    }
}
