/*
 * Marker type for replies, implemented by GenericResponse.
 */
package com.ralrolor.mobihelp.service.message;

public interface Response extends Message {
}
