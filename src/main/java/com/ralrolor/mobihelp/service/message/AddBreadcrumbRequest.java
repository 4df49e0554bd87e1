package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Adds one breadcrumb string. The JsonClass name is used to find the type when this is
 * deserialized.
 */
@JsonClass(name = "AddBreadcrumbRequest")
public class AddBreadcrumbRequest implements Request {
    private String value;

    @JsonGetter(name = "value")
    public String getValue() {
        return value;
    }

    @JsonSetter(name = "value")
    public void setValue(String value) {
        this.value = value;
    }
}
