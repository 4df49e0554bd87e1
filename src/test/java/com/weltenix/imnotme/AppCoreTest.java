/*
 * Robolectric tests that drive the app's sign-in, main screen, drawer, sign-out, save-history
 * setting and dialog handling through real views, against the back end that AppTestBase starts for
 * each test. The helpers start LoginActivity from a given intent, fill in its fields, wait for a
 * dialog with a given title and return its text, and check which activity was started next.
 * Server.getInstance(app) is used throughout, and the kept login lives in the "AnonText"
 * preferences. A test therefore logs out or edits those preferences before starting an activity
 * whose behaviour depends on them.
 */
package com.weltenix.imnotme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.weltenix.imnotme.db.Message;
import com.weltenix.imnotme.ui.LoginActivity;
import com.weltenix.imnotme.ui.MainActivity;
import com.weltenix.imnotme.ui.NevigationItem;
import com.weltenix.imnotme.ui.PrefsFragment;
import com.weltenix.imnotme.ui.SendMessageFragment;
import com.weltenix.imnotme.ui.SentMessagesFragment;
import com.weltenix.imnotme.ui.ShareFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign-in, the main screen and its drawer, sign-out and the history setting, by use. */
public class AppCoreTest extends AppTestBase {

    /**
     * Takes the intent so a test can pass the one an earlier activity started. The idle call runs
     * the work the activity posts while starting up, such as signing in by itself from a kept
     * login.
     */
    private LoginActivity startLogin(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    private void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
    }

    /**
     * Waits on the title as well as on a dialog being present, so a step is not satisfied by a
     * dialog with a different title left over from the step before. Returns the body text for
     * comparison.
     */
    private String waitForDialog(final int titleRes) throws Exception {
        waitFor(() -> DialogHelper.getDialog() != null && app.getString(titleRes).equals(DialogHelper.getDialog().getTitleText()));
        return DialogHelper.getDialog().getContentText();
    }

    /**
     * peekNextStartedActivity leaves the start queued, and getNextStartedActivity then removes it.
     * A later call therefore sees only later starts. The returned intent can be passed to
     * startLogin to continue the flow.
     */
    private Intent waitForStart(final android.app.Activity activity, Class<?> started) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The fragment currently shown in the container, which tells the tests which screen the drawer
     * opened.
     */
    private Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Saves a row to the database for the given user, so tests can check that a deletion keeps
     * other users' rows.
     */
    private Message storedMessage(String userId) {
        Message message = new Message();
        message.userId = userId;
        message.body = "hello";
        message.recipient = "+15550001";
        message.save();
        return message;
    }

