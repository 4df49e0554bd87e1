/*
 * Routes support clicks from a SolutionArticleListActivity by view id: a disabled account only
 * gets a message, "my conversations" opens the ticket list, "contact us" opens feedback, and "need
 * more help" finishes and launches a SolutionDialog.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.data.SolutionDialog;

class ContactClickListener implements View.OnClickListener {
	final SolutionArticleListActivity activity;

	ContactClickListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		if(activity.getSettings().isAccountDisabled()){
			MobihelpUtils.showSupportDisabledMessage(activity);
			return;
		}

		Intent intent = null;

		if(v.getId() == R.id.mobihelp_support_my_conversations_group){
			intent = new Intent(activity, TicketListActivity.class);
		}
		else if(v.getId() == R.id.mobihelp_support_contact_us){
			intent = new Intent(activity, FeedbackActivity.class);
			// In search mode, the feedback form is prefilled with the current search query.
			if(activity.isSearchMode)
				intent.putExtra("ticket_desc", activity.searchQuery);
		}
		else if(v.getId() == R.id.mobihelp_support_need_more_help){
			activity.finish();
            // The dialog clears the stack only when conversations are disabled.
            new SolutionDialog(activity).setClearStack(activity.getSettings().areConversationsDisabled()).launch();
    		return;
		}
		else {
			// Unknown ids return here, so startActivity is never reached with a null intent.
			return;
		}

		activity.startActivity(intent);
	}
}
