/*
 * Drives MobihelpService end to end through HelpdeskHost, which sends request messages to the
 * service, runs a local HelpdeskServer and collects result broadcasts by action name. The first
 * group of tests covers each job: start-up, solution and ticket fetches, ticket creation, replies,
 * closing, marking read, voting, config and user updates, data clearing, file deletion, offline
 * retry and unread counts. The second group checks the error paths and rules those jobs depend on.
 * State is shared through the host's context, because AppSettings, TicketDao, ArticleDao,
 * RetryMessageStore and VoteStatusChecker all read what the service wrote there, and most tests
 * call host.start before anything else.
 */
package com.ralrolor.mobihelp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;
import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.ArticleDao;
import com.ralrolor.mobihelp.c.RetryMessageStore;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.VoteStatusChecker;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.ClearDataRequest;
import com.ralrolor.mobihelp.service.message.CloseTicketRequest;
import com.ralrolor.mobihelp.service.message.ConfigUpdateRequest;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.message.FileDeletionRequest;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.message.NotesRequest;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;
import com.ralrolor.mobihelp.service.message.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.message.VotingRequest;

import helpdesk.HelpdeskServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The ten jobs of the SDK's service half against the helpdesk stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MobihelpServiceTest {
    /**
     * Created for each test and stopped in tearDown, so every test gets its own server.
     */
    HelpdeskHost host;
    /**
     * Built on the host's context, so it reads the same settings the service writes.
     */
    AppSettings settings;

    @Before
    public void setUp() throws Exception {
        host = new HelpdeskHost();
        settings = new AppSettings(host.context);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static File image(String name) throws Exception {
        // The file has the given suffix. Its few fixed bytes are only compared byte for byte after
        // an upload or download.
        File file = File.createTempFile("shot", name);
        Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        return file;
    }

    /** Sends a new ticket as the contact form does; returns the TicketResponseAction result. */
    GenericResponse sendTicket(String email, File attachment) {
        TicketCreateRequest request = new TicketCreateRequest();
        request.setDescription("Credits missing");
        request.setSubject("Help");
        request.setUsername("Ann");
        request.setEmail(email);
        request.setAttachmentFilePath(attachment == null ? null : attachment.getPath());
        host.send(request);
        // Results pile up across sends, so the last one is the answer to this ticket.
        List<GenericResponse> results = host.results("TicketResponseAction");
        return results.get(results.size() - 1);
    }

    int createTicket(File attachment) throws Exception {
        // The id the helpdesk assigned, taken from the result JSON, is later used to look the
        // ticket up on the server and in TicketDao.
        return sendTicket("ann@example.com", attachment).getJsonObject().getInt("ticket_id");
    }

    /** The app adds a breadcrumb and the custom data plan=premium. */
    void addDebugData(String breadcrumb) {
        AddBreadcrumbRequest crumb = new AddBreadcrumbRequest();
        crumb.setValue(breadcrumb);
        host.send(crumb);
        AddCustomDataRequest custom = new AddCustomDataRequest();
        custom.setKey("plan");
        custom.setValue("premium");
        host.send(custom);
    }

    /** A ticket fetch past its time to live. */
    FetchTicketsRequest fetchTickets() {
        // Each call clears the time, so repeated fetches within one test each reach the server.
        settings.remove("TICKET_LAST_UPDATED_TIME");
        return new FetchTicketsRequest();
    }

    @Test
    public void startRegistersFetchesSolutionsReplaysRetriesAndFetchesTickets() throws Exception {
        // The article is on the server before start, so the queued vote has a target once it is
        // replayed.
        int article = host.server.addSolution("Credits", "Buying", "How to buy", "<p>Buy</p>");
        VotingRequest vote = new VotingRequest();
        vote.setArticleId("" + article);
        vote.setVote(true);
        // The vote is stored as a retry message before start, and the vote count below shows that
        // start sent it.
        new RetryMessageStore(host.context).addMessage(RequestHelper.toJsonString(vote), "VotingRequest");

        // A single start is expected to register the device, fetch solutions, replay stored
        // retries and fetch tickets.
        host.start();

        assertEquals(HelpdeskHost.APP_ID, settings.getAppId());
        assertEquals(host.server.getUrl(), settings.getDomain());
        // The stored API key must be the one the server issued to its first registered device.
        assertEquals(host.server.getDevices().get(0).apiKey, settings.getApiKey());
        assertTrue(MobihelpService.isInitialized());
        assertTrue(new ArticleDao(host.context).queryArticle("" + article).moveToFirst());
        assertEquals(1, host.server.getVotes(article, true));
        assertNotNull(settings.getTime("TICKET_LAST_UPDATED_TIME"));
    }

    @Test
    public void fetchSolutionsStoresThemAndNoUpdateKeepsThem() throws Exception {
        // Only the first solution gets the shared tag, so the tag lookup must return just its id.
        int first = host.server.addSolution("Credits", "Buying", "How to buy", "<p>Buy</p>", "Credits", "paypal");
        int second = host.server.addSolution("Account", "Login", "Reset password", "<p>Reset</p>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        host.start();

        ArticleDao articles = new ArticleDao(host.context);
        Cursor folders = articles.queryFolderList();
        assertEquals(2, folders.getCount());
        assertEquals(Arrays.asList("" + first), articles.findArticleIdsByTags(Arrays.asList("paypal")));
        assertTrue(articles.queryArticle("" + second).moveToFirst());
        // A status of 0 is what the first SolutionsUpdatedAction is expected to carry.
        assertEquals(0, host.results("SolutionsUpdatedAction").get(0).getStatus());

        // Column 1 holds the stored folder id, and it is reused so the local edit keeps the
        // article in its folder.
        Cursor stored = articles.queryArticle("" + second);
        stored.moveToFirst();
        // A local change to the second article, whose title "Kept" is read back from column 2
        // below.
        articles.saveArticles(Arrays.asList(new Article().setId("" + second).setFolderId(stored.getString(1))
                .setTitle("Kept").setDescription("<p>Kept</p>").setPosition(1)));
        // After six more minutes a forced fetch runs. The checks expect a second
        // SolutionsUpdatedAction, still two articles, and the local title unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        FetchSolutionsRequest again = new FetchSolutionsRequest();
        again.setForceLoad(true);
        host.send(again);
        assertEquals(2, host.results("SolutionsUpdatedAction").size());
        assertEquals(2, articles.queryAllArticles().getCount());
        Cursor kept = articles.queryArticle("" + second);
        kept.moveToFirst();
        assertEquals("Kept", kept.getString(2));
    }

    @Test
    public void createTicketSendsImageAndDebugDataAndStoresTicket() throws Exception {
        host.start();
        // Breadcrumb and custom data are recorded before the ticket, so they go with it as debug
        // data.
        addDebugData("Opened buy screen");
        File shot = image(".png");

        int id = createTicket(shot);

        HelpdeskServer.Ticket held = host.server.getTicket(id);
        assertEquals("Credits missing", held.description);
        // The uploaded attachment must match the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), host.server.getAttachment(held.attachments.get(0)));
        assertTrue(held.debugData.contains("\"plan\":\"premium\""));
        assertTrue(held.debugData.contains("Opened buy screen"));
        // The local ticket keeps the path of the file that was attached.
        assertEquals(shot.getPath(), new TicketDao(host.context).getTicket("" + id).getAttachmentFilePath());
        JSONObject result = host.results("TicketResponseAction").get(0).getJsonObject();
        assertEquals("Credits missing", result.getString("ticket_desc"));
        // The time in the result must equal the creation time the server recorded.
        assertEquals(held.createdAt, result.getString("tickt_time"));
        assertTrue(settings.hasTickets());
        // No cache file with DebugData in its name is left after the send.
        assertFalse(Arrays.toString(host.context.getCacheDir().list()).contains("DebugData"));

        // A new process on the same stored state must still attach the earlier debug data to the
        // next ticket.
        host.newProcess();
        host.start();
        assertTrue(host.server.getTicket(createTicket(null)).debugData.contains("Opened buy screen"));
    }

    @Test
    public void fetchTicketsStoresSupportReplyWithImageAndCountsUnread() throws Exception {
        host.start();
        int id = createTicket(null);
        File shot = image(".png");
        host.server.reply(id, "See the screenshot", shot);

        host.send(fetchTickets());
        TicketDao tickets = new TicketDao(host.context);
        List<Note> notes = TicketDao.readNotes(tickets.queryNotesForTicket("" + id));
        assertEquals("See the screenshot", notes.get(0).getBody());
        assertTrue(notes.get(0).isIncoming());
        // The image is downloaded to a local file whose bytes match the one the server holds.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(new File(notes.get(0).getAttachmentFilePath()).toPath()));
        assertEquals(1, settings.getUnreadCount());

        // Resolving changes only the status: status becomes 4 and the unread count stays at 1.
        host.server.resolve(id);
        host.send(fetchTickets());
        assertEquals("4", tickets.getTicket("" + id).getStatus());
        assertEquals(1, settings.getUnreadCount());
        // At least one list update per fetch is expected.
        assertTrue(host.results("TicketListUpdatedAction").size() >= 2);
    }

    @Test
    public void fetchingAnUnchangedTicketAgainReportsNoChange() throws Exception {
        host.start();
        createTicket(null);
        host.send(fetchTickets());
        // Notifications are counted up to here, so only those from the second fetch are checked.
        int before = shadowOf(host.context.getContentResolver()).getNotifiedUris().size();
        host.send(fetchTickets());
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(host.context.getContentResolver()).getNotifiedUris();
        for (ShadowContentResolver.NotifiedUri uri : notified.subList(before, notified.size())) {
            // The second fetch finds nothing new, so it must not notify the ticket list uri.
            assertNotEquals(TicketDao.ticketsUri, uri.uri);
        }
    }

    @Test
    public void replyReachesHelpdeskAndPendingNoteBecomesSent() throws Exception {
        host.start();
        int id = createTicket(null);
        Note pending = new Note();
        pending.setTicketId("" + id);
        pending.setBody("Here is my receipt");
        pending.setCreatedAt("2026-01-01T10:00:00Z");
        pending.setPending(true);
        pending.setSource("10");
        // The local row id of the pending note links the reply request to that note.
        long localId = new TicketDao(host.context).saveNote(pending);
        File receipt = image(".jpg");
        NotesRequest reply = new NotesRequest();
        reply.setTicketId("" + id);
        reply.setText("Here is my receipt");
        reply.setAttachmentFilePath(receipt.getPath());
        reply.setLocalNoteId("" + localId);

        host.send(reply);

        HelpdeskServer.Note held = host.server.getTicket(id).notes.get(0);
        assertEquals("Here is my receipt", held.body);
        assertArrayEquals(Files.readAllBytes(receipt.toPath()), host.server.getAttachment(held.attachmentUrl));
        Note sent = (Note) TicketDao.readNotes(new TicketDao(host.context).queryNotesForTicket("" + id)).get(0);
        // After the send, the local note is no longer pending and holds the id the server gave it.
        assertFalse(sent.isPending());
        assertEquals("" + held.id, sent.getNoteId());
    }

    @Test
    public void closeMarkReadAndVote() throws Exception {
        int article = host.server.addSolution("Credits", "Buying", "How to buy", "<p>Buy</p>");
        host.start();
        int id = createTicket(null);
        // A reply followed by a resolve leaves exactly one unread before marking read.
        host.server.reply(id, "Fixed", null);
        host.send(fetchTickets());
        host.server.resolve(id);
        host.send(fetchTickets());
        assertEquals(1, settings.getUnreadCount());

        MarkAsReadRequest read = new MarkAsReadRequest();
        read.setTicketId("" + id);
        // Marking the ticket read brings the unread count to 0.
        host.send(read);
        assertEquals(0, settings.getUnreadCount());

        CloseTicketRequest close = new CloseTicketRequest();
        close.setTicketId("" + id);
        host.send(close);
        // Closing sets status 5 both on the server and on the local copy.
        assertEquals("5", host.server.getTicket(id).status);
        assertEquals("5", new TicketDao(host.context).getTicket("" + id).getStatus());

        VotingRequest vote = new VotingRequest();
        vote.setArticleId("" + article);
        vote.setVote(false);
        host.send(vote);
        assertEquals(1, host.server.getVotes(article, false));
        // The vote is remembered locally, so the article counts as voted.
        assertTrue(new VoteStatusChecker(host.context).isArticleVoted("" + article));
        assertEquals(0, host.results("ArticleVotedAction").get(0).getStatus());
    }

    @Test
    public void configUserInfoClearDataAndFileDeletion() throws Exception {
        host.start();
        // The same preset leads to different results: the first update replaces the flag with
        // false, while the second leaves the preset true.
        settings.setBoolean("CONFIG_CUSTOMER_TYPE_FREE", true);
        host.send(new ConfigUpdateRequest());
        assertFalse(settings.isCustomerTypeFree());
        settings.setBoolean("CONFIG_CUSTOMER_TYPE_FREE", true);
        host.send(new ConfigUpdateRequest());
        assertTrue(settings.isCustomerTypeFree());

        UpdateUserInfoRequest user = new UpdateUserInfoRequest();
        // The name is sent with surrounding spaces and is expected to be stored trimmed.
        user.setName(" Ann ");
        user.setEmail("ann@example.com");
        host.send(user);
        assertEquals("Ann", settings.getUserName());
        assertEquals("ann@example.com", settings.getUserEmail());

        addDebugData("Opened help");
        ClearDataRequest clear = new ClearDataRequest();
        // Code 201 clears breadcrumbs and 202 clears custom data. Code 200 clears the API key,
        // user name and tickets, but keeps the app id.
        clear.setDataToClear(201);
        host.send(clear);
        assertEquals(0, settings.getBreadcrumbs().length());
        clear.setDataToClear(202);
        host.send(clear);
        assertEquals(0, settings.getCustomDataV2().length());
        // A ticket exists before the full clear, so an empty id list shows the clear removed it.
        createTicket(null);
        clear.setDataToClear(200);
        host.send(clear);
        assertEquals("", settings.getApiKey());
        assertEquals("", settings.getUserName());
        assertEquals(0, new TicketDao(host.context).getTicketIds().size());
        assertEquals(HelpdeskHost.APP_ID, settings.getAppId());

        File file = image(".jpg");
        FileDeletionRequest delete = new FileDeletionRequest();
        delete.setFinalAttachmentFilePath(file.getPath());
        host.send(delete);
        assertFalse(file.exists());
    }

    @Test
    public void offlineRequestIsStoredAndSentWhenNetworkReturns() throws Exception {
        host.start();
        int id = createTicket(null);
        ConnectivityManager network = host.context.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the reply is stored for retry and never reaches the server.
        shadowOf(network).setActiveNetworkInfo(null);
        NotesRequest reply = new NotesRequest();
        reply.setTicketId("" + id);
        reply.setText("Still missing");
        host.send(reply);
        assertEquals(1, new RetryMessageStore(host.context).getAll().getCount());
        assertEquals(0, host.server.getTicket(id).notes.size());

        shadowOf(network).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting the change is expected to send the stored reply.
        // Idling the looper delivers the broadcast before the host drains.
        host.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        host.drain();
        assertEquals("Still missing", host.server.getTicket(id).notes.get(0).body);
        // A message that was sent leaves the retry store.
        assertEquals(0, new RetryMessageStore(host.context).getAll().getCount());
    }

    @Test
    public void fetchUnreadCountReportsEveryStatus() throws Exception {
        // Holds the last status and count the callback received, to be compared as one array.
        final Object[] last = new Object[2];
        UnreadUpdatesCallback callback = new UnreadUpdatesCallback() {
            @Override
            public void onResult(MobihelpCallbackStatus status, int unreadCount) {
                last[0] = status;
                last[1] = unreadCount;
            }
        };
        host.start();
        // With no ticket yet, the callback reports no tickets created and a count of 0.
        MobihelpService.fetchUnreadCount(host.context, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { MobihelpCallbackStatus.STATUS_NO_TICKETS_CREATED, 0 }, last);

        int id = createTicket(null);
        host.server.reply(id, "Fixed", null);
        // Two replies, one with an image, make an unread count of 2.
        host.server.reply(id, "See the screenshot", image(".png"));
        settings.remove("TICKET_LAST_UPDATED_TIME");
        MobihelpService.fetchUnreadCount(host.context, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { MobihelpCallbackStatus.STATUS_SUCCESS, 2 }, last);

        // Once the server suspends the app, a fresh fetch reports invalid app and 0.
        host.server.suspend();
        settings.remove("TICKET_LAST_UPDATED_TIME");
        MobihelpService.fetchUnreadCount(host.context, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { MobihelpCallbackStatus.STATUS_INVALID_APP, 0 }, last);

        ConnectivityManager network = host.context.getSystemService(ConnectivityManager.class);
        // With no network, the status says so and the count from before, 2, is still reported.
        shadowOf(network).setActiveNetworkInfo(null);
        MobihelpService.fetchUnreadCount(host.context, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION, 2 }, last);

        // A suspension already saved in settings gives invalid app and 0, even with no network.
        settings.setAccountSuspended(true);
        MobihelpService.fetchUnreadCount(host.context, settings, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { MobihelpCallbackStatus.STATUS_INVALID_APP, 0 }, last);
    }

    @Test
    public void suspendedAppIsRecordedAndAnnounced() throws Exception {
        host.start();
        host.server.suspend();
        FetchSolutionsRequest fetch = new FetchSolutionsRequest();
        // Removing the last solution update time lets this fetch reach the server, as with tickets
        // above.
        settings.remove("SOLUTION_LAST_UPDATED_TIME_V2");
        host.send(fetch);
        assertTrue(settings.isAccountSuspended());
        assertEquals(1, host.results("AccountSuspensionResponseAction").size());
        // The suspension announcement reports failure.
        assertFalse(host.results("AccountSuspensionResponseAction").get(0).isSuccess());
    }

    // ---- the rules and error paths the jobs rest on ----

    @Test
    public void failedTicketsAreReportedAndNotStored() throws Exception {
        host.start();
        // With no API key, a ticket with an invalid email is refused with extended status 20, and
        // no key is stored.
        settings.remove("CONFIG_API_KEY");
        GenericResponse refused = sendTicket("not-an-address", null);
        assertFalse(refused.isSuccess());
        assertEquals(20, refused.getJsonObject().getInt("extended_status"));
        assertEquals("", settings.getApiKey());
        // Even when the next registration is answered with 40, the result still carries 20.
        host.server.answerNextRegistration(40);
        assertEquals(20, sendTicket("not-an-address", null).getJsonObject().getInt("extended_status"));

        settings.setString("CONFIG_API_KEY", "unknown-key");
        // An API key the server does not know gives extended status -1.
        assertEquals(-1, sendTicket("ann@example.com", null).getJsonObject().getInt("extended_status"));

        // An unreachable domain makes the send fail.
        settings.setString("CONFIG_DOMAIN", "http://127.0.0.1:1");
        assertFalse(sendTicket("ann@example.com", null).isSuccess());
        // None of the failed attempts left a ticket on the server, in the DAO or in the settings
        // flag.
        assertTrue(host.server.getTickets().isEmpty());
        assertTrue(new TicketDao(host.context).getTicketIds().isEmpty());
        assertFalse(settings.hasTickets());
    }

    @Test
    public void deletedAndWronglyCredentialedAppsAreAnnounced() throws Exception {
        // Initializing with a wrong secret stores no API key, does not mark the account disabled,
        // and is announced at least once.
        host.send(new InitializeRequest(new MobihelpConfig(host.server.getUrl(), HelpdeskHost.APP_ID, "wrong")));
        assertEquals("", settings.getApiKey());
        assertFalse(settings.isAccountDisabled());
        int announced = host.results("AccountSuspensionResponseAction").size();
        assertTrue(announced > 0);

        host.start();
        // A deleted app is marked deleted, not suspended, and adds exactly one more announcement.
        host.server.deleteApp();
        settings.remove("SOLUTION_LAST_UPDATED_TIME_V2");
        host.send(new FetchSolutionsRequest());
        assertTrue(settings.isAppStatusDeleted());
        assertFalse(settings.isAccountSuspended());
        assertEquals(announced + 1, host.results("AccountSuspensionResponseAction").size());
    }

    @Test
    public void voteOnUnknownArticleFailsAndIsNotRemembered() {
        host.start();
        VotingRequest vote = new VotingRequest();
        // The server has no solution with this article id.
        vote.setArticleId("999");
        vote.setVote(true);
        host.send(vote);
        assertFalse(host.results("ArticleVotedAction").get(0).isSuccess());
        // A failed vote is not recorded as voted.
        assertFalse(new VoteStatusChecker(host.context).isArticleVoted("999"));
    }

    @Test
    public void clearDataWorksInAProcessThatHasNotLoadedTheLists() throws Exception {
        addDebugData("Opened help");
        // The new process has not loaded the breadcrumb or custom data lists, yet clearing must
        // still empty the stored copies.
        host.newProcess();

        ClearDataRequest clear = new ClearDataRequest();
        clear.setDataToClear(201);
        host.send(clear);
        clear.setDataToClear(202);
        host.send(clear);
        assertEquals(0, settings.getBreadcrumbs().length());
        assertEquals(0, settings.getCustomDataV2().length());
    }

    @Test
    public void autoReplyIsStoredWithItsTime() throws Exception {
        MobihelpConfig config = host.config();
        config.setAutoReplyEnabled(true);
        // Initialize is sent with auto reply enabled, in place of host.start.
        host.send(new InitializeRequest(config));
        int id = createTicket(null);

        TicketDao tickets = new TicketDao(host.context);
        List<?> notes = TicketDao.readNotes(tickets.queryNotesForTicket("" + id));
        // Polls every 100 ms for up to 300 tries, about 30 seconds, because the auto reply may not
        // be stored yet when the ticket call returns.
        for (int i = 0; i < 300 && notes.isEmpty(); i++) {
            Thread.sleep(100);
            notes = TicketDao.readNotes(tickets.queryNotesForTicket("" + id));
        }
        Note reply = (Note) notes.get(0);
        // The body is the app's auto reply string resource, with a time set and marked incoming.
        assertEquals(host.context.getString(R.string.mobihelp_autoreply_message), reply.getBody());
        assertNotNull(reply.getCreatedAt());
        assertTrue(reply.isIncoming());
    }

    @Test
    public void startingAgainKeepsStateUnlessTheHelpdeskChanges() throws Exception {
        host.start();
        // A second start against the same server keeps the one stored ticket.
        sendTicket("ann@example.com", null);
        host.start();
        assertEquals(1, new TicketDao(host.context).getTicketIds().size());

        // Initializing against a different server URL wipes local tickets and the tickets flag,
        // and stores the key the new server issued.
        HelpdeskServer other = new HelpdeskServer(HelpdeskHost.APP_ID, HelpdeskHost.APP_SECRET);
        other.start(0);
        try {
            host.send(new InitializeRequest(new MobihelpConfig(other.getUrl(), HelpdeskHost.APP_ID, HelpdeskHost.APP_SECRET)));
            assertTrue(new TicketDao(host.context).getTicketIds().isEmpty());
            assertFalse(settings.hasTickets());
            assertEquals(other.getDevices().get(0).apiKey, settings.getApiKey());
        } finally {
            // Runs even when a check fails, so the second server is always stopped.
            other.stop();
        }
    }
}