    @Test
    public void signedOutUserRegistersIsKeptSignedInAndGetsLoginErrors() throws Exception {
        MainActivity main = startMain();
        // With no one signed in, the main screen finishes at once and hands over to LoginActivity.
        assertTrue(main.isFinishing());
        LoginActivity login = startLogin(waitForStart(main, LoginActivity.class));

        type(login, "new@user.me", "pw1");
        login.findViewById(R.id.register_button).performClick();
        waitForStart(login, MainActivity.class);
        assertEquals("new@user.me", Server.getInstance(app).getEmail());

        // next start: the kept login signs in by itself
        Server.getInstance(app).logout();
        main = startMain();
        login = startLogin(waitForStart(main, LoginActivity.class));
        waitForStart(login, MainActivity.class);
        assertTrue(Server.getInstance(app).isLoggedIn());

        // without a kept login: a wrong password is refused with its message
        Server.getInstance(app).logout();
        // Removing the kept email and password stops the new LoginActivity from signing in by
        // itself, so the typed wrong password is what gets checked.
        app.getSharedPreferences("AnonText", 0).edit().remove("email").remove("password").commit();
        login = startLogin(new Intent(app, LoginActivity.class));
        type(login, "new@user.me", "wrong");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.wrong_password), waitForDialog(R.string.login_error));
        assertFalse(Server.getInstance(app).isLoggedIn());
        // No MainActivity start was queued, so a refused login stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The reset request uses the email still typed in the field, and the back end records it
        // as its first request.
        login.findViewById(R.id.reset_password_button).performClick();
        assertEquals(app.getString(R.string.reset_password_sent), waitForDialog(R.string.dialog_title_success));
        assertEquals("new@user.me", backend.getResetRequests().get(0));
    }

    @Test
    public void signedInMainScreenShowsAccountAndDrawerItemsOpenTheirScreens() throws Exception {
        // Seven credits here show in the drawer as "7 credits".
        signIn("me@x.com", 7);
        final MainActivity main = startMain();
        waitFor(() -> main.getSupportActionBar().getCustomView() != null);
        View bar = main.getSupportActionBar().getCustomView();

        assertTrue(screen(main) instanceof SendMessageFragment);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ab_logo).getVisibility());
        // The animation view holds one child per character of the app name.
        assertEquals(app.getString(R.string.app_name).length(),
                ((android.view.ViewGroup) bar.findViewById(R.id.ab_animation)).getChildCount());
        assertEquals("me@x.com", ((TextView) main.findViewById(R.id.drawer_email)).getText().toString());
        assertEquals("7 credits", ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString());

        // Each row holds a drawer item id, the fragment class it should show and its bar title.
        // The ids are NevigationItem ids matched by clickDrawerItem, not list positions.
        Object[][] screens = {{1, SentMessagesFragment.class, R.string.nev_history},
                {7, ShareFragment.class, R.string.nev_share}, {6, PrefsFragment.class, R.string.nev_settings}};
        for (Object[] s : screens) {
            clickDrawerItem(main, (Integer) s[0]);
            assertEquals(s[1], screen(main).getClass());
            assertEquals(app.getString((Integer) s[2]), ((TextView) bar.findViewById(R.id.ab_title)).getText().toString());
        }
        // Item 5 starts a separate activity instead of swapping the fragment.
        clickDrawerItem(main, 5);
        assertEquals(SolutionArticleListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(main, 0);
        assertTrue(screen(main) instanceof SendMessageFragment);
    }

    @Test
    public void signOutAsksToDeleteStoredMessagesAndForgetsTheLogin() throws Exception {
        signIn("me@x.com", 3);
        MainActivity main = startMain();
        storedMessage(Server.getInstance(app).getUserId());

        clickDrawerItem(main, 4);
        assertEquals(app.getString(R.string.signout_del_messages), waitForDialog(R.string.signout_del_messages_title));
        // Confirms the delete question. The idle call then runs the work the confirmation posts.
        DialogHelper.getDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();

        // Null selection and arguments count every row, so no stored message is left.
        assertEquals(0, Message.count(Message.class, null, null));
        SharedPreferences sp = app.getSharedPreferences("AnonText", 0);
        assertFalse(sp.contains("email") || sp.contains("password"));
        assertFalse(Server.getInstance(app).isLoggedIn());
        // The default of 0 makes sure the extra was actually put, with the value 6.
        assertEquals(6, waitForStart(main, LoginActivity.class).getIntExtra("login_activity_status", 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningSaveHistoryOffDeletesThisUsersMessages() throws Exception {
        signIn("me@x.com", 3);
        MainActivity main = startMain();
        storedMessage(Server.getInstance(app).getUserId());
        storedMessage("someone else");

        clickDrawerItem(main, 6);
        // Measuring and laying out the list creates its child views, which are needed before
        // getChildAt(0) returns a row. The test treats that first row as the save-history switch.
        RecyclerView list = ((PrefsFragment) screen(main)).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        idle();

        // Only the signed-in user's row is deleted, and the other user's row remains.
        assertEquals(1, Message.count(Message.class, null, null));
        assertEquals("someone else", Message.first(Message.class).userId);
        // With history off, the drawer no longer lists item 1, the history screen.
        ListView drawer = drawerList(main);
        for (int i = 0; i < drawer.getCount(); i++)
            assertTrue(((NevigationItem) drawer.getItemAtPosition(i)).id != 1);
    }

    @Test
    public void aDialogThatIsUpComesBackOnTheRecreatedActivity() throws Exception {
        signIn("me@x.com", 3);
        MainActivity main = startMain();
        DialogHelper.showDialog(main, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning, R.string.no_body_or_to);
        // Recreating replaces the activity instance. The asserts check that the dialog shown
        // before is up again, is owned by the new activity and keeps its text.
        mainController.recreate();
        idle();
        assertTrue(mainController.get() != main && DialogHelper.getDialog().isShowing());
        assertEquals(mainController.get(), DialogHelper.getDialog().getOwnerActivity());
        assertEquals(app.getString(R.string.no_body_or_to), DialogHelper.getDialog().getContentText());
    }

    @Test
    public void loginRefusalsAndAnUnreachableBackEnd() throws Exception {
        // The account exists, so registering it is refused as taken, while logging in with an
        // unknown email is refused differently.
        backend.addAccount("taken@x.com", PASSWORD);
        LoginActivity login = startLogin(new Intent(app, LoginActivity.class));

        type(login, "", "");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.login_missing), waitForDialog(R.string.dialog_title_warning));

        type(login, "taken@x.com", "other");
        login.findViewById(R.id.register_button).performClick();
        assertEquals(app.getString(R.string.email_taken), waitForDialog(R.string.registration_error));

        type(login, "nobody@x.com", PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(app.getString(R.string.unknown_email), waitForDialog(R.string.login_error));

        // Points the app at a port where the test's back end is not listening, so the login
        // request fails to connect.
        app.getSharedPreferences("AnonText", 0).edit().putString("server_url", "http://127.0.0.1:1").commit();
        type(login, "taken@x.com", PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        String message = waitForDialog(R.string.login_error);
        // Only the general-error prefix and the blank line after it are checked, because the rest
        // of the text comes from the failure. The message argument shows the full text if the
        // check fails.
        assertTrue(message, message.startsWith(app.getString(R.string.genral_error) + "\n\n"));
        // A login that fails to connect keeps no email in the preferences.
        assertFalse(app.getSharedPreferences("AnonText", 0).contains("email"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
