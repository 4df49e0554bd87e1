/*
 * Opens the feedback screen through the TicketListActivity's openFeedback on any click.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

class ContactUsClickListener implements View.OnClickListener {
	final TicketListActivity activity;

	ContactUsClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openFeedback();
	}
}
