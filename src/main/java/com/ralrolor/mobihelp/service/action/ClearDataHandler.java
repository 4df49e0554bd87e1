/*
 * Clears one kind of stored data chosen by a numeric code: 200 resets user state through
 * MobihelpUtils, 201 clears breadcrumbs and 202 clears custom data. Each case then writes a debug
 * log line.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.data.DebugDataManager;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.ClearDataRequest;
import com.ralrolor.mobihelp.service.message.Request;

public class ClearDataHandler extends BaseActionHandler {
	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {

		ClearDataRequest clearDataRequest = (ClearDataRequest) message;
		String logMsg = null;
		switch (clearDataRequest.getDataToClear()) {
		case 200:
			logMsg = "Cleared User Data";
			MobihelpUtils.resetState(getContext(), getSettings());
			break;
		case 201:
			logMsg = "Cleared Breadcrumbs";
			DebugDataManager.getInstance(getContext()).clearBreadcrumbs();
			break;
		case 202:
			logMsg = "Cleared CustomData";
			DebugDataManager.getInstance(getContext()).clearCustomData(
					getSettings());
			break;
		// Any other code returns before logging, so nothing is cleared or reported.
		default:
			return;
		}
		Log.d("MOBIHELP", logMsg);
	}
}
