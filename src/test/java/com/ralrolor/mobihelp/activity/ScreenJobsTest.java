/*
 * Drives the helpdesk screens under Robolectric against the local HelpdeskServer held by
 * HelpdeskHost, which runs the SDK's service for each intent it starts. setUp adds three solution
 * articles in two categories and starts the SDK; tearDown stops the server. The helpers open
 * activities from intents and drain the service queue, read and tap list rows, and poll conditions
 * through waitUntil, which keeps draining the service and idling the main looper. Each test
 * follows one screen flow and checks both the screen and what the server recorded.
 */
package com.ralrolor.mobihelp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;

import helpdesk.HelpdeskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The eight jobs of the helpdesk screens, driven as a user drives them, against the helpdesk stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    HelpdeskHost host;
    /**
     * Ids the server gave the password and credits articles; tests open and vote on them by these
     * ids.
     */
    int passwordArticle;
    int creditsArticle;

    @Before
    public void setUp() throws Exception {
        host = new HelpdeskHost();
        // The password article is tagged password and login, the email article login, and the
        // credits article credits. The tag tests below depend on these: login matches two
        // articles.
        passwordArticle = host.server.addSolution("Account", "Login", "Reset your password", "<p>Tap <b>Forgot password</b>.</p>", "password", "login");
        host.server.addSolution("Account", "Login", "Change your email", "<p>Open the settings.</p>", "login");
        creditsArticle = host.server.addSolution("Credits", "Buying", "Buy credits", "<p>Open the shop.</p>", "credits");
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs the service (when drain is set), the loaders and the main looper until the condition holds. */
    void waitUntil(String what, boolean drain, Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds with a 10 ms sleep each, so a condition gets at least 30 seconds
        // before the wait fails.
        for (int i = 0; i < 3000; i++) {
            if (drain) {
                // Draining runs the service work the screens queued. Callers pass false to keep
                // that work waiting, e.g. so that a reply can still be seen as sending.
                host.drain();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives work on other threads, such as loaders, time to finish between
            // rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, true, condition);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent taken from
        // getNextStartedActivity can be opened as it is.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and the drain then runs any
        // service requests it sent while starting.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.drain();
        return activity;
    }

    <T extends Activity> T open(Class<T> type) throws Exception {
        return open(new Intent(host.context, type));
    }

    /** The activity this one started last, opened. */
    <T extends Activity> T follow(Activity from) throws Exception {
        // The started intent is consumed here, so a later call sees the next one or none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        return open(next);
    }

    static String startedClass(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Strips everything up to the last dot to leave the simple class name; returns null when
        // nothing was started.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    static View row(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so it works
        // for rows that have not been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position) {
        View row = row(list, position);
        // Rows that are not a plain TextView, such as footers, read as an empty string.
        return row instanceof TextView ? ((TextView) row).getText().toString() : "";
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(rowText(list, i));
        }
        return texts;
    }

    static void tap(ListView list, int position) {
        // Goes through performItemClick so the list's item click listener runs as it would on a
        // real tap.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so clicking an inert
        // view fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A ticket made through the SDK, as the feedback form does; returns its id. */
    int createTicket(String description) throws Exception {
        TicketCreateRequest request = new TicketCreateRequest();
        request.setDescription(description);
        request.setSubject(description);
        request.setUsername("Ann");
        request.setEmail("ann@example.com");
        host.send(request);
        List<GenericResponse> results = host.results("TicketResponseAction");
        // Reads ticket_id from the JSON of the latest TicketResponseAction result.
        return results.get(results.size() - 1).getJsonObject().getInt("ticket_id");
    }

    void fetchTickets() {
        // Drops TICKET_LAST_UPDATED_TIME before fetching, so each fetch starts without the time
        // stored by an earlier fetch.
        new AppSettings(host.context).remove("TICKET_LAST_UPDATED_TIME");
        host.send(new FetchTicketsRequest());
    }

    static File picture() throws Exception {
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        // A 40 by 30 picture filled with one opaque colour, written as a PNG to a temp file for
        // use as an attachment.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8E24AA);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The user picks this file in the image chooser the activity opened. */
    static void pick(Activity activity, File file) {
        // The activity must have started an ACTION_CHOOSER for a result. The picked file comes
        // back as a file URI in the result data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void browseHelp() throws Exception {
        // Two replies to one ticket, one of them with a picture, give the unread count of 2 that
        // the badge must show.
        int ticket = createTicket("Credits missing");
        host.server.reply(ticket, "Fixed, please check", null);
        host.server.reply(ticket, "See the picture", picture());
        fetchTickets();

        final SolutionArticleListActivity list = open(SolutionArticleListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.list);
        waitUntil("the folders under their categories", () -> rows(listView).size() == 4);
        // Four rows: each category followed by its folder.
        assertEquals(Arrays.asList("Account", "Login", "Credits", "Buying"), rows(listView));
        // Category rows are headers and cannot be tapped.
        assertFalse(listView.getAdapter().isEnabled(0));
        waitUntil("the unread badge", () -> shown(list, R.id.mobihelp_support_unread_count_view));
        assertEquals("2", ((TextView) list.findViewById(R.id.mobihelp_support_unread_count_view)).getText().toString());

        // Row 1 is the Login folder. Tapping it replaces the list with its two articles, and back
        // returns to the folders without finishing the activity.
        tap(listView, 1);
        waitUntil("the folder's articles", () -> rows(listView).size() == 2);
        assertEquals(Arrays.asList("Reset your password", "Change your email"), rows(listView));
        list.onBackPressed();
        assertEquals(4, rows(listView).size());
        assertFalse(list.isFinishing());
        // Row 3 is the Buying folder, which holds only the credits article.
        tap(listView, 3);
        waitUntil("the second category's folder", () -> rows(listView).equals(Arrays.asList("Buy credits")));
        list.onBackPressed();

        click(list, R.id.mobihelp_support_my_conversations_group);
        assertEquals("TicketListActivity", startedClass(list));
    }

    @Test
    public void searchHelp() throws Exception {
        final SolutionArticleListActivity list = open(SolutionArticleListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.list);
        waitUntil("the folders", () -> rows(listView).size() == 4);
        click(list, R.id.mobihelp_menu_item_search_solutions);
        // An upper-case query with a trailing space still finds the password article, and the
        // feedback form gets the trimmed query as its description.
        list.searchView.setQuery("PASSWORD ", false);
        waitUntil("the match and the footer", () -> rows(listView).size() == 2);
        assertEquals("Reset your password", rowText(listView, 0));
        assertTrue(row(listView, 1).findViewById(R.id.mobihelp_support_contact_us).performClick());
        FeedbackActivity feedback = follow(list);
        assertEquals("PASSWORD", ((TextView) feedback.findViewById(R.id.mobihelp_feedback_description)).getText().toString());

        // With no match, the empty view replaces the list, and back brings the folders again.
        list.searchView.setQuery("zebra", false);
        waitUntil("the empty view", () -> shown(list, R.id.empty));
        assertFalse(shown(list, R.id.list));
        list.onBackPressed();
        waitUntil("the folders again", () -> shown(list, R.id.list) && rows(listView).size() == 4);
    }

    @Test
    public void topicHelp() throws Exception {
        // A tag matching one article finishes the interstitial and opens that article directly.
        InterstitialActivity topic = open(new Intent(host.context, InterstitialActivity.class)
                .putStringArrayListExtra("tags", new ArrayList<String>(Arrays.asList("Credits"))));
        waitUntil("the only article", () -> topic.isFinishing());
        SolutionArticleActivity article = follow(topic);
        assertEquals("" + creditsArticle, article.articleId);

        InterstitialActivity login = open(new Intent(host.context, InterstitialActivity.class)
                .putStringArrayListExtra("tags", new ArrayList<String>(Arrays.asList("login"))));
        waitUntil("the filtered list", () -> login.isFinishing());
        final SolutionArticleListActivity list = follow(login);
        final ListView listView = (ListView) list.findViewById(R.id.list);
        // Three rows: the two login-tagged articles and a footer whose need-more-help button
        // finishes the list and opens the feedback form.
        waitUntil("the tagged articles", () -> rows(listView).size() == 3);
        assertEquals(Arrays.asList("Reset your password", "Change your email"), rows(listView).subList(0, 2));
        assertTrue(row(listView, 2).findViewById(R.id.mobihelp_support_need_more_help).performClick());
        assertTrue(list.isFinishing());
        assertEquals("FeedbackActivity", startedClass(list));
    }

    SolutionArticleActivity openArticle(int id) throws Exception {
        SolutionArticleActivity article = open(new Intent(host.context, SolutionArticleActivity.class).putExtra("articleId", "" + id));
        // The article body reaches the WebView through loadDataWithBaseURL, so a recorded call
        // shows the content has arrived.
        waitUntil("the article", () -> shadowOf(article.articleWebView).getLastLoadDataWithBaseURL() != null);
        // The page engine reports the page loaded.
        shadowOf(article.articleWebView).getWebViewClient().onPageFinished(article.articleWebView, null);
        // Advances the main looper by a second so tasks queued with a delay after the page load
        // run before the article is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return article;
    }

    @Test
    public void readAndVote() throws Exception {
        SolutionArticleActivity article = openArticle(passwordArticle);
        assertEquals("Reset your password", ((TextView) article.findViewById(R.id.mobihelp_solution_article_title)).getText().toString());
        assertTrue(shadowOf(article.articleWebView).getLastLoadDataWithBaseURL().data.contains("Tap <b>Forgot password</b>."));
        assertTrue(shown(article, R.id.mobihelp_votingview));

        // One upvote shows a thank-you toast, adds one up vote on the server and hides the voting
        // view.
        click(article, R.id.mobihelp_upvote);
        waitUntil("the confirmation", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.server.getVotes(passwordArticle, true));
        assertFalse(shown(article, R.id.mobihelp_votingview));

        // Reopening the voted article keeps voting hidden, while a different article still offers
        // it.
        assertFalse(shown(openArticle(passwordArticle), R.id.mobihelp_votingview));
        SolutionArticleActivity other = openArticle(creditsArticle);
        click(other, R.id.mobihelp_downvote);
        // The downvote request runs only on this drain, so the count is checked after it.
        host.drain();
        assertEquals(1, host.server.getVotes(creditsArticle, false));
    }

    @Test
    public void contactSupport() throws Exception {
        FeedbackActivity feedback = open(FeedbackActivity.class);
        assertTrue(shown(feedback, R.id.mobihelp_feedback_name) && shown(feedback, R.id.mobihelp_feedback_email));
        // Submitting an empty form sets an error on the description and sends nothing to the
        // server.
        shadowOf(feedback).clickMenuItem(R.id.mobihelp_menu_item_submit);
        host.drain();
        assertNotNull(((EditText) feedback.findViewById(R.id.mobihelp_feedback_description)).getError());
        assertTrue(host.server.getTickets().isEmpty());

        type(feedback, R.id.mobihelp_feedback_description, "My credits are gone");
        type(feedback, R.id.mobihelp_feedback_name, "Ann");
        type(feedback, R.id.mobihelp_feedback_email, "ann@example.com");
        click(feedback, R.id.mobihelp_feedback_add_attachment_icon);
        pick(feedback, picture());
        // drain is off, so only the looper and the polling run while the picked image is attached.
        waitUntil("the image", false, () -> shown(feedback, R.id.mobihelp_feedback_attachment_group));
        shadowOf(feedback).clickMenuItem(R.id.mobihelp_menu_item_submit);
        // A successful submit finishes the form and opens the new ticket's conversation, titled
        // with the description.
        waitUntil("the conversation", () -> feedback.isFinishing());

        HelpdeskServer.Ticket ticket = host.server.getTickets().get(0);
        assertEquals("My credits are gone", ticket.description);
        assertEquals(1, ticket.attachments.size());
        ConversationActivity conversation = follow(feedback);
        assertEquals("" + ticket.id, conversation.ticketId);
        assertEquals("My credits are gone", conversation.getSupportActionBar().getTitle());
    }

    @Test
    public void myConversations() throws Exception {
        // With no tickets stored, the ticket list starts the feedback form straight away.
        TicketListActivity empty = open(TicketListActivity.class);
        assertEquals("FeedbackActivity", startedClass(empty));

        createTicket("Credits missing");
        // Only the second ticket gets replies, so only its row should show an unread counter.
        int second = createTicket("Cannot log in");
        host.server.reply(second, "Try again now", null);
        host.server.reply(second, "See the picture", picture());
        fetchTickets();
        ActivityController<SolutionArticleListActivity> help = Robolectric.buildActivity(SolutionArticleListActivity.class).setup();
        waitUntil("the unread badge", () -> shown(help.get(), R.id.mobihelp_support_unread_count_view));
        click(help.get(), R.id.mobihelp_support_my_conversations_group);
        TicketListActivity tickets = follow(help.get());
        // Opened with tickets present, the ticket list starts no other screen.
        assertNull(startedClass(tickets));
        final ListView listView = (ListView) tickets.findViewById(R.id.list);
        waitUntil("the tickets", () -> listView.getAdapter().getCount() == 2);
        // The test does not fix the row order, so it first finds which row holds the replied
        // ticket. That row must show 2 unread and the other row no counter.
        int replied = text(row(listView, 0), R.id.mobihelp_ticket_listitem_subject).equals("Cannot log in") ? 0 : 1;
        assertEquals("Credits missing", text(row(listView, 1 - replied), R.id.mobihelp_ticket_listitem_subject));
        assertEquals("2", text(row(listView, replied), R.id.mobihelp_ticket_listitem_unread_counter));
        assertEquals(View.GONE, row(listView, 1 - replied).findViewById(R.id.mobihelp_ticket_listitem_unread_counter).getVisibility());
        tap(listView, replied);
        ConversationActivity conversation = follow(tickets);
        assertEquals("" + second, conversation.ticketId);
        final ListView notes = (ListView) conversation.findViewById(android.R.id.list);
        waitUntil("the replies", () -> notes.getAdapter().getCount() == 2);
        // Unread replies are shown in bold.
        assertTrue(bold(notes, "Try again now") && bold(notes, "See the picture"));
        // After the conversation has been read, restarting the help list must hide the unread
        // badge.
        help.pause().stop().restart().resume();
        waitUntil("the badge gone", () -> !shown(help.get(), R.id.mobihelp_support_unread_count_view));
    }

    ConversationActivity openConversation(int id) throws Exception {
        // Supplies the ticket extras the conversation screen reads, with a fixed description and
        // an empty time.
        return open(new Intent(host.context, ConversationActivity.class).putExtra("ticket_id", "" + id)
                .putExtra("ticket_desc", "Credits missing").putExtra("tickt_time", ""));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View noteRow(ListView notes, String body) {
        for (int i = 0; i < notes.getAdapter().getCount(); i++) {
            // Finds a note by its body text, building each row through the adapter, and fails the
            // test when none matches.
            if (text(row(notes, i), R.id.mobihelp_note_body).equals(body)) {
                return row(notes, i);
            }
        }
        throw new AssertionError("no note " + body);
    }

    /** The note's image has been drawn into its row on screen. */
    static boolean imageShown(ListView notes, int position) {
        // Unlike row, this reads the child actually laid out on screen, so it gives false until
        // the list has drawn that position.
        View row = notes.getChildAt(position - notes.getFirstVisiblePosition());
        android.graphics.drawable.Drawable image = row == null ? null
                : ((android.widget.ImageView) row.findViewById(R.id.mobihelp_note_image)).getDrawable();
        return image instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image).getBitmap() != null;
    }

    static boolean bold(ListView notes, String body) {
        return ((TextView) noteRow(notes, body).findViewById(R.id.mobihelp_note_body)).getTypeface().getStyle() == android.graphics.Typeface.BOLD;
    }

    static boolean sentToHelpdesk(HelpdeskServer.Ticket ticket, String body, boolean withImage) {
        for (HelpdeskServer.Note note : ticket.notes) {
            // A note matches only when both its body and whether it has an attachment URL agree
            // with the arguments.
            if (note.body.equals(body) && (note.attachmentUrl != null) == withImage) {
                return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void conversation() throws Exception {
        final int id = createTicket("Credits missing");
        host.server.reply(id, "Please send a receipt", picture());
        fetchTickets();
        final ConversationActivity conversation = openConversation(id);
        final ListView notes = (ListView) conversation.findViewById(android.R.id.list);
        waitUntil("the support's reply", () -> notes.getAdapter().getCount() == 1);
        View support = row(notes, 0);
        assertEquals("Please send a receipt", text(support, R.id.mobihelp_note_body));
        assertTrue(shown(conversation, R.id.mobihelp_conversation_reply_group));
        // Waits until the reply's picture has been drawn into the first row.
        waitUntil("the support's image", () -> imageShown(notes, 0));

        type(conversation, R.id.mobihelp_conversation_reply_text, "Here it is");
        click(conversation, R.id.mobihelp_conversation_send_image_view);
        // drain is off so the reply request stays queued and its row can be seen with the sending
        // time.
        waitUntil("the reply shown as sending", false, () -> notes.getAdapter().getCount() == 2);
        View mine = noteRow(notes, "Here it is");
        assertEquals("Sending…", text(mine, R.id.mobihelp_note_time));
        // Support notes and the user's own notes are aligned to different sides.
        assertTrue(((android.widget.LinearLayout) support).getGravity() != ((android.widget.LinearLayout) mine).getGravity());
        // Once drained, the request is sent and the row's time replaces the sending text; the
        // server must then hold the note without an attachment.
        waitUntil("the reply sent", () -> !"Sending…".equals(text(noteRow(notes, "Here it is"), R.id.mobihelp_note_time)));
        assertTrue(sentToHelpdesk(host.server.getTicket(id), "Here it is", false));

        click(conversation, R.id.mobihelp_conversation_attach_image);
        pick(conversation, picture());
        // Picking an image opens AttachmentHandlerActivity, where the reply text is typed and
        // sent; sending finishes that screen.
        final AttachmentHandlerActivity attach = follow(conversation);
        waitUntil("the picked image", false, () -> attach.attachmentPath != null);
        type(attach, R.id.mobihelp_conversation_reply_text, "The receipt");
        click(attach, R.id.mobihelp_conversation_send_image_view);
        assertTrue(attach.isFinishing());
        waitUntil("the image sent", () -> sentToHelpdesk(host.server.getTicket(id), "The receipt", true));
        // The sent image appears as a third note and is drawn in the conversation that was already
        // open.
        waitUntil("the image in the conversation", () -> notes.getAdapter().getCount() == 3 && imageShown(notes, 2));

        // Once the ticket is resolved and fetched again, the screen asks whether to close it in
        // place of the reply box, and No brings the reply box back.
        host.server.resolve(id);
        fetchTickets();
        waitUntil("the close question", () -> shown(conversation, R.id.mobihelp_conversation_close_confirmation_group));
        assertFalse(shown(conversation, R.id.mobihelp_conversation_reply_group));
        click(conversation, R.id.mobihelp_conversation_close_no);
        assertTrue(shown(conversation, R.id.mobihelp_conversation_reply_group));
        assertFalse(shown(conversation, R.id.mobihelp_conversation_close_confirmation_group));

        // On a fresh screen the question comes back; Yes finishes the screen and the ticket's
        // status on the server becomes "5".
        final ConversationActivity again = openConversation(id);
        waitUntil("the close question again", () -> shown(again, R.id.mobihelp_conversation_close_confirmation_group));
        click(again, R.id.mobihelp_conversation_close_yes);
        host.drain();
        assertTrue(again.isFinishing());
        assertEquals("5", host.server.getTicket(id).status);

        // A closed ticket offers a new conversation, which opens the feedback form.
        final ConversationActivity closed = openConversation(id);
        waitUntil("the new conversation offer", () -> shown(closed, R.id.mobihelp_start_new_conversation_group));
        click(closed, R.id.mobihelp_conversation_new);
        assertEquals("FeedbackActivity", startedClass(closed));
    }

    @Test
    public void disabledAccount() throws Exception {
        int id = createTicket("Credits missing");
        ConversationActivity conversation = openConversation(id);
        // After the server is suspended, the next reply fails with the support-disabled message
        // and the SDK stores the account as disabled.
        host.server.suspend();
        type(conversation, R.id.mobihelp_conversation_reply_text, "Hello?");
        click(conversation, R.id.mobihelp_conversation_send_image_view);
        String disabled = "Support is not available for this app right now.";
        waitUntil("the support-disabled message", () -> disabled.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new AppSettings(host.context).isAccountDisabled());

        ShadowToast.reset();
        // While the account is disabled, the ticket list finishes at once with the same toast, and
        // the help list's contact and conversations entries only show the toast and start nothing.
        TicketListActivity tickets = open(TicketListActivity.class);
        assertTrue(tickets.isFinishing());
        assertEquals(disabled, ShadowToast.getTextOfLatestToast());

        SolutionArticleListActivity list = open(SolutionArticleListActivity.class);
        ShadowToast.reset();
        shadowOf(list).clickMenuItem(R.id.mobihelp_menu_item_contact_us);
        assertEquals(disabled, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(list, R.id.mobihelp_support_my_conversations_group);
        assertEquals(disabled, ShadowToast.getTextOfLatestToast());
        assertNull(startedClass(list));
    }

    /**
     * Opens the interstitial for one tag, then builds the list activity it started and waits for
     * the given row count.
     */
    ActivityController<SolutionArticleListActivity> topicList(String tag, final int rows) throws Exception {
        InterstitialActivity topic = open(new Intent(host.context, InterstitialActivity.class)
                .putStringArrayListExtra("tags", new ArrayList<String>(Arrays.asList(tag))));
        waitUntil("the list", () -> topic.isFinishing());
        final ActivityController<SolutionArticleListActivity> list = Robolectric
                .buildActivity(SolutionArticleListActivity.class, shadowOf(topic).getNextStartedActivity()).setup();
        waitUntil(rows + " rows", () -> rows((ListView) list.get().findViewById(R.id.list)).size() == rows);
        return list;
    }

    @Test
    public void tagFilterHoldsOnlyForItsOwnList() throws Exception {
        // A tag with no articles falls back to the full list of four folder rows.
        SolutionArticleListActivity none = topicList("refunds", 4).get();
        assertEquals("Account", rowText((ListView) none.findViewById(R.id.list), 0));

        ActivityController<SolutionArticleListActivity> filtered = topicList("login", 3);
        // Back on a filtered list finishes it. A list opened later without a tag must show all
        // four folders, so the filter does not carry over.
        filtered.get().onBackPressed();
        assertTrue(filtered.get().isFinishing());
        filtered.pause().stop().destroy();
        final SolutionArticleListActivity all = open(SolutionArticleListActivity.class);
        waitUntil("every folder", () -> rows((ListView) all.findViewById(R.id.list)).size() == 4);
    }

    @Test
    public void loadsThatDeliverNothingLeaveTheListsEmpty() throws Exception {
        final SolutionArticleListActivity list = open(SolutionArticleListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.list);
        waitUntil("the folders", () -> rows(listView).size() == 4);
        // A null result passed to the load callbacks empties the list rather than keeping the old
        // rows.
        list.categoriesLoaderCallbacks.onLoadFinished(null, null);
        assertTrue(rows(listView).isEmpty());

        SolutionArticleListActivity tagged = topicList("login", 3).get();
        tagged.searchLoaderCallbacks.onLoadFinished(null, null);
        ListView taggedView = (ListView) tagged.findViewById(R.id.list);
        // The tagged list wraps its adapter to add a footer, so the count of the wrapped adapter
        // is checked.
        assertEquals(0, ((android.widget.HeaderViewListAdapter) taggedView.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void conversationWithoutItsTicketCloses() throws Exception {
        // With only ticket_id and none of the description extras, the conversation screen finishes
        // itself.
        ConversationActivity bare = open(new Intent(host.context, ConversationActivity.class).putExtra("ticket_id", "1"));
        assertTrue(bare.isFinishing());
    }

    @Test
    public void noToClosingHoldsWhenTheScreenIsRecreated() throws Exception {
        int id = createTicket("Credits missing");
        host.server.reply(id, "Done", null);
        host.server.resolve(id);
        fetchTickets();
        final ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(host.context, ConversationActivity.class).putExtra("ticket_id", "" + id)
                        .putExtra("ticket_desc", "Credits missing").putExtra("tickt_time", "")).setup();
        waitUntil("the close question", () -> shown(screen.get(), R.id.mobihelp_conversation_close_confirmation_group));
        click(screen.get(), R.id.mobihelp_conversation_close_no);

        // Recreating the screen after No must keep the close question hidden and the reply box
        // shown.
        screen.recreate();
        final ListView notes = (ListView) screen.get().findViewById(android.R.id.list);
        waitUntil("the notes", () -> notes.getAdapter().getCount() == 1);
        assertFalse(shown(screen.get(), R.id.mobihelp_conversation_close_confirmation_group));
        assertTrue(shown(screen.get(), R.id.mobihelp_conversation_reply_group));
    }

    @Test
    public void feedbackTypeDecidesTheContactFields() throws Exception {
        AppSettings settings = new AppSettings(host.context);
        settings.setString("FEEDBACK_TYPE", "EMAIL_ONLY");
        FeedbackActivity emailOnly = open(FeedbackActivity.class);
        assertFalse(shown(emailOnly, R.id.mobihelp_feedback_name));
        type(emailOnly, R.id.mobihelp_feedback_description, "Where are my credits?");
        type(emailOnly, R.id.mobihelp_feedback_email, "ann-at-example");
        shadowOf(emailOnly).clickMenuItem(R.id.mobihelp_menu_item_submit);
        host.drain();
        assertNotNull(((EditText) emailOnly.findViewById(R.id.mobihelp_feedback_email)).getError());
        assertTrue(host.server.getTickets().isEmpty());

        settings.setString("FEEDBACK_TYPE", "ANONYMOUS");
        final FeedbackActivity anonymous = open(FeedbackActivity.class);
        assertFalse(shown(anonymous, R.id.mobihelp_feedback_name) || shown(anonymous, R.id.mobihelp_feedback_email));
        type(anonymous, R.id.mobihelp_feedback_description, "Where are my credits?");
        shadowOf(anonymous).clickMenuItem(R.id.mobihelp_menu_item_submit);
        waitUntil("the ticket", () -> anonymous.isFinishing());
        assertEquals("Where are my credits?", host.server.getTickets().get(0).description);
    }
}
