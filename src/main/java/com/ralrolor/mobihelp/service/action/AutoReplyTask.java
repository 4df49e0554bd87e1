/*
 * Runnable that sleeps two seconds on its own thread, then has the owning CreateTicketAction build
 * an auto-reply note for one ticket and saves it through the given TicketDao.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.TicketDao;

class AutoReplyTask implements Runnable {

	final CreateTicketAction parent;
	final String ticketDisplayId;
	final TicketDao ticketDb;

	AutoReplyTask(CreateTicketAction parent, String ticketDisplayId,
			TicketDao ticketDb) {
		this.parent = parent;
		this.ticketDisplayId = ticketDisplayId;
		this.ticketDb = ticketDb;
	}

	@Override
	public void run() {
		try {
			// An interrupted sleep is only logged, and the note is still built and saved at once.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		Note autoreply = parent.buildAutoReply(ticketDisplayId);
		ticketDb.saveNote(autoreply);
	}

}
