/*
 * Tests the send screen's rules by driving MainActivity under Robolectric and checking the results
 * against the back end, the stored Message rows and the dialog that DialogHelper shows. Each test
 * signs in, starts the activity, acts through views and dialogs, and then checks state. The cases
 * are SMS part counting, a cancelled or unticked schedule sending at once, history being skipped
 * with save_history off, and the prompts that follow a third sent message. The prompt tests share
 * startAfterThreeSends, which seeds the sent count before the activity starts.
 */
package com.weltenix.imnotme.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.contact.ContactActivity;
import com.weltenix.imnotme.db.Message;
import com.weltenix.imnotme.ui.SendMessageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import backend.Backend;

/** The rules and branches the send jobs rest on. */
public class SendRulesTest extends SendTestBase {
    /**
     * Builds n copies of s by replacing each NUL of an n-char array; for example, times("ab", 3)
     * gives "ababab", and n = 0 gives "".
     */
    static String times(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    /**
     * Gives null when no dialog exists or it is hidden, so a test can assert that no prompt came
     * up.
     */
    String shownTitle() {
        return DialogHelper.getDialog() != null && DialogHelper.getDialog().isShowing() ? DialogHelper.getDialog().getTitleText() : null;
    }

    void startAfterThreeSends() throws Exception {
        signIn(EMAIL, 5);
        app.getSharedPreferences("AnonText", 0).edit().putInt("messages_sent", 3).commit();
        start(null);
        assertEquals(app.getString(R.string.like_title), shownTitle());
    }

    @Test
    public void partsFollowTheGsmAndUcs2LimitsTheBackEndCharges() throws Exception {
        open(5);
        SendMessageFragment form = (SendMessageFragment) screen();
        // Each body sits on a limit. 160 plain chars make 1 part and 161 make 2; 306 make 2
        // (2×153) and 307 make 3. "€" is an extension char worth 2 septets, so 159+2 = 161 gives 2
        // parts. "é" is in the basic set, so 160 septets give 1 part. Hebrew forces UCS-2: 70
        // chars give 1 part, and 71 gives (71+66)/67 = 2. 134 gives 200/67 = 2, and 135 gives
        // 201/67 = 3.
        String[] bodies = {"", times("a", 160), times("a", 161), times("a", 306), times("a", 307),
                times("a", 159) + "\u20ac", "\u00e9" + times("a", 159), times("\u05e9", 70), times("\u05e9", 71),
                times("\u05e9", 134), times("\u05e9", 135)};
        int[] parts = {1, 1, 2, 2, 3, 2, 1, 1, 2, 2, 3};
        for (int i = 0; i < bodies.length; i++) {
            type(R.id.body, bodies[i]);
            // The body serves as the failure message, and both the form and Backend.parts must
            // agree, so the app shows what the back end charges.
            assertEquals(bodies[i], parts[i], form.getMessagesCount());
            assertEquals(bodies[i], parts[i], Backend.parts(bodies[i]));
        }
        // The last body typed, 135 Hebrew chars, is still in the field, so the label shows 3
        // parts.
        assertEquals(app.getString(R.string.send_parts, 3), text(R.id.parts));
    }

    @Test
    public void cancelledOrUntickedScheduleSendsNow() throws Exception {
        open(5);
        CheckBox later = (CheckBox) main.findViewById(R.id.schedule);
        later.performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).cancel();
        idle();
        assertFalse(later.isChecked());
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 1);
        schedule(future);
        // schedule ticked the box and set a date a day ahead; this click unticks it again.
        later.performClick();
        send("+15550001", "now after all");
        waitForDialog(R.string.dialog_title_success);
        // A sendAt of 0 means the back end got no send time, so the message went out at once.
        assertEquals(0, backend.getSentMessages().get(0).sendAt);
    }

    @Test
    public void noHistoryIsKeptWithSaveHistoryOff() throws Exception {
        // The preference is set before the activity starts, so it applies from creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_history", false).commit();
        open(5);
        send("+15550001", "off the record");
        waitForDialog(R.string.dialog_title_success);
        assertEquals(1, backend.getSentMessages().size());
        // The back end received the message while the local Message table stayed empty.
        assertEquals(0, Message.count(Message.class, null, null));
    }

    @Test
    public void dislikeOffersFeedbackThenNeverAsksAgain() throws Exception {
        startAfterThreeSends();
        // Clicks the second image button of the prompt's window, which this test treats as the
        // dislike choice.
        views(DialogHelper.getDialog().getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>()).get(1).performClick();
        idle();
        assertEquals(app.getString(R.string.feedback_message), waitForDialog(R.string.feedback_title));
        confirm();
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(2, contact.getIntExtra("subject_position", 0));
        start(null);
        // The sent count is still 3, yet no prompt appears, so the dislike is remembered.
        assertNull(shownTitle());
    }

    @Test
    public void dismissingWaitsBeforeAskingToRate() throws Exception {
        startAfterThreeSends();
        // Cancelling dismisses the like prompt without a choice, which starts the wait.
        DialogHelper.getDialog().cancel();
        idle();
        start(null);
        assertNull(shownTitle());
        // 4.8 hours later the rating itself is asked for.
        app.getSharedPreferences("AnonText", 0).edit()
                .putLong("rate_later_time", System.currentTimeMillis() - 17300000L).commit();
        // rate_later_time now lies over 4.8 hours in the past, so the wait counts as over without
        // sleeping.
        start(null);
        assertEquals(app.getString(R.string.rate_title), shownTitle());
    }
}
