/*
 * Saves the user's name and email from an UpdateUserInfoRequest into AppSettings, each on its own.
 * An email is stored trimmed only if it matches Android's email pattern, and a name only if it is
 * non-blank. A rejected value is just logged and leaves the stored one as it was.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Patterns;

import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.UpdateUserInfoRequest;

public class SaveUserInfoAction extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request request) {
		AppSettings settings = new AppSettings(context);
		UpdateUserInfoRequest userInfo = (UpdateUserInfoRequest) request;
		String name = userInfo.getName();
		String email = userInfo.getEmail();
		if (email != null && !email.trim().isEmpty()
				&& Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			settings.setUserEmail(email.trim());
		} else {
			MobihelpUtils.logDebug("Invalid email not saved");
		}
		if (name != null && !name.trim().isEmpty()) {
			settings.setUserName(name.trim());
		} else {
			MobihelpUtils.logDebug("Invalid name not saved");
		}
	}
}
