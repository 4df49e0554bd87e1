/*
 * Resets and re-registers the device user through DeviceRegistrar. requireNetwork throws first
 * when offline, so nothing is reset without a connection.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;
import com.ralrolor.mobihelp.service.message.Request;

public class SyncUserHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) throws ServiceException {
		requireNetwork();
		DeviceRegistrar registrar = new DeviceRegistrar(getContext(),
				getSettings());
		registrar.resetAndRegister();
	}

}
