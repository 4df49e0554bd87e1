package com.ralrolor.mobihelp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.VoteStatusChecker;
import com.ralrolor.mobihelp.service.message.AddBreadcrumbRequest;
import com.ralrolor.mobihelp.service.message.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.message.ClearDataRequest;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;
import com.ralrolor.mobihelp.service.message.VotingRequest;

import helpdesk.HelpdeskServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskRulesTest {
    HelpdeskHost host;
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

    GenericResponse createTicket(String email) {
        TicketCreateRequest request = new TicketCreateRequest();
        request.setDescription("Credits missing");
        request.setEmail(email);
        host.send(request);
        List<GenericResponse> results = host.results("TicketResponseAction");
        return results.get(results.size() - 1);
    }

    @Test
    public void failedTicketsAreReportedAndNotStored() throws Exception {
        host.start();
        settings.remove("CONFIG_API_KEY");
        GenericResponse refused = createTicket("not-an-address");
        assertFalse(refused.isSuccess());
        assertEquals(20, refused.getJsonObject().getInt("extended_status"));
        assertEquals("", settings.getApiKey());

        settings.setString("CONFIG_API_KEY", "unknown-key");
        assertEquals(-1, createTicket("ann@example.com").getJsonObject().getInt("extended_status"));

        settings.setString("CONFIG_DOMAIN", "http://127.0.0.1:1");
        assertFalse(createTicket("ann@example.com").isSuccess());
        assertTrue(host.server.getTickets().isEmpty());
        assertTrue(new TicketDao(host.context).getTicketIds().isEmpty());
        assertFalse(settings.hasTickets());
    }

    @Test
    public void deletedAndWronglyCredentialedAppsAreAnnounced() throws Exception {
        host.send(new InitializeRequest(new MobihelpConfig(host.server.getUrl(), HelpdeskHost.APP_ID, "wrong")));
        assertEquals("", settings.getApiKey());
        assertFalse(settings.isAccountDisabled());
        int announced = host.results("AccountSuspensionResponseAction").size();
        assertTrue(announced > 0);

        host.start();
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
        vote.setArticleId("999");
        vote.setVote(true);
        host.send(vote);
        assertFalse(host.results("ArticleVotedAction").get(0).isSuccess());
        assertFalse(new VoteStatusChecker(host.context).isArticleVoted("999"));
    }

    @Test
    public void clearDataWorksInAProcessThatHasNotLoadedTheLists() throws Exception {
        AddBreadcrumbRequest crumb = new AddBreadcrumbRequest();
        crumb.setValue("Opened help");
        host.send(crumb);
        AddCustomDataRequest custom = new AddCustomDataRequest();
        custom.setKey("plan");
        custom.setValue("premium");
        host.send(custom);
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
        host.send(new InitializeRequest(config));
        int id = createTicket("ann@example.com").getJsonObject().getInt("ticket_id");

        TicketDao tickets = new TicketDao(host.context);
        List<?> notes = TicketDao.readNotes(tickets.queryNotesForTicket("" + id));
        for (int i = 0; i < 100 && notes.isEmpty(); i++) {
            Thread.sleep(100);
            notes = TicketDao.readNotes(tickets.queryNotesForTicket("" + id));
        }
        Note reply = (Note) notes.get(0);
        assertEquals(host.context.getString(R.string.mobihelp_autoreply_message), reply.getBody());
        assertNotNull(reply.getCreatedAt());
        assertTrue(reply.isIncoming());
    }

    @Test
    public void startingAgainKeepsStateUnlessTheHelpdeskChanges() throws Exception {
        host.start();
        createTicket("ann@example.com");
        host.start();
        assertEquals(1, new TicketDao(host.context).getTicketIds().size());

        HelpdeskServer other = new HelpdeskServer(HelpdeskHost.APP_ID, HelpdeskHost.APP_SECRET);
        other.start(0);
        try {
            host.send(new InitializeRequest(new MobihelpConfig(other.getUrl(), HelpdeskHost.APP_ID, HelpdeskHost.APP_SECRET)));
            assertTrue(new TicketDao(host.context).getTicketIds().isEmpty());
            assertFalse(settings.hasTickets());
            assertEquals(other.getDevices().get(0).apiKey, settings.getApiKey());
        } finally {
            other.stop();
        }
    }
}
