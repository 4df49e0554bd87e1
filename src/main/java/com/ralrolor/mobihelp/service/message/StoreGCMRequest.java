/*
 * Request with no fields, identified only by its StoreGCMRequest tag.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;

@JsonClass("StoreGCMRequest")
public class StoreGCMRequest implements Request {
    public StoreGCMRequest() {
    }
}
