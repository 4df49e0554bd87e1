/*
 * Handles FeedbackActivity clicks, told apart by view id: the add icon starts the image picker,
 * and the remove button asks the service to delete the current attachment file. Clicks from any
 * other view do nothing.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.image.AttachmentHelper;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.FileDeletionRequest;

class AttachmentClickListener implements View.OnClickListener {
	final FeedbackActivity activity; 

	AttachmentClickListener(FeedbackActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.mobihelp_feedback_add_attachment_icon) {
			Intent intent = AttachmentHelper.createPickImageIntent(activity);
			// The picked image comes back to the activity's onActivityResult with request code
			// 5647.
			activity.startActivityForResult(intent, 5647);
		}
		else if (viewId == R.id.mobihelp_feedback_remove_attachment_button) {
			FileDeletionRequest request = new FileDeletionRequest();
			request.setFinalAttachmentFilePath(activity.attachmentPath);
			RequestHelper.sendToService(activity, request);
			// Set right after the deletion request is handed off, without waiting for any reply.
			activity.setAttachmentState(2);
		}
	}
}
