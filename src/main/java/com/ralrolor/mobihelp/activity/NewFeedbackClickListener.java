package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

class NewFeedbackClickListener implements View.OnClickListener {
	final ConversationActivity activity;

	NewFeedbackClickListener(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Finishing this conversation means back from the new form does not return to it.
		Intent intent = new Intent(activity, FeedbackActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
