/*
 * Stores one custom key-value pair by casting the request to its custom-data type and passing its
 * key, value and sensitive flag together to the shared DebugDataManager. initialize does nothing.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.data.DebugDataManager;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.Request;

public class AddCustomDataHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {
		AddCustomDataRequest dataRequest = (AddCustomDataRequest) message;
		DebugDataManager debugDataManager = DebugDataManager
				.getInstance(getContext());
		debugDataManager.addCustomData(dataRequest.getKey(),
				dataRequest.getValue(), dataRequest.isSensitive());
	}
}
