/*
 * Saves an outgoing reply as a local note, then hands the request to the service, off the UI
 * thread. Only params[0] is used. The request is turned into a pending, unread, outgoing Note
 * stamped with the current UTC time and saved through TicketDao. The saved row id is written back
 * to the request before the service gets it.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;

import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.NotesRequest;

public class SendMessageTask extends AsyncTask<NotesRequest, Void, Integer>{

	private final Context appContext;
	
	public SendMessageTask(Context context) {
		// The application context is kept so the task can outlive the activity that started it.
		appContext = context.getApplicationContext();
	}

	protected Integer sendMessage(NotesRequest... params) {
		NotesRequest request = params[0];
		TicketDao dao = new TicketDao(appContext);
		Note note = new Note();
		note.setBody(request.getText());
		note.setTicketId(request.getTicketId());
		Time now = new Time("UTC");
		now.setToNow();
		// The same RFC 3339 UTC timestamp serves as both the note id and its creation time.
		note.setNoteId(now.format3339(false));
		note.setCreatedAt(now.format3339(false));
		note.setUnread(true);
		note.setPending(true);
		note.setIncoming(false);
		note.setSource("2");
		if (request.getAttachmentFilePath() != null && !request.getAttachmentFilePath().isEmpty()) {
			note.setAttachmentFilePath(request.getAttachmentFilePath());
		}

		// Only a request without a local note id gets a new note saved
		if (request.getLocalNoteId().trim().isEmpty()) {
            long localNoteId = dao.saveNote(note);
            request.setLocalNoteId(String.valueOf(localNoteId));
        }

		RequestHelper.sendToService(appContext, request);

		// Always returns 0.
		return 0;
	}

	@Override
	protected Integer doInBackground(NotesRequest... params) {
		return sendMessage(params);
	}
}
