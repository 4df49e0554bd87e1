package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Adds one custom key/value pair. The sensitive flag is carried with the request for the service
 * to act on.
 */
@JsonClass(name = "AddCustomDataRequest")
public class AddCustomDataRequest implements Request {
    private String key;
    private String value;
    private boolean sensitive;

    @JsonGetter(name = "sensitive")
    public boolean isSensitive() {
        return sensitive;
    }

    @JsonSetter(name = "sensitive")
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    @JsonGetter(name = "key")
    public String getKey() {
        return key;
    }

    @JsonGetter(name = "value")
    public String getValue() {
        return value;
    }

    @JsonSetter(name = "key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonSetter(name = "value")
    public void setValue(String value) {
        this.value = value;
    }
}
