/*
 * Validates the reply, restarts the conversation's polling timer at 14 seconds, clears the input,
 * and sends the trimmed text as a NotesRequest through SendMessageTask.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.service.message.NotesRequest;

class SendReplyClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    SendReplyClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Clears any earlier error before validating again.
        activity.replyText.setError(null);

        if (activity.validateReplyText()) {
            activity.startTimer(14000L);

            String replyText = activity.replyText.getText().toString().trim();
            activity.replyText.setText("");

            NotesRequest request = new NotesRequest();
            request.setTicketId(activity.ticketId);
            request.setText(replyText);

            new SendMessageTask(activity).execute(request);
        }
    }

}
