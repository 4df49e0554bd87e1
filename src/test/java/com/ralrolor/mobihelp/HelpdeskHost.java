package com.ralrolor.mobihelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.c.DbManager;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.DebugDataManager;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.ralrolor.mobihelp.service.message.Request;

import helpdesk.HelpdeskServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android side of a helpdesk test (Robolectric): starts the helpdesk stand-in on 127.0.0.1 at
 * a free port, points the SDK's domain setting at it, trusts its https attachments, sets the
 * device clock to the real time and has a battery status out, and runs MobihelpService for every
 * intent the SDK starts, as Android would.
 */
public class HelpdeskHost {
    public static final String APP_ID = "imnotme-test";
    public static final String APP_SECRET = "s3cret";

    public final Application context = RuntimeEnvironment.getApplication();
    public final HelpdeskServer server = new HelpdeskServer(APP_ID, APP_SECRET);

    /** The SDK's local broadcasts (action, GenericResponse or null), in the order sent. */
    public final List<Intent> broadcasts = new ArrayList<Intent>();

    public HelpdeskHost() throws Exception {
        server.start(0);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(HelpdeskServer.keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        newProcess();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        new AppSettings(context).setString("CONFIG_DOMAIN", server.getUrl());
        MobihelpSettings.INSTANCE.setHost(server.getUrl());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "SolutionsUpdatedAction", "TicketResponseAction",
                "TicketListUpdatedAction", "ArticleVotedAction", "AccountSuspensionResponseAction" }) {
            filter.addAction("com.ralrolor.mobihelp.actions." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The results (GenericResponse) broadcast for an action such as "TicketResponseAction". */
    public List<GenericResponse> results(String action) {
        List<GenericResponse> results = new ArrayList<GenericResponse>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action) && intent.hasExtra("MobihelpServiceResult")) {
                results.add((GenericResponse) RequestHelper.getObject(intent.getStringExtra("MobihelpServiceResult")));
            }
        }
        return results;
    }

    /** A config for this helpdesk, as the app builds one. */
    public MobihelpConfig config() {
        return new MobihelpConfig(server.getUrl(), APP_ID, APP_SECRET);
    }

    /** Starts the SDK as the app does and runs everything that follows. */
    public void start() {
        send(new InitializeRequest(config()));
    }

    public void send(Request request) {
        RequestHelper.sendToService(context, request);
        drain();
    }

    /** Hands every started MobihelpService intent to the service, then idles the main looper. */
    public void drain() {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            ServiceController<MobihelpService> service = Robolectric.buildService(MobihelpService.class, intent).create();
            try {
                Method handle = MobihelpService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a new app process would see: the SDK's in-memory state dropped, stored data kept. */
    public void newProcess() throws Exception {
        setStatic(AppSettings.class, "sharedPrefs", null);
        setStatic(DebugDataManager.class, "inst", null);
        setStatic(DbManager.class, "database", null);
        MobihelpSettings.INSTANCE.setApiKey(null);
        MobihelpService.setInitialized(false);
    }

    public void stop() {
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
