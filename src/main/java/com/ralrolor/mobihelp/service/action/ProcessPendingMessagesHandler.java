/*
 * Resends stored requests when the network is available. Each row of RetryMessageStore is
 * deserialized and sent back to the service, and the row is deleted afterwards.
 */
package com.ralrolor.mobihelp.service.action;

import android.database.Cursor;

import com.ralrolor.mobihelp.c.RetryMessageStore;
import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.Request;

public class ProcessPendingMessagesHandler extends BaseActionHandler {

	@Override
	public void initialize() {		
	}

	@Override
	public void handle(Request message) {		
		try {
			// With no network it returns quietly and keeps every stored row for a later pass.
			requireNetwork();
		} catch (ServiceException e) {
			return;
		}
		RetryMessageStore messageStore = new RetryMessageStore(getContext());
		Cursor cursor = messageStore.getAll();
		while (cursor.moveToNext()) {
			int messageId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			try {
				String serializedRequest = cursor.getString(cursor
						.getColumnIndex("message"));
				Request request = (Request) RequestHelper
						.getObject(serializedRequest);
				// A message that cannot be read is skipped, so the rest are still sent.
				if (request != null) {
					RequestHelper.sendToService(getContext(), request);
				}
			} finally {
				// Deleting in finally removes the row even when deserialization yields nothing or
				// sending throws.
				messageStore.deleteMessage(messageId);
			}
		}
		cursor.close();
	}

}
