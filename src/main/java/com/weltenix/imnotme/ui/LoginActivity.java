/*
 * Signs the user in, registers, or asks for a password reset through the shared Server instance,
 * and reacts to its callbacks. onCreate makes this activity Server's login callback listener,
 * wires the three buttons and, if a saved email and password exist, starts a login at once. Each
 * request first shows a progress dialog. onLogin opens MainActivity and finishes; each error
 * callback goes through showError, which picks a message from the response code.
 */
package com.weltenix.imnotme.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;
import com.weltenix.imnotme.ServerCalls.ServerResponse;

/**
 * Log in, register or ask for a password reset at the back end. A login kept in "AnonText" signs
 * in by itself; a signed-in user goes on to MainActivity. Extra "login_activity_status" 6 means
 * the user just signed out.
 */
public class LoginActivity extends AppCompatActivity implements Server.ServerLoginCallbacks {
    /**
     * Set by the caller. STATUS_SIGNED_OUT shows the signed-out notice; any other value, or none,
     * shows nothing.
     */
    static final String EXTRA_STATUS = "login_activity_status";
    static final int STATUS_SIGNED_OUT = 6;

    private Server mServer;
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mServer = Server.getInstance(this);
        // Set before the automatic login at the end of onCreate, so that login reports back to
        // this activity.
        mServer.setLoginCallbacksListener(this);
        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);

        if (getIntent().getIntExtra(EXTRA_STATUS, 0) == STATUS_SIGNED_OUT) {
            TextView status = (TextView) findViewById(R.id.login_status);
            status.setText(R.string.login_signed_out);
            status.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasLogin shows either a warning or the progress dialog, and the request goes out
                // only in the second case. The password is sent untrimmed, unlike the email.
                if (hasLogin())
                    mServer.login(email(), mPassword.getText().toString());
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLogin())
                    mServer.register(email(), mPassword.getText().toString());
            }
        });
        findViewById(R.id.reset_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reset needs only the email; the password field is ignored.
                if (TextUtils.isEmpty(email())) {
                    DialogHelper.showDialog(LoginActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning, R.string.email_missing);
                    return;
                }
                DialogHelper.showDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_processing, null);
                mServer.resetPassword(email());
            }
        });

        // the login kept by the last sign-in (sign-out removes it)
        SharedPreferences sp = getSharedPreferences("AnonText", MODE_PRIVATE);
        String email = sp.getString("email", null);
        String password = sp.getString("password", null);
        // Both values must be stored; with only one, the form is left for the user to fill in.
        if (email != null && password != null) {
            mEmail.setText(email);
            DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.LOADING, null);
            // The password field stays empty; only the email is shown while the saved login runs.
            mServer.login(email, password);
        }
    }

    private String email() {
        return mEmail.getText().toString().trim();
    }

    /**
     * Example: an email of "  " trims to empty, so the warning shows and false is returned. A
     * password of spaces has a length above zero and passes.
     */
    private boolean hasLogin() {
        if (TextUtils.isEmpty(email()) || mPassword.getText().length() == 0) {
            DialogHelper.showDialog(this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning, R.string.login_missing);
            return false;
        }
        DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_processing, null);
        return true;
    }

    /** The back end's refusals that the user can mend get their own message; others show details. */
    private void showError(int titleRes, Exception e, ServerResponse response) {
        // Example: an error with no response gives code 0 and the generic message with the
        // exception's text. A response with code 2 shows wrong_password under the title of the
        // failed action.
        int code = response == null ? 0 : response.code;
        if (code == 2)
            DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, titleRes, R.string.wrong_password);
        else if (code == 3)
            DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, titleRes, R.string.email_taken);
        else if (code == 4)
            DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, titleRes, R.string.unknown_email);
        else
            DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, titleRes, R.string.genral_error,
                    response == null ? e.getMessage() : response.getErrorDetails(), true);
    }

    @Override
    public void onLogin() {
        // Closes the progress dialog before leaving. finish removes this screen, so back does not
        // return to it.
        DialogHelper.hideDialog();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onLoginError(Exception e, ServerResponse serverResponse) {
        showError(R.string.login_error, e, serverResponse);
    }

    @Override
    public void onRegistrationError(Exception e, ServerResponse serverResponse) {
        showError(R.string.registration_error, e, serverResponse);
    }

    @Override
    public void onPasswordResetSent() {
        DialogHelper.showDialog(this, SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success, R.string.reset_password_sent);
    }

    @Override
    public void onResetPasswordError(Exception e, ServerResponse serverResponse) {
        showError(R.string.reset_password_error, e, serverResponse);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogHelper.onDestroy();
    }
}
