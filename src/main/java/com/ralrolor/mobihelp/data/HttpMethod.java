/*
 * The HTTP verbs MobihelpSettings.execute sends; GET carries fields in the query, POST and PUT in
 * a body.
 */
package com.ralrolor.mobihelp.data;

public enum HttpMethod {
    GET, POST, PUT
}
