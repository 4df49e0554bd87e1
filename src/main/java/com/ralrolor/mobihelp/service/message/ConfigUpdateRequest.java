/*
 * A request with no fields, forwarded by RequestHelper even in enhanced privacy mode.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;

@JsonClass("ConfigUpdateRequest")
public class ConfigUpdateRequest implements Request {
    public ConfigUpdateRequest() {
    }
}
