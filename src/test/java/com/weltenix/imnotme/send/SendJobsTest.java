/*
 * Drives sending and the sent-message history through MainActivity as a user would, using
 * SendTestBase's helpers. It checks what the local back end received (sent messages, balance) and
 * what the app stored and shows. The tests cover immediate and scheduled sends, warnings, the buy
 * dialog's remembered send, refusals from the back end, clearing and undoing the history, intents
 * that open screens, the rating prompt, and back navigation. Whenever credits or flags change at
 * the back end, the test refreshes Server and waits for its values, so the app acts on the same
 * numbers the back end holds.
 */
package com.weltenix.imnotme.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;
import com.weltenix.imnotme.billing.BillingEvent;
import com.weltenix.imnotme.db.Message;
import com.weltenix.imnotme.ui.MainActivity;
import com.weltenix.imnotme.ui.NevigationItem;
import com.weltenix.imnotme.ui.SendMessageFragment;
import com.weltenix.imnotme.ui.SentMessagesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Sending and the sent-messages history, driven as a user drives them. */
public class SendJobsTest extends SendTestBase {
    @Test
    public void sendNow() throws Exception {
        signIn(EMAIL, 5);
        // The custom-sender right is granted and confirmed in Server before the screen starts, so
        // the sender typed below is sent.
        backend.allowCustomSender(EMAIL);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).isAllowedCustomSender());
        start(null);
        type(R.id.sender, "Santa");
        send("+15550001", "hello there");
        assertEquals(app.getString(R.string.message_sent), waitForDialog(R.string.dialog_title_success));

        Backend.SentMessage sent = backend.getSentMessages().get(0);
        // Checks recipient, sender, body, one part, and a sendAt of 0 (sent at once) in a single
        // string.
        assertEquals("+15550001 Santa hello there 1 0", sent.to + " " + sent.from + " " + sent.body + " " + sent.parts + " " + sent.sendAt);
        // 5 credits minus 1 for the one-part message leaves 4.
        assertEquals(4, backend.getBalance(EMAIL));
        List<Message> history = Message.listAll(Message.class);
        assertEquals(1, history.size());
        assertEquals(sent.transactionId, history.get(0).transactionId);
        assertEquals(Server.getInstance(app).getUserId(), history.get(0).userId);
        assertEquals(app.getString(R.string.drawer_balance, 4), text(R.id.drawer_balance));
        // After a successful send, the message field is emptied.
        assertEquals("", text(R.id.body));
    }

    @Test
    public void scheduleInTheFutureOrAskForThePast() throws Exception {
        open(5);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        // A time in the past gets the error dialog first. Confirming it still sends, at once, with
        // sendAt 0.
        schedule(past);
        send("+15550001", "too late");
        assertEquals(app.getString(R.string.error_send_to_past), waitForDialog(R.string.error));
        confirm();
        waitForDialog(R.string.dialog_title_success);
        assertEquals(0, backend.getSentMessages().get(0).sendAt);

        Calendar future = Calendar.getInstance();
        future.add(Calendar.DAY_OF_MONTH, 2);
        // Seconds and milliseconds are zeroed, so the time the app sends and stores equals future
        // exactly. The dialog shows that instant in the SHORT date-time format.
        future.set(Calendar.SECOND, 0);
        future.set(Calendar.MILLISECOND, 0);
        schedule(future);
        send("+15550002", "later");
        String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(future.getTime());
        assertEquals(app.getString(R.string.scheduled_message_sent, when), waitForDialog(R.string.dialog_title_success));
        assertEquals(future.getTimeInMillis(), backend.getSentMessages().get(1).sendAt);
        Message message = Message.find(Message.class, "recipient=?", "+15550002").get(0);
        assertEquals(Message.STATUS_SCHEDULED, message.status);
        assertEquals(future.getTimeInMillis(), message.timeToSend);
    }

    @Test
    public void warningsAndTheBuyDialogWithItsPendingSend() throws Exception {
        open(1);
        send("", "no recipient");
        assertEquals(app.getString(R.string.no_body_or_to), waitForDialog(R.string.dialog_title_warning));

        // A 161-character body costs more than the 1 credit held, so the buy dialog opens with its
        // alizarin title and the send is remembered.
        String twoParts = new String(new char[161]).replace('\0', 'a');
        send("+15550001", twoParts);
        idle();
        View buy = main.getSupportFragmentManager().findFragmentByTag("buy_dialog").getView();
        assertEquals(app.getResources().getColor(R.color.fbutton_color_alizarin),
                ((TextView) buy.findViewById(R.id.buy_title)).getCurrentTextColor());
        backend.setCredits(EMAIL, 3, 0);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getMessages() == 3);
        // Play Billing reports the purchase credited: the remembered send goes out.
        main.onBillingEvent(new BillingEvent(BillingEvent.Action.SERVER_CONSUMED));
        waitForDialog(R.string.dialog_title_success);
        assertEquals(twoParts, backend.getSentMessages().get(0).body);
        // After the refresh to 3 credits, SERVER_CONSUMED sends the remembered body. The 1 credit
        // left implies it cost 2.
        assertEquals(1, backend.getBalance(EMAIL));
        // once sent, it is forgotten: the next purchase sends no draft
        confirm();
        type(R.id.to, "+15550001");
        type(R.id.body, "a draft");
        main.onBillingEvent(new BillingEvent(BillingEvent.Action.SERVER_CONSUMED));
        // The remembered send was cleared after going out, so the typed draft is not sent and only
        // the purchase success shows.
        assertEquals(app.getString(R.string.purchase_success), waitForDialog(R.string.dialog_title_success));
        assertEquals(1, backend.getSentMessages().size());

        backend.setCredits(EMAIL, 0, 0);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getMessages() == 0);
        send("+15550001", "never paid");
        idle();
        // Cancelling the buy dialog drops the remembered send, so the later SERVER_CONSUMED sends
        // nothing.
        main.getSupportFragmentManager().findFragmentByTag("buy_dialog").getView().findViewById(R.id.buy_cancel).performClick();
        idle();
        main.onBillingEvent(new BillingEvent(BillingEvent.Action.SERVER_CONSUMED));
        assertEquals(app.getString(R.string.purchase_success), waitForDialog(R.string.dialog_title_success));
        assertEquals(1, backend.getSentMessages().size());
    }

    @Test
    public void refusalsShowTheirDialogs() throws Exception {
        open(5);
        backend.blockNumber("+15550009");
        send("+15550009", "hi");
        // "(?s)" lets ".*" cross the line break between the app's text and the back end's reason.
        assertTrue(waitForDialog(R.string.dialog_title_error).matches("(?s)" + app.getString(R.string.blocked_number) + ".*The number \\+15550009 is blocked"));
        backend.addThreateningWord("kill");
        send("+15550001", "I will kill");
        assertTrue(waitForDialog(R.string.dialog_title_warning).startsWith(app.getString(R.string.err_threatening, "kill")));
        backend.addPhishingWord("password");
        send("+15550001", "your password please");
        assertTrue(waitForDialog(R.string.dialog_title_warning).startsWith(app.getString(R.string.err_phishing, "password")));
        backend.suspend(EMAIL);
        send("+15550001", "hi");
        assertEquals(app.getString(R.string.suspended_user), waitForDialog(R.string.suspended_user_title));
        assertEquals(SweetAlertDialog.ERROR_TYPE, DialogHelper.getDialog().getAlerType());
        backend.ban(EMAIL);
        send("+15550001", "hi");
        assertEquals(app.getString(R.string.banned_user), waitForDialog(R.string.banned_user_title));
        // The server URL is pointed at port 1 on the local host, where the request fails. The
        // dialog shows send_error, a blank line, then the failure detail.
        app.getSharedPreferences("AnonText", 0).edit().putString("server_url", "http://127.0.0.1:1").commit();
        send("+15550001", "hi");
        assertTrue(waitForDialog(R.string.dialog_title_error).startsWith(app.getString(R.string.send_error) + "\n\n"));
        // None of the refusals sent anything or charged a credit.
        assertEquals(0, backend.getSentMessages().size());
        assertEquals(5, backend.getBalance(EMAIL));
    }

    @Test
    public void historyClearUndoAndRefresh() throws Exception {
        signIn(EMAIL, 5);
        String me = Server.getInstance(app).getUserId();
        stored(me, "first");
        stored(me, "second");
        // The row stored for another user must not appear. The list shows only the signed-in
        // user's rows, with the latest stored first.
        stored("someone else", "not mine");
        start(new Intent(MainActivity.ACTION_SHOW_HISTORY));
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("second", ((Message) list.getItemAtPosition(0)).body);

        tapAction(R.id.clear_history);
        assertEquals(0, list.getCount());
        // Clearing deletes only this user's rows: the other user's row is left in the database,
        // and the clear action leaves the menu.
        assertEquals(1, Message.count(Message.class, null, null));
        assertNull(main.getWindow().getDecorView().findViewById(R.id.clear_history));
        Button undo = null;
        for (Button button : views(main.getWindow().getDecorView(), Button.class, new ArrayList<Button>()))
            if ("Undo".contentEquals(button.getText()))
                undo = button;
        // The Undo button is found by its text. Pressing it restores both rows and the clear
        // action.
        undo.performClick();
        idle();
        assertEquals(2, list.getCount());
        assertEquals(3, Message.count(Message.class, null, null));
        assertNotNull(main.getWindow().getDecorView().findViewById(R.id.clear_history));

        stored(me, "third");
        // The list reloads only after this broadcast, which picks up the row stored behind its
        // back.
        main.sendBroadcast(new Intent(MainActivity.BROADCAST_MESSAGES_CHANGED));
        idle();
        assertEquals(3, list.getCount());
    }

    @Test
    public void commandIntentsFillTheFormAndOpenTheHistory() throws Exception {
        signIn(EMAIL, 5);
        Intent intent = new Intent(MainActivity.ACTION_SHOW_SEND_MESSAGE);
        // The three extras fill recipient, message and sender on the send screen.
        intent.putExtra(MainActivity.EXTRA_TO, "+15550007").putExtra(MainActivity.EXTRA_BODY, "from a link")
                .putExtra(MainActivity.EXTRA_SENDER, "Bob");
        start(intent);
        assertTrue(screen() instanceof SendMessageFragment);
        assertEquals("+15550007 from a link Bob", text(R.id.to) + " " + text(R.id.body) + " " + text(R.id.sender));

        // A new intent to the running activity switches it to the history screen.
        mainController.pause().newIntent(new Intent(MainActivity.ACTION_SHOW_HISTORY)).resume();
        idle();
        assertTrue(screen() instanceof SentMessagesFragment);
    }

    @Test
    public void ratingPromptAfterTheThirdSend() throws Exception {
        open(5);
        for (int i = 1; i <= 3; i++) {
            send("+15550001", "message " + i);
            waitForDialog(R.string.dialog_title_success);
            confirm();
            // No dialog remains after confirming the first two sends. After the third, the rating
            // prompt appears.
            assertEquals(i < 3, DialogHelper.getDialog() == null);
        }
        assertEquals(app.getString(R.string.like_title), DialogHelper.getDialog().getTitleText());
        // Taps the prompt's first ImageButton, which leads to the rate prompt.
        views(DialogHelper.getDialog().getWindow().getDecorView(), ImageButton.class, new ArrayList<ImageButton>()).get(0).performClick();
        idle();
        assertEquals(app.getString(R.string.rate_title), DialogHelper.getDialog().getTitleText());
    }

    @Test
    public void backClosesTheDrawerPopsThenAsksTwice() throws Exception {
        open(5);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation. Back then closes it with animation, which the
        // loop below steps through.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // Robolectric draws no frames: each step does a frame's scroll work for the sliding drawer.
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // Closing the drawer used the back press. The activity stays, still on the send screen.
        assertFalse(main.isFinishing());
        assertTrue(screen() instanceof SendMessageFragment);

        mainController.pause().newIntent(new Intent(MainActivity.ACTION_SHOW_HISTORY)).resume();
        idle();
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof SendMessageFragment);
        // On the send screen, the first back only shows the double-press toast; the second
        // finishes the activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.double_click_to_close), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backBetweenDrawerScreensRestoresTitleMarkAndMenu() throws Exception {
        open(5);
        clickDrawerItem(main, 1);
        // Opens drawer item 1, then item 7. Back returns to the history screen with its title, its
        // checked drawer item and its clear action restored.
        clickDrawerItem(main, 7);
        main.onBackPressed();
        idle();
        View bar = main.getSupportActionBar().getCustomView();
        assertTrue(screen() instanceof SentMessagesFragment);
        assertEquals(app.getString(R.string.nev_history), ((TextView) bar.findViewById(R.id.ab_title)).getText().toString());
        ListView drawer = drawerList(main);
        assertEquals(1, ((NevigationItem) drawer.getItemAtPosition(drawer.getCheckedItemPosition())).id);
        assertNotNull(main.getWindow().getDecorView().findViewById(R.id.clear_history));

        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof SendMessageFragment);
        // A second back reaches the send screen with item 0 checked, and sending still works
        // there.
        assertEquals(0, ((NevigationItem) drawer.getItemAtPosition(drawer.getCheckedItemPosition())).id);
        send("+15550001", "after back");
        waitForDialog(R.string.dialog_title_success);
        assertEquals("after back", backend.getSentMessages().get(0).body);
    }
}
