/*
 * Request with no fields, tagged RegistrationRequest for the JSON mapper.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;

@JsonClass("RegistrationRequest")
public class RegistrationRequest implements Request {
    public RegistrationRequest() {
    }
}
