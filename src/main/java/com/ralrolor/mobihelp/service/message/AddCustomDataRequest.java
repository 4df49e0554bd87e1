/*
 * Carries one custom data key and value, plus a sensitive flag, to the service as JSON. It is one
 * of the four request types RequestHelper still forwards in enhanced privacy mode.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("AddCustomDataRequest")
public class AddCustomDataRequest implements Request {
    private String key;
    private String value;
    /**
     * Defaults to false, so data is not marked sensitive unless setSensitive(true) is called.
     */
    private boolean sensitive;

    @JsonGetter("sensitive")
    public boolean isSensitive() {
        return sensitive;
    }

    @JsonSetter("sensitive")
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    @JsonGetter("key")
    public String getKey() {
        return key;
    }

    @JsonGetter("value")
    public String getValue() {
        return value;
    }

    @JsonSetter("key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonSetter("value")
    public void setValue(String value) {
        this.value = value;
    }
}
