/*
 * Marker for messages sent to the service; RequestHelper.sendToService accepts only this type.
 */
package com.ralrolor.mobihelp.service.message;

public interface Request extends Message {
}
