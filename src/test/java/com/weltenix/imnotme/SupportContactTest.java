/*
 * Checks the support and contact screens against a helpdesk server that the test runs itself. Each
 * test gets a new HelpdeskHost from setUp, and the host is stopped after the test. The first test
 * adds a help article, starts the SDK, and checks that the article is already in the SDK's local
 * article store. It then follows MainActivity's support action to the SDK's article list. The
 * second test drives the contact form. A send with no message only shows a dialog. A send with
 * text must arrive at the server as a ticket. host.drain() runs after each step that should reach
 * the helpdesk, before that step is checked.
 */
package com.weltenix.imnotme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.c.ArticleDao;
import com.weltenix.imnotme.contact.ContactActivity;
import com.weltenix.imnotme.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import helpdesk.HelpdeskServer;

/** Support and contact through the helpdesk SDK, against the helpdesk replacement. */
public class SupportContactTest extends AppTestBase {
    private HelpdeskHost host;

    @Before
    public void setUp() throws Exception {
        host = startHelpdesk();
    }

    @After
    public void stopHelpdesk() {
        host.stop();
    }

    @Test
    public void supportOpensTheHelpArticlesTheHelpdeskHolds() throws Exception {
        // The returned number is the article's id. The query below turns it into a string key with
        // "" + article.
        int article = host.server.addSolution("Credits", "Buying", "How to buy credits", "<p>Choose a pack</p>");
        // The article is added before the SDK starts, and the next assertion expects it in the
        // local store as soon as startSdk returns.
        startSdk(host);
        assertTrue(new ArticleDao(app).queryArticle("" + article).moveToFirst());

        signIn("me@x.com", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_SHOW_SUPPORT)).setup().get();
        idle();
        // MainActivity does not show the help itself. It starts the SDK's article list, and that
        // list is then built from the same intent so it receives the same extras.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(SolutionArticleListActivity.class.getName(), help.getComponent().getClassName());
        SolutionArticleListActivity list = Robolectric.buildActivity(SolutionArticleListActivity.class, help).setup().get();
        host.drain();
        // the help screen lists the helpdesk's categories and folders
        waitFor(() -> RunApp.text(list.getWindow().getDecorView()).contains("Buying"));
    }

    @Test
    public void contactFormSendsTicketWithChosenSubjectAndRefusesEmptyMessage() throws Exception {
        startSdk(host);
        signIn("me@x.com", 1);
        // The extra "subject_position" = 2 selects the third entry of contact_subjects. The email
        // field is filled from the signed-in account.
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class,
                new Intent(app, ContactActivity.class).putExtra("subject_position", 2)).setup().get();
        Spinner subject = (Spinner) contact.findViewById(R.id.contact_subject);
        assertEquals(app.getResources().getStringArray(R.array.contact_subjects)[2], subject.getSelectedItem());
        assertEquals("me@x.com", ((EditText) contact.findViewById(R.id.contact_email)).getText().toString());

        contact.findViewById(R.id.contact_send).performClick();
        assertEquals(app.getString(R.string.contact_no_message), DialogHelper.getDialog().getContentText());
        // With the message empty, the send stops at the dialog and nothing reaches the helpdesk.
        assertTrue(host.server.getTickets().isEmpty());

        ((EditText) contact.findViewById(R.id.contact_message)).setText("The app is great");
        contact.findViewById(R.id.contact_send).performClick();
        host.drain();
        // get(0) only succeeds if the ticket arrived during drain().
        HelpdeskServer.Ticket ticket = host.server.getTickets().get(0);
        assertEquals(subject.getSelectedItem(), ticket.subject);
        assertEquals("The app is great", ticket.description);
        assertEquals(app.getString(R.string.contact_sent), DialogHelper.getDialog().getContentText());
    }
}
