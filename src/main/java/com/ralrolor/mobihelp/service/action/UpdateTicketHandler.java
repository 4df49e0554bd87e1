package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.message.Request;

/**
 * To handle Update ticket action. Extends {@link BaseActionHandler}
 */
public class UpdateTicketHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {
		// countUnreadNotes runs after markNotesRead, so it sees this ticket's notes already marked
		// read.
		TicketDao ticketStore = new TicketDao(getContext());
		String ticketId = ((MarkAsReadRequest)message).getTicketId();
		ticketStore.markNotesRead(ticketId);
		MobihelpUtils.countUnreadNotes(ticketStore, getSettings());
	}

}
