/*
 * Starts the image picker intent built by AttachmentHelper from a ConversationActivity; the result
 * returns to the activity's onActivityResult under request code 1.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.image.AttachmentHelper;

class AttachClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    AttachClickListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = AttachmentHelper.createPickImageIntent(activity);
        activity.startActivityForResult(intent, 1);
    }
}
