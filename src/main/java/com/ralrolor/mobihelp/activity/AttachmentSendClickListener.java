/*
 * Sends an attachment from an AttachmentHandlerActivity when the send image view is clicked. It
 * builds a NotesRequest with the ticket id, the reply text and the attached file at
 * attachmentPath, runs it through SendMessageTask, and closes the activity.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.image.AttachmentHelper;
import com.ralrolor.mobihelp.service.message.NotesRequest;

class AttachmentSendClickListener implements View.OnClickListener {
	final AttachmentHandlerActivity activity;

	AttachmentSendClickListener(AttachmentHandlerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		if (v.getId() == R.id.mobihelp_conversation_send_image_view) {
			MobihelpUtils.hideKeyboard(activity, activity.replyText.getWindowToken());
			
			activity.replyText.setError(null);

			String replyText = activity.replyText.getText().toString().trim();
			// An empty or whitespace-only reply is replaced by the default attachment message, so
			// the note always has text.
			if (replyText.isEmpty())
				replyText = activity.getString(R.string.mobihelp_attachment_default_message);

			activity.replyText.setText("");

			NotesRequest request = new NotesRequest();
			request.setTicketId(activity.ticketId);
			request.setText(replyText);

			AttachmentHelper.attachFile(activity, request, activity.attachmentPath);

			new SendMessageTask(activity).execute(request);

			// Finishing right away is possible because SendMessageTask holds only the application
			// context.
			activity.finish();
		}
	}

}
