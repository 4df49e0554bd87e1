/*
 * Carries one breadcrumb string to the service in the value key, and RequestHelper forwards it
 * even while enhanced privacy mode is on.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("AddBreadcrumbRequest")
public class AddBreadcrumbRequest implements Request {
    private String value;

    @JsonGetter("value")
    public String getValue() {
        return value;
    }

    @JsonSetter("value")
    public void setValue(String value) {
        this.value = value;
    }
}
