/*
 * Opens the conversation for a clicked ticket row, passing the row id with the text of the row's
 * subject and unread counter views.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

class TicketItemClickListener implements AdapterView.OnItemClickListener {
	final TicketListActivity activity;

	TicketItemClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
		TextView desc = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_subject);
		TextView time = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_unread_counter);
		// The unread counter text is passed as the time argument.
		activity.openConversation(id, desc.getText().toString(), time.getText().toString());
	}
}
