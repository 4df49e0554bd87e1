/*
 * Initializes the SDK from an InitializeRequest. It marks the service uninitialized and stores the
 * host, app id and secret in the global MobihelpSettings. It queues a registration request when
 * DeviceRegistrar cannot apply the config, then copies the config JSON into AppSettings, applies
 * it and marks the service initialized. Only after that does it queue a solutions prefetch when
 * enabled, a retry of pending messages and a ticket fetch.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.RegistrationRequest;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.RetryMessagesRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeSdkHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {
		MobihelpService.setInitialized(false);
		InitializeRequest initializeMessage = (InitializeRequest) message;

		MobihelpSettings.INSTANCE
				.setHost(initializeMessage.getDomain());
		MobihelpSettings.INSTANCE
				.setAppId(initializeMessage.getAppId());
		MobihelpSettings.INSTANCE
				.setAppSecret(initializeMessage.getAppSecret());
		DeviceRegistrar registrar = new DeviceRegistrar(getContext(),
				getSettings());
		// A false result queues a full registration request through the service instead of running
		// it here.
		if (!registrar.applyConfig(initializeMessage)) {
			RequestHelper.sendToService(getContext(), new RegistrationRequest());
		}
		applyParams(initializeMessage.getConfigJson());
		MobihelpUtils.applyConfig(getSettings());
		MobihelpService.setInitialized(true);
		if (getSettings().getPrefetchSolutions()) {
			RequestHelper.sendToService(getContext(),
					new FetchSolutionsRequest());
		}

		RequestHelper.sendToService(getContext(), new RetryMessagesRequest());
		MobihelpUtils
				.fetchTickets(getContext(), 300000L);
	}

	/**
	 * Every value is stored as a string through string concatenation, so true becomes "true" and 5
	 * becomes "5". A key whose value cannot be read is logged and skipped, and the loop goes on.
	 */
	private void applyParams(JSONObject params) {
		AppSettings settings = getSettings();
		Iterator<String> iterator = params.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				settings.setString(key, "" + params.get(key));
			} catch (JSONException jsonException) {
				Log.e("MOBIHELP", "Exception occured",
						jsonException);
			}
		}
	}

}
