/*
 * Records one breadcrumb by casting the request to its breadcrumb type and handing its value to
 * the shared DebugDataManager for the handler's context. initialize needs no setup.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.data.DebugDataManager;
import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.Request;

public class AddBreadcrumbHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {
		AddBreadcrumbRequest dataBreadcrumbRequest = (AddBreadcrumbRequest) message;
		DebugDataManager debugDataManager = DebugDataManager
				.getInstance(getContext());
		debugDataManager.addBreadcrumb(dataBreadcrumbRequest.getValue());
	}

}
