/*
 * Handles a config update request by fetching the helpdesk config with the service's settings. The
 * request's contents are not read.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.helper.ConfigUpdater;
import com.ralrolor.mobihelp.service.message.Request;

public class ConfigUpdateHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) throws ServiceException {
		// Throws ServiceException when offline, so no config fetch is attempted.
		requireNetwork();
		// Reached only when requireNetwork did not throw.
		ConfigUpdater configUpdater = new ConfigUpdater(getSettings());
		configUpdater.fetchConfig();
	}
}
