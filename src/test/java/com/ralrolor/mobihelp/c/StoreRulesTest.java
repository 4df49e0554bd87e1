/*
 * Checks two stores directly, without a helpdesk fetch: TicketDao's notes for a ticket, and
 * ArticleDao's tags and articles. Each test builds its own HelpdeskHost, makes the DAOs on its
 * context, and stops the host afterwards. The note test inserts a ticket first, then batches of
 * replies built by supportNote, and checks both the count insertNotes returns and what
 * queryNotesForTicket reads back. The article test saves tags of two types under one name, then
 * checks a rejected article save by reading the store from another thread.
 */
package com.ralrolor.mobihelp.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.b.Tag;
import com.ralrolor.mobihelp.b.TagType;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stores that the solution and ticket fetches fill, on input the helpdesk stand-in does not send. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    /**
     * Made fresh for each test, and its context backs every DAO the tests create.
     */
    HelpdeskHost host;

    @Before
    public void setUp() throws Exception {
        host = new HelpdeskHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A support reply as the helpdesk sends it, with its attachments when a url is given. */
    static JSONObject supportNote(int id, String attachmentUrl) throws Exception {
        // Every field is fixed except id and body, so the body "Reply 1" identifies note 1 when it
        // is read back.
        JSONObject note = new JSONObject().put("id", id).put("private", false).put("incoming", true)
                .put("created_at", "2026-01-01T10:00:00Z").put("body", "Reply " + id).put("source", 2);
        if (attachmentUrl != null) {
            note.put("attachments", new JSONArray().put(new JSONObject().put("attachment_url", attachmentUrl)));
        }
        // The note sits under a note key, so each element passed to insertNotes is an object
        // holding one note.
        return new JSONObject().put("note", note);
    }

    @Test
    public void fetchedNotes() throws Exception {
        TicketDao tickets = new TicketDao(host.context);
        tickets.insertTicket(new JSONObject().put("display_id", 7).put("status", 2).put("subject", "Help")
                .put("description", "Credits missing").put("created_at", "2026-01-01T09:00:00Z")
                .put("updated_at", "2026-01-01T09:00:00Z").put("requester_id", 1));
        // Note 1 goes to the ticket with display id 7 inserted above, and one inserted note is
        // expected.
        assertEquals(1, tickets.insertNotes(new JSONArray().put(supportNote(1, "https://127.0.0.1")), "7"));
        assertEquals("Reply 1", ((Note) TicketDao.readNotes(tickets.queryNotesForTicket("7")).get(0)).getBody());

        // A second batch, note 2 with an attachment and note 3 without one, is expected to insert
        // nothing, so the ticket still holds only note 1.
        assertEquals(0, tickets.insertNotes(new JSONArray().put(supportNote(2, "https://127.0.0.1")).put(supportNote(3, null)), "7"));
        assertEquals(1, TicketDao.readNotes(tickets.queryNotesForTicket("7")).size());
    }

    @Test
    public void articleStore() throws Exception {
        final ArticleDao articles = new ArticleDao(host.context);
        // One tag name is given to article 5 and to folder 6, and the lookup must return only the
        // article id.
        articles.saveTags(Arrays.asList(new Tag("paypal", "5", TagType.ARTICLE), new Tag("paypal", "6", TagType.FOLDER)));
        assertEquals(Arrays.asList("5"), articles.findArticleIdsByTags(Arrays.asList("paypal")));

        assertThrows(IllegalArgumentException.class, () -> articles.saveArticles(
                Arrays.asList(new Article().setId("5").setFolderId("6").setDescription("<p>No title</p>"))));
        // The service's thread failed the save; a loader's thread reads the store.
        FutureTask<Integer> read = new FutureTask<Integer>(() -> articles.queryAllArticles().getCount());
        // get waits at most five seconds, so a read that cannot finish fails the test with a
        // TimeoutException instead of hanging. The daemon flag keeps such a thread from holding
        // the JVM open.
        Thread loader = new Thread(read);
        loader.setDaemon(true);
        loader.start();
        // Zero rows means the rejected article was not stored.
        assertEquals(0, (int) read.get(5, TimeUnit.SECONDS));
    }
}
