/*
 * Gives send tests user-level steps on MainActivity. open signs in with a credit balance and
 * starts the activity. start sets the main field, which every other helper reads, so it must run
 * first. Text goes straight into fields, while action items and dialog buttons are clicked, with
 * idle() after clicks so posted work runs before the next step. waitForDialog polls DialogHelper's
 * current dialog until its title matches.
 */
package com.weltenix.imnotme.send;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltenix.imnotme.AppTestBase;
import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.db.Message;
import com.weltenix.imnotme.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Drives the app as a user does: typing, action bar taps, dialog buttons. */
public abstract class SendTestBase extends AppTestBase {
    static final String EMAIL = "ann@example.com";
    /**
     * Null until start runs; it is replaced on every start.
     */
    MainActivity main;

    void open(int credits) throws Exception {
        signIn(EMAIL, credits);
        start(null);
    }

    void start(Intent intent) {
        // Stored before setup so the new activity reads it on creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // setup runs the activity through creation to resume; the controller is kept in
        // mainController.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        main = mainController.get();
    }

    /**
     * setText skips the keyboard, though text watchers on the field still fire.
     */
    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps an action bar item, as a user does. */
    void tapAction(int id) {
        idle();
        // The decor view spans the whole window, action bar included, so items outside the content
        // layout are found.
        main.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    void send(String to, String body) {
        type(R.id.to, to);
        type(R.id.body, body);
        // Hides any earlier dialog so that waitForDialog cannot match a stale dialog with the same
        // title.
        DialogHelper.hideDialog();
        tapAction(R.id.send_message);
    }

    String waitForDialog(final int titleRes) throws Exception {
        // titleRes is final for the lambda; the content text is returned so a test can check the
        // message body.
        waitFor(() -> DialogHelper.getDialog() != null && app.getString(titleRes).equals(DialogHelper.getDialog().getTitleText()));
        return DialogHelper.getDialog().getContentText();
    }

    void confirm() {
        // The button id comes from the SweetAlert library's resources, not the app's R.
        DialogHelper.getDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks a date, then a time, in the send-later dialogs. */
    void schedule(Calendar at) {
        main.findViewById(R.id.schedule).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it passes through unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker, which is why the latest dialog is fetched
        // again below.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Saves a Message row straight to the database with a fixed recipient, bypassing the send
     * screen.
     */
    Message stored(String userId, String body) {
        Message message = new Message();
        message.userId = userId;
        message.recipient = "+15550001";
        message.body = body;
        message.save();
        return message;
    }

}
