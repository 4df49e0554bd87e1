package com.weltenix.imnotme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralrolor.mobihelp.HelpdeskHost;
import com.weltenix.imnotme.ui.MainActivity;
import com.weltenix.imnotme.ui.NevigationItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

/** The app in Robolectric with the back end replacement on 127.0.0.1 (a free port), Server pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "secret";
    protected Backend backend;
    protected App app;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        app = (App) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AnonText", 0).edit().putString("server_url", backend.getUrl()).commit();
        DialogHelper.hideDialog();
    }

    @After
    public void stopBackend() {
        DialogHelper.hideDialog();
        backend.stop();
    }

    /** An account with these credits, its login kept as LoginActivity keeps it, and Server signed in. */
    protected void signIn(String email, int messages) throws Exception {
        backend.addAccount(email, PASSWORD);
        backend.setCredits(email, messages, 0);
        final Server server = Server.getInstance(app);
        server.login(email, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.isLoggedIn();
            }
        });
    }

    /**
     * The helpdesk replacement on 127.0.0.1 and the app's helpdesk settings pointed at it. The app
     * started the SDK before them: startSdk(host) starts it again as the app does.
     */
    protected HelpdeskHost startHelpdesk() throws Exception {
        HelpdeskHost host = new HelpdeskHost();
        app.getSharedPreferences("AnonText", 0).edit().putString("helpdesk_domain", host.server.getUrl())
                .putString("helpdesk_app_id", HelpdeskHost.APP_ID).putString("helpdesk_app_secret", HelpdeskHost.APP_SECRET).commit();
        return host;
    }

    /** The app's start of the SDK, its service run by the host. */
    protected void startSdk(HelpdeskHost host) {
        shadowOf(app).clearStartedServices();
        app.startHelpdesk();
        host.drain();
    }

    /** The launcher activity, created, started and resumed. */
    protected MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ListView drawerList(MainActivity main) {
        return (ListView) main.findViewById(R.id.drawer_list);
    }

    /** Taps a drawer item, as a user does. */
    protected void clickDrawerItem(MainActivity main, int id) {
        ListView list = drawerList(main);
        for (int i = 0; i < list.getCount(); i++)
            if (((NevigationItem) list.getItemAtPosition(i)).id == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError("no drawer item " + id);
    }

    /** The views of this type in the tree under view. */
    protected static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, 10 s at most. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }
}
