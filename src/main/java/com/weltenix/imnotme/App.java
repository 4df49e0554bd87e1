package com.weltenix.imnotme;

import android.app.Application;

import com.orm.SugarContext;
import com.weltenix.imnotme.billing.BillingHelper2;

/**
 * Starts what the screens rely on: the Sugar database of the stored messages and Google Play
 * billing.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        BillingHelper2.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
