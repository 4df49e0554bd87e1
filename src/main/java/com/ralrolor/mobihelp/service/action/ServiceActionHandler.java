/*
 * Contract for request handlers: initialize runs first to prepare state, then handle processes one
 * request.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.message.Request;

public interface ServiceActionHandler {
	public void initialize();

	public void handle(Request message) throws ServiceException;
}
