/*
 * Hands a CloseTicketRequest for the conversation's ticket id to the service and finishes the
 * ConversationActivity at once, without waiting for a reply.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.CloseTicketRequest;

class CloseClickListener implements View.OnClickListener {
	final ConversationActivity activity;

	CloseClickListener(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		CloseTicketRequest request = new CloseTicketRequest();
		request.setTicketId(activity.ticketId);
		RequestHelper.sendToService(activity, request);
		activity.finish();
	}
}
