package com.weltenix.imnotme;

import android.app.Application;
import android.content.SharedPreferences;

import com.orm.SugarContext;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.InitializeRequest;
import com.weltenix.imnotme.billing.BillingHelper2;

/**
 * Starts what the screens rely on: the Sugar database of the stored messages, Google Play billing
 * and the helpdesk SDK. The helpdesk's domain, app id and secret are settings in SharedPreferences
 * "AnonText" (helpdesk_domain, helpdesk_app_id, helpdesk_app_secret; defaults in strings.xml).
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // counts the app's starts; MainActivity shows the share tooltip from the third on
        SharedPreferences sp = getSharedPreferences("AnonText", MODE_PRIVATE);
        sp.edit().putInt("times_open", sp.getInt("times_open", 0) + 1).apply();
        SugarContext.init(this);
        BillingHelper2.init(this);
        startHelpdesk();
    }

    void startHelpdesk() {
        SharedPreferences sp = getSharedPreferences("AnonText", MODE_PRIVATE);
        MobihelpConfig config = new MobihelpConfig(sp.getString("helpdesk_domain", getString(R.string.helpdesk_domain)),
                sp.getString("helpdesk_app_id", getString(R.string.helpdesk_app_id)),
                sp.getString("helpdesk_app_secret", getString(R.string.helpdesk_app_secret)));
        RequestHelper.sendToService(this, new InitializeRequest(config));
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
