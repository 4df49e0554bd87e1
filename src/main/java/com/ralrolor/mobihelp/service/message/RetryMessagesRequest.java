/*
 * Request with no fields, carrying nothing but its RetryMessagesRequest tag.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;

@JsonClass("RetryMessagesRequest")
public class RetryMessagesRequest implements Request {
    public RetryMessagesRequest() {
    }
}
