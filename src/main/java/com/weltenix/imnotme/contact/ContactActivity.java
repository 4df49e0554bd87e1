/*
 * Sends a support ticket built from the form and shows the helpdesk SDK's answer in a dialog.
 * onCreate fills the views and registers mReceiver with LocalBroadcastManager for the ticket and
 * account suspension actions. send checks the message, shows a progress dialog and hands a
 * TicketCreateRequest to RequestHelper.sendToService. The receiver then shows a success or error
 * dialog. The receiver stays registered from onCreate until onDestroy, so an answer that arrives
 * while the activity is in the background is still handled.
 */
package com.weltenix.imnotme.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;
import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;

/**
 * The contact form: a subject (extra "subject_position" preselects it), the message and the user's
 * email. It is sent as a ticket through the helpdesk SDK, and the SDK's answer is shown.
 */
public class ContactActivity extends AppCompatActivity {
    private static final String TICKET_RESPONSE = "com.ralrolor.mobihelp.actions.TicketResponseAction";

    private Spinner mSubject;
    private EditText mMessage;
    private EditText mEmail;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The string extra is passed to RequestHelper.getObject and cast; a null result falls
            // into the error branch below.
            GenericResponse result = (GenericResponse) RequestHelper.getObject(intent.getStringExtra("MobihelpServiceResult"));
            // Success needs all three: a result, isSuccess, and the ticket action. An account
            // suspension broadcast therefore shows the error dialog whatever its result says.
            if (result != null && result.isSuccess() && TICKET_RESPONSE.equals(intent.getAction())) {
                DialogHelper.showDialog(ContactActivity.this, SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success, R.string.contact_sent);
                // The activity closes only after the user confirms the success dialog; after the
                // error dialog it stays open so the form can be sent again.
                DialogHelper.getDialog().setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        DialogHelper.hideDialog();
                        finish();
                    }
                });
            } else
                DialogHelper.showDialog(ContactActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.contact_not_sent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTitle(R.string.contact_title);
        mSubject = (Spinner) findViewById(R.id.contact_subject);
        mMessage = (EditText) findViewById(R.id.contact_message);
        mEmail = (EditText) findViewById(R.id.contact_email);
        // Only on first creation; after a restart the views keep what the user had entered instead
        // of being reset to the extra and the stored email.
        if (savedInstanceState == null) {
            // Without the extra, position 0 is used, which is the spinner's first subject.
            mSubject.setSelection(getIntent().getIntExtra("subject_position", 0));
            mEmail.setText(Server.getInstance(this).getEmail());
        }
        findViewById(R.id.contact_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        IntentFilter filter = new IntentFilter(TICKET_RESPONSE);
        filter.addAction("com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction");
        // Registered here and removed in onDestroy, so the receiver covers the activity's whole
        // life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void send() {
        String message = mMessage.getText().toString().trim();
        // A message of only spaces counts as empty, so no request is sent.
        if (message.isEmpty()) {
            DialogHelper.showDialog(this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning, R.string.contact_no_message);
            return;
        }
        TicketCreateRequest request = new TicketCreateRequest();
        request.setSubject(mSubject.getSelectedItem().toString());
        request.setDescription(message);
        // The email is sent as typed, only trimmed; it is not checked here and may be empty.
        request.setEmail(mEmail.getText().toString().trim());
        // Stays up until the receiver shows its result dialog.
        DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.sending, null);
        RequestHelper.sendToService(this, request);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps a late broadcast from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
        DialogHelper.onDestroy();
    }
}
