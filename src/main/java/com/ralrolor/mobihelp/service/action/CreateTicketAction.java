/*
 * Submits a new support ticket and reports the outcome as events. handle checks the network and
 * registers the device when no API key is stored. It then POSTs a form with the subject,
 * description, optional attachment, device info and a debug-data file. handleTicketResponse
 * deletes that debug file, then sends either an error event or a success event with the ticket id,
 * description and creation time, storing the returned ticket locally. When auto-reply is enabled,
 * an AutoReplyTask on another thread later calls buildAutoReply to add a local note to that
 * ticket.
 */
package com.ralrolor.mobihelp.service.action;

import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.DebugDataManager;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketAction extends BaseActionHandler {

	@Override
	public void initialize() {
		//Do Nothing
	}

	@Override
	public void handle(Request request) throws ServiceException {
		requireNetwork();
		TicketCreateRequest ticketRequest = (TicketCreateRequest) request;
		DeviceRegistrar deviceRegistrar = new DeviceRegistrar(getContext(),
				getSettings());
		// Registration runs only when no API key is stored. A returned code of 0 is success, and
		// any other code sends a failure event and stops before the ticket is built.
		boolean isNotRegistered = !deviceRegistrar.hasApiKey();
		boolean registrationError = false;
		int error_code = -1;
		if (isNotRegistered) {
			error_code = deviceRegistrar.registerUser(ticketRequest.getUsername(),
					ticketRequest.getEmail());
			registrationError = error_code != 0;
		}
		if (registrationError) {
			// Codes 50, 30 and 20 reach listeners as "extended_status" in the event data; any
			// other failure code gets a plain error event without data.
			if (error_code == 50 || error_code == 30 || error_code == 20) {
				JSONObject data = new JSONObject();
				try {
					data.put("extended_status", error_code);
				} catch (JSONException e) {
					// Do Nothing
				}
				sendEvent(
						"com.ralrolor.mobihelp.actions.TicketResponseAction",
						"Failed to process request", data);
			} else {
				sendErrorEvent("com.ralrolor.mobihelp.actions.TicketResponseAction",
						"Failed to process request");
			}
			return;
		}
		// The ticket request is built only after registration succeeded or was skipped, so
		// addApiKey runs after any registration above.
		ApiRequest ticket = new ApiRequest("support/mobihelp/tickets?format=json&pt=android&sv=1.5.4");
		ticket.addApiKey();
		ticket.addParam("helpdesk_ticket[source]", "8");
		ticket.addParam("helpdesk_ticket[subject]", ticketRequest.getSubject());
		ticket.addParam("helpdesk_ticket[external_id]", getSettings().getDeviceId());
		ticket.addParam("helpdesk_ticket[ticket_body_attributes[description]]",
				ticketRequest.getDescription());
		// An attachment part is added only for a non-null, non-empty path; the same test decides
		// whether buildTicketResult records the path.
		if (ticketRequest.getAttachmentFilePath() != null
				&& !ticketRequest.getAttachmentFilePath().isEmpty()) {
			ticket.addFile("helpdesk_ticket[attachments][][resource]",
					new File(ticketRequest.getAttachmentFilePath()));
		}
		// One device JSON object feeds both the form fields and the debug file, which
		// handleTicketResponse deletes once the reply is in.
		JSONObject deviceData = MobihelpUtils.getDeviceData(getContext());
		addTicketInfo(ticket, deviceData);
		File debugFile = DebugDataManager.getInstance(getContext())
				.writeDebugData(deviceData);
		ticket.addFile("helpdesk_ticket[mobihelp_ticket_info_attributes][debug_data][resource]",
				debugFile);
		ApiResponse response = MobihelpSettings.INSTANCE.execute(ticket,
				HttpMethod.POST);
		handleTicketResponse(ticketRequest, response);
	}

	/**
	 * Copies seven device fields into ticket-info params in order. The first missing key throws,
	 * is logged and leaves the later params unset, and the ticket is still sent without them.
	 */
	private void addTicketInfo(ApiRequest ticket, JSONObject deviceData) {
		try {
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_name]",
					deviceData.getString("app_name"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][app_version]",
					deviceData.getString("app_version"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os]",
					deviceData.getString("os"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][os_version]",
					deviceData.getString("os_version"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_make]",
					deviceData.getString("device_make"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][device_model]",
					deviceData.getString("device_model"));
			ticket.addParam("helpdesk_ticket[mobihelp_ticket_info_attributes][sdk_version]",
					deviceData.getString("mobihelp_sdk_version"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	private void handleTicketResponse(TicketCreateRequest ticketRequest,
			ApiResponse response) {
		// The debug file is deleted before the response is checked, so it is removed whether the
		// ticket succeeded or failed.
		DebugDataManager debugDataManager = DebugDataManager.getInstance(getContext());
		debugDataManager.deleteDebugDataFile();
		// handleResponseError has already sent its own error event, so returning here avoids a
		// second event.
		if (handleResponseError(response)) {
			return;
		}
		try {
			// This needs both HTTP success and a true "success" field. A missing "success" key
			// throws and sends the error event.
			if (response.isSuccess() && response.getJsonObject() != null
					&& response.getJsonObject().getBoolean("success")) {
				sendRequestEvent(
						"com.ralrolor.mobihelp.actions.TicketResponseAction",
						"Sent Sucessfully",
						buildTicketResult(ticketRequest, response));
			} else {
				sendErrorEvent("com.ralrolor.mobihelp.actions.TicketResponseAction",
						"Ticket creation failed");
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
			sendErrorEvent("com.ralrolor.mobihelp.actions.TicketResponseAction",
					"Ticket creation failed");
		}
	}

	/**
	 * Sends an error event and returns true when the response is invalid or flags an invalid
	 * configuration; otherwise runs checkStatus and returns false so the caller goes on to read
	 * the body.
	 */
	private boolean handleResponseError(ApiResponse response) {
		String message = null;
		if (!response.isValid()) {
			message = "No Response Received from Server";
		} else if (response.isInvalidConfiguration()) {
			message = "Invalid configuration";
		} else {
			response.checkStatus();
			return false;
		}
		sendErrorEvent("com.ralrolor.mobihelp.actions.TicketResponseAction", message);
		return true;
	}

	/**
	 * Reads ticket.helpdesk_ticket from the reply and tags it with the local attachment path under
	 * EXTRA_FILE_PATH. It then stores the ticket and starts any auto-reply before filling
	 * ticket_id, ticket_desc and tickt_time. A JSON error is logged and returns only the keys put
	 * so far, possibly an empty object.
	 */
	private JSONObject buildTicketResult(TicketCreateRequest ticketRequest,
			ApiResponse response) {
		JSONObject object = new JSONObject();
		try {
			JSONObject jsonTicket = response.getJsonObject()
					.getJSONObject("ticket").getJSONObject("helpdesk_ticket");
			if (ticketRequest.getAttachmentFilePath() != null
					&& !ticketRequest.getAttachmentFilePath().isEmpty()) {
				jsonTicket.put("EXTRA_FILE_PATH", ticketRequest.getAttachmentFilePath());
			}
			TicketDao ticketDb = new TicketDao(getContext());
			ticketDb.insertTicket(jsonTicket);
			// The ticket row is inserted before the auto-reply thread starts, and the note is
			// saved about two seconds later on that thread.
			sendAutoReply(ticketDb, jsonTicket.getString("display_id"));
			object.put("ticket_id", jsonTicket.get("display_id"));
			object.put("ticket_desc", jsonTicket.get("description"));
			object.put("tickt_time", jsonTicket.get("created_at"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		// This runs after the catch, so the has-tickets flag is set even when parsing the ticket
		// failed.
		if (!getSettings().hasTickets()) {
			getSettings().setHasTickets(true);
		}
		return object;
	}

	/**
	 * The thread is started only when auto-reply is enabled and is never joined, so handle can
	 * return before the note is saved.
	 */
	private void sendAutoReply(TicketDao ticketDb, String ticketDisplayId) {
		if (getSettings().isAutoReplyEnabled()) {
			new Thread(new AutoReplyTask(this, ticketDisplayId, ticketDb)).start();
		}
	}

	/**
	 * The note id and its time are the current UTC time in RFC 3339 form. The note is stored as
	 * incoming, read and not pending.
	 */
	final Note buildAutoReply(String ticketDisplayId) {
		Note autoreply = new Note();
		autoreply.setBody(getContext().getString(
				R.string.mobihelp_autoreply_message));
		autoreply.setTicketId(ticketDisplayId);
		// The same Time value is formatted twice, so the note id and the created time are always
		// the same string.
		Time t = new Time("UTC");
		t.setToNow();
		autoreply.setNoteId(t.format3339(false));
		autoreply.setCreatedAt(t.format3339(false));
		autoreply.setUnread(false);
		autoreply.setPending(false);
		autoreply.setIncoming(true);
		autoreply.setSource("0");
		return autoreply;
	}
}
