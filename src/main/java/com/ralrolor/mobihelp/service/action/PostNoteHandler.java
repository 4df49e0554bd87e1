/*
 * Posts a reply note to a ticket and saves the server's copy locally. handle requires a network
 * and builds a POST to the ticket's notes endpoint with the text, fixed form fields and an
 * optional attachment. It executes the POST through MobihelpSettings and passes the response to
 * handleNoteResponse, which stores the note in TicketDao.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.message.NotesRequest;
import com.ralrolor.mobihelp.service.message.Request;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNoteHandler extends BaseActionHandler {
	TicketDao ticketStore;

	@Override
	public void initialize() {
	}

	/**
	 * Any valid, error-free response clears the account-suspended flag, even when no note is
	 * saved. A note is saved only when the body is an object with success true and the request has
	 * a non-blank local note id. The local id stays as the row id and the server id goes into
	 * noteId.
	 */
	private void handleNoteResponse(NotesRequest noteRequest,
			ApiResponse response) {
		response.checkStatus();
		if (response.isValid()) {
			if (!response.hasError()) {
				try {
					getSettings().setAccountSuspended(false);
					if (response.isObject()) {
						JSONObject noteJsonObject = response.getJsonObject();
						if (noteJsonObject.getBoolean("success")
								&& !noteRequest.getLocalNoteId().trim()
										.isEmpty()) {
							JSONObject note = noteJsonObject
									.getJSONObject("item").getJSONObject(
											"note");
							ticketStore = new TicketDao(getContext());
							Note newNote = new Note();
							newNote.setId(noteRequest.getLocalNoteId());
							newNote.setNoteId(note
									.getString("id"));
							// The body comes from the request text, not from the server reply, and
							// created_at is converted with toUtcTimestamp.
							newNote.setBody(noteRequest.getText());
							newNote.setTicketId(noteRequest.getTicketId());
							newNote.setCreatedAt(MobihelpUtils
									.toUtcTimestamp(note
											.getString("created_at")));
							newNote.setUnread(true);
							newNote.setPending(false);
							newNote.setIncoming(false);
							newNote.setSource(note.getString("source"));
							newNote.setRetry(false);
							ticketStore.saveNote(newNote);
						}
					}

				} catch (JSONException jsonException) {
					Log.e("MOBIHELP", "Exception occured",
							jsonException);
				}
			}
		}
	}

	@Override
	public void handle(Request message) throws ServiceException {
		NotesRequest noteRequest = (NotesRequest) message;
		// Without a network this throws ServiceException before anything is built or sent, and the
		// caller must deal with it.
		requireNetwork();
		
		ApiRequest apiRequest = new ApiRequest("support/mobihelp/tickets/"
				+ noteRequest.getTicketId() + "/notes?format=json&pt=android&sv=1.5.4");

		apiRequest.prepareForPost();
		apiRequest.addParam("helpdesk_note[private]", "false");
		apiRequest.addParam("helpdesk_note[note_body_attributes][body]",
				noteRequest.getText());
		apiRequest.addParam("helpdesk_note[incoming]", "true");
		apiRequest.addParam("helpdesk_note[source]", "10");

		if (noteRequest.getAttachmentFilePath() != null
				&& !noteRequest.getAttachmentFilePath().isEmpty()) {
			apiRequest.addFile(
					"helpdesk_note[attachments][resource]",
					new File(noteRequest.getAttachmentFilePath()));
		}

		ApiResponse response = MobihelpSettings.INSTANCE.execute(
				apiRequest, HttpMethod.POST);
		handleNoteResponse(noteRequest, response);
	}
}
