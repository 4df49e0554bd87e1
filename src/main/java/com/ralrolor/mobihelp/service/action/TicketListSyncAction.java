/*
 * Pulls one ticket or the whole list from the server into the local TicketDao when the last sync
 * is older than the request's timeout and a network is up. An array reply goes through
 * updateTickets, and a single object goes straight to updateTicket. Each inserts or updates the
 * ticket and its notes, then notifies content observers. The sync time is stamped after every
 * attempt that reached the network. A TicketListUpdatedAction broadcast goes out every time, even
 * on early return.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.Request;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListSyncAction extends BaseActionHandler {

	private TicketDao ticketDb;

	/**
	 * A known ticket notifies the tickets and notes URIs only when updateTicket reports a change,
	 * while a new ticket notifies only tickets. Notes are inserted in both cases, and the unread
	 * count is recomputed after every ticket.
	 */
	private void updateTicket(JSONObject element, Set ticketIds) {
		try {
			JSONObject ticketObject = (JSONObject) element.get("helpdesk_ticket");
			String displayId = ticketObject.getString("display_id");
			if (ticketIds.contains(displayId)) {
				if (ticketDb.updateTicket(ticketObject)) {
					getContext().getContentResolver().notifyChange(
							TicketDao.ticketsUri, null);
					getContext().getContentResolver().notifyChange(
							TicketDao.notesUri, null);
				}
			} else {
				ticketDb.insertTicket(ticketObject);
				getContext().getContentResolver().notifyChange(
						TicketDao.ticketsUri, null);
			}
			int rows = ticketDb
					.insertNotes(ticketObject.getJSONArray("notes"), displayId);

			MobihelpUtils.countUnreadNotes(ticketDb, getSettings());
			// Note Cursor Loader
			if (rows > 0) {
				getContext().getContentResolver().notifyChange(TicketDao.notesUri,
						null);
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	private boolean isRefreshDue(FetchTicketsRequest ftr) {
		Time time = getSettings().getTime("TICKET_LAST_UPDATED_TIME");
		// A timeout below 1 becomes 0, so any elapsed time makes a refresh due. For example, a
		// timeout of 60000 with the last sync 30000 ms ago gives diff 30000, so no refresh. No
		// stored time means a first sync, which is always due.
		long timeToLive = ftr.getTimeOut() < 1 ? 0 : ftr.getTimeOut();
		boolean isNewTicketSet = time == null;
		if (isNewTicketSet) {
			return true;
		}
		long newTime = 0;
		Time now = new Time();
		now.setToNow();
		newTime = now.toMillis(true);
		long diff = newTime - time.toMillis(true);
		return diff > timeToLive;
	}

	private void markUpdated() {
		getSettings().setTimeToNow("TICKET_LAST_UPDATED_TIME");
	}

	@Override
	public void initialize() {
		ticketDb = new TicketDao(getContext());
	}

	@Override
	public void handle(Request request) {
		FetchTicketsRequest ftr = (FetchTicketsRequest) request;
		String id = ftr.getTicketId();
		try {
			// With no API key the method returns here. The finally block still broadcasts, but the
			// simple event after it is skipped.
			if (getSettings().getApiKey().isEmpty()) {
				return;
			}
			if (isRefreshDue(ftr) && MobihelpUtils.isNetworkAvailable(getContext(), false)) {

				// For example, id "12" gives
				// "support/mobihelp/tickets/12?format=json&pt=android&sv=1.5.4&device_uuid=" plus
				// the device id, while a null id fetches the list.
				String url = "support/mobihelp/tickets"
						+ (id == null ? "" : ("/" + id))
						+ "?format=json&pt=android&sv=1.5.4" + "&device_uuid="
						+ getSettings().getDeviceId();

				ApiRequest apiRequest = new ApiRequest(url);
				apiRequest.addApiKey();
				ApiResponse apiResponse = MobihelpSettings.INSTANCE.execute(apiRequest, HttpMethod.GET);
				apiResponse.checkStatus();
				if (apiResponse.isValid() && !apiResponse.isInvalidConfiguration()) {
					getSettings().setAccountSuspended(false);
					if (apiResponse.isArray()) {
						updateTickets(apiResponse.getJsonArray());
					} else {
						updateTicket(apiResponse.getJsonObject(),
								ticketDb.getTicketIds());
					}
				}
				// The stamp is written even when the response was invalid, so a failed fetch also
				// waits out the timeout before the next try.
				markUpdated();
			}
		} finally {
			// Sent from finally so listeners hear of the update even if a step above throws.
			getBroadcastManager().sendBroadcast(
					new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}
		sendSimpleEvent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction",
				"Updated Sucessfully");
	}

	private void updateTickets(JSONArray ticketArray) {
		Set ticketIds = ticketDb.getTicketIds();
		for (int i = 0; i < ticketArray.length(); i++) {
			try {
				JSONObject element = ticketArray.getJSONObject(i);
				updateTicket(element, ticketIds);
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}
}
