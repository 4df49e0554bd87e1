/*
 * Closes a ticket on the server and then locally. When a ticket id is present and the network is
 * up, it posts to that ticket's close endpoint. A valid, error-free response whose success flag is
 * true marks the ticket closed in TicketDao and notifies observers of the ticket and note URIs.
 * initialize must run first because it creates the TicketDao.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.CloseTicketRequest;
import com.ralrolor.mobihelp.service.message.Request;

import org.json.JSONException;

/**
 * To handle Close Ticket action. Extends {@link BaseActionHandler}
 */
public class CloseTicketHandler extends BaseActionHandler {
	private TicketDao ticketStore;

	@Override
	public void initialize() {
		ticketStore = new TicketDao(getContext());
	}

	@Override
	public void handle(Request message) {
		String ticketId = ((CloseTicketRequest) message).getTicketId();
		try {
			// A null id or no network skips the request silently; unlike requireNetwork, no
			// ServiceException is thrown here.
			if (ticketId != null
					&& MobihelpUtils
							.isNetworkAvailable(getContext(), false)) {
				String apiPath = "/" + ticketId;

				ApiRequest apiRequest = new ApiRequest("support/mobihelp/tickets"
						+ apiPath + "/close?format=json&pt=android&sv=1.5.4");
				apiRequest.prepareForPost();
				ApiResponse response = MobihelpSettings.INSTANCE.execute(apiRequest,
						HttpMethod.POST);
				if (response.isValid()) {
					if (!response.hasError()) {
						String logMsg;
						if (response.getJsonObject().getBoolean("success")) {
							logMsg = "Hurray ! Closed Ticket!!!!";
							ticketStore.closeTicket(ticketId);
							getContext().getContentResolver().notifyChange(
									TicketDao.ticketsUri, null);
							getContext().getContentResolver().notifyChange(
									TicketDao.notesUri, null);
						} else {
							logMsg = "Failed to close Ticket :(";
						}
						Log.i("MOBIHELP", logMsg);
					}
				}
			}
		} catch (JSONException jsonException) {
			Log.e("MOBIHELP", "Exception occured", jsonException);
		} finally {
			// Sent from finally, so listeners hear that the ticket list changed in every case,
			// including a skipped request, a failed close or a JSON error.
			getBroadcastManager().sendBroadcast(
					new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}
	}
}
