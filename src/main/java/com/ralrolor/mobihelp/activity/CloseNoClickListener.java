package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.e.ViewUtils;

/**
 * "No" on the question whether to close the resolved ticket: the reply box comes back, and the
 * question stays away for this screen.
 */
class CloseNoClickListener implements View.OnClickListener {
	final ConversationActivity activity;

	CloseNoClickListener(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.noClicked = true;
		ViewUtils.hide(activity.findViewById(R.id.mobihelp_conversation_close_confirmation_group));
		ViewUtils.show(activity.findViewById(R.id.mobihelp_conversation_reply_group));
	}
}
