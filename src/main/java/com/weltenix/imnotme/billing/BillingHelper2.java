/*
 * Wraps the Play Billing client as a process-wide singleton that loads four in-app products,
 * launches purchases and settles each purchase in three steps. Construction connects to Play,
 * fetches product details into mProducts, then queries owned purchases. Every purchase found this
 * way, or reported through onPurchasesUpdated, is registered with Server, then consumed in Play,
 * then consumed on Server. The outcome of each step is posted as a BillingEvent to the registered
 * callbacks on the main thread. mProducts also serves as the ready flag: once it holds any
 * product, connecting is skipped, and a purchase can only be launched for a SKU already present in
 * it.
 */
package com.weltenix.imnotme.billing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.weltenix.imnotme.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
This class is the API to all functions using the Google Play IAB

 */
public class BillingHelper2 implements PurchasesUpdatedListener {
    /**
     * Connection state: LOADING until setup finishes, AVAILABLE after a successful setup, and
     * ERROR after a failed setup, a disconnect or a failed product lookup.
     */
    public enum STATE {
        LOADING,
        AVAILABLE,
        ERROR
    }

    /**
     * Product IDs requested from the store by getProductDetails(Runnable, boolean) and used as the
     * keys of mProducts.
     */
    public static final String SKU_ONE_MESSAGE = "one_message";
    public static final String SKU_FEW_MESSAGES = "few_messages";
    public static final String SKU_MANY_MESSAGES = "many_messages";
    public static final String SKU_PREMIUM = "premium";

    public interface BillingEventCallback {
        public void onBillingEvent(BillingEvent event);
    }

    /**
     * Set by init; getInstance returns null before the first init call.
     */
    private static BillingHelper2 instance;
    private final BillingClient mBillingClient;
    private final Context mContext;
    private STATE mState = STATE.LOADING;
    private final Handler mUIHandler;
    /**
     * Keyed by SKU, filled by the product lookup and read by purchase and
     * getProductDetails(String); while it is non-empty, connectToGooglePlay skips connecting.
     */
    private Map<String, ProductDetails> mProducts;
    /**
     * A set, so registering the same callback twice still delivers each event to it once, in no
     * fixed order among callbacks.
     */
    private final HashSet<BillingEventCallback> mCallbacks;
    private final Server mServer;
    /**
     * Keeps recheckPurchase to one purchase query in flight; it is cleared inside the query
     * callback.
     */
    private boolean mCheckingPurchase = false;

    /**
     * Snapshot of a store product's display strings, keeping the SkuDetails needed to launch its
     * billing flow.
     */
    public class ProductDetails {
        public String price;
        public String title;
        public String description;
        public SkuDetails skuDetails;

        public ProductDetails(SkuDetails skuDetails) {
            price = skuDetails.getPrice();
            title = skuDetails.getTitle();
            description = skuDetails.getDescription();
            this.skuDetails = skuDetails;
        }
    }

    public BillingHelper2(Context context) {
        mContext = context;
        mUIHandler = new Handler(Looper.getMainLooper());
        mProducts = new HashMap<>();
        mCallbacks = new HashSet<>();
        mServer = Server.getInstance(context);

        // enablePendingPurchases lets the client handle purchases that complete later, and this
        // object is the listener for purchase updates.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connect and load products, then recheck purchases, so unconsumed purchases left from
        // earlier sessions are registered and consumed at startup.
        connectToGooglePlay(new Runnable() {
            @Override
            public void run() {
                recheckPurchase();
            }
        }, false);
    }

    /**
     * Reruns the startup path; if products are already loaded, it skips connecting and rechecks
     * purchases at once.
     */
    public void queryUnconsumedProducts() {
        connectToGooglePlay(new Runnable() {
            @Override
            public void run() {
                recheckPurchase();
            }
        }, false);
    }

    public void addBillingEventCallback(BillingEventCallback eventCallback) {
        mCallbacks.add(eventCallback);
    }

    public void removeBillingEventCallback(BillingEventCallback eventCallback) {
        mCallbacks.remove(eventCallback);
    }

    public ProductDetails getProductDetails(String sku) {
        return mProducts.get(sku);
    }

    public void purchase(Activity activity, String skuName, String accountUserId) {
        ProductDetails details = mProducts.get(skuName);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details.skuDetails)
                .setObfuscatedAccountId(accountUserId)
                .build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
        int responseCode = billingResult.getResponseCode();
        // Only cancellation and an already-owned item are handled here; a flow that goes ahead
        // reports its result later through onPurchasesUpdated.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            raiseEvent(BillingEvent.Action.CANCELED);
        }else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // An owned in-app item has not been consumed yet, so rechecking purchases sends it
            // through the register-and-consume chain again.
            queryUnconsumedProducts();
        }
    }

    /**
     * Each call builds a new helper, client and connection, replacing the previous instance.
     */
    public static void init(Context context) {
        instance = new BillingHelper2(context);
    }

    public static BillingHelper2 getInstance() {
        return instance;
    }

    /**
     * Queries owned in-app purchases and settles each one; a call made while a query is still
     * pending returns at once.
     */
    public synchronized void recheckPurchase() {
        if (mCheckingPurchase) {
            return;
        }
        mCheckingPurchase = true;
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                handlePurchasesUpdated(billingResult, purchases, false);
                // Cleared only after the results are handled, so rechecks requested in the
                // meantime are dropped rather than queued.
                mCheckingPurchase = false;
            }
        });
    }

    /**
     * notify is true for purchase updates and false for rechecks, so rechecks settle purchases but
     * raise no CANCELED or ERROR events.
     */
    private void handlePurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases, boolean notify) {
        Log.i("ramdev", "handlePurchasesUpdated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
            // Each purchase starts its own independent settlement chain.
            for (Purchase purchase : purchases) {
                handlePurchaseAndConsume(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (notify) {
                raiseEvent(new BillingEvent(BillingEvent.Action.CANCELED));
            }
        } else {
            // For example, ITEM_ALREADY_OWNED with notify true both triggers a recheck and raises
            // ERROR; its code is that response code, and its error reads "onPurchasesUpdated
            // error", the code and the debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                //handle consume queue
                queryUnconsumedProducts();
            }
            if (notify) {
                BillingEvent event = new BillingEvent(BillingEvent.Action.ERROR);
                event.error = "onPurchasesUpdated error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage();
                event.displayError = billingResult.getDebugMessage();
                event.code = billingResult.getResponseCode();
                raiseEvent(event);
            }
        }
    }

    /**
     * Raises PURCHASED at once, then chains three asynchronous steps, each started only when the
     * previous one succeeds: register on Server, consume the token in Play, consume on Server. A
     * failure stops the chain and raises the matching error event. A failed registration leaves
     * the purchase unconsumed in Play, so a later recheck returns it and retries.
     */
    private synchronized void handlePurchaseAndConsume(final Purchase purchase) {
        Log.i("ramdev", "handlePurchaseAndConsume");

        raiseEvent(new BillingEvent(BillingEvent.Action.PURCHASED));

        //register on our own server first, then consume in google play, then consume on our server
        mServer.registerPurchase(purchase, new Runnable() {
            @Override
            public void run() {
                raiseEvent(new BillingEvent(BillingEvent.Action.SERVER_REGISTERED));
                Log.i("ramdev", "consume on google play");
                // Built only after the server has registered the purchase, so nothing is consumed
                // in Play before the server knows of it.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();


                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            raiseEvent(new BillingEvent(BillingEvent.Action.CONSUMED));
                            Log.i("ramdev", "Consumed by google, now Consume In Server");
                            mServer.consume(purchase, new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("ramdev", "Consumed In Server");
                                    raiseEvent(new BillingEvent(BillingEvent.Action.SERVER_CONSUMED));
                                }
                            }, new Server.onErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    Log.e("ramdev", Log.getStackTraceString(e));
                                    raiseEvent(new BillingEvent(BillingEvent.Action.SERVER_CONSUME_ERROR, e.getMessage()));
                                }
                            });
                        } else {
                            // The Play consume failed, so the purchase stays owned and the server
                            // consume step is skipped; no error text is attached.
                            raiseEvent(new BillingEvent(BillingEvent.Action.CONSUME_ERROR));
                        }
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        }, new Server.onErrorCallback() {
            @Override
            public void onError(Exception e) {
                // Registration failed and nothing was consumed; the exception text is not passed
                // to the event.
                raiseEvent(new BillingEvent(BillingEvent.Action.SERVER_REGISTER_ERROR));

            }
        });
    }

    /**
     * Runs onFinish right away when products are loaded; otherwise it starts a connection and,
     * once setup succeeds, loads products and runs onFinish after them. Both callers here pass
     * notify false, so failures only set mState.
     */
    private void connectToGooglePlay(final Runnable onFinish, final boolean notify) {
        if (mProducts.keySet().size() > 0) {
            onFinish.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    mState = STATE.AVAILABLE;
                    // onFinish is passed on to the product lookup, which runs it only if products
                    // load.
                    getProductDetails(onFinish, notify);
                } else {
                    mState = STATE.ERROR;
                    if (notify) {
                        BillingEvent event = new BillingEvent(BillingEvent.Action.ERROR);
                        event.error = "onBillingServiceDisconnected";
                        event.displayError = billingResult.getDebugMessage();
                        raiseEvent(event);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Raises ERROR without displayError, unlike a failed setup.
                mState = STATE.ERROR;
                if (notify) {
                    BillingEvent event = new BillingEvent(BillingEvent.Action.ERROR);
                    event.error = "onBillingServiceDisconnected";
                    raiseEvent(event);
                }
            }
        });
    }

    /**
     * Requests the four SKUs as in-app products and stores each returned one in mProducts by its
     * SKU; SKUs the store does not return are absent, so lookups for them yield null.
     */
    private void getProductDetails(final Runnable onFinish, final boolean notify) {
        List<String> skus = new ArrayList<>();
        skus.add(SKU_ONE_MESSAGE);
        skus.add(SKU_FEW_MESSAGES);
        skus.add(SKU_MANY_MESSAGES);
        skus.add(SKU_PREMIUM);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        // onFinish runs only when the response is OK and at least one product came
                        // back; an empty OK response takes the error branch.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mProducts.put(skuDetails.getSku(), new ProductDetails(skuDetails));
                            }
                            if (onFinish != null) {
                                onFinish.run();
                            }
                        } else {
                            mState = STATE.ERROR;
                            if (notify) {
                                BillingEvent event = new BillingEvent(BillingEvent.Action.ERROR);
                                event.error = "onSkuDetailsResponse " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage();
                                raiseEvent(event);
                            }
                        }
                    }
                });
    }

    /**
     * Play's listener for purchase updates; results are handled with notify on, so cancel and
     * error events reach the callbacks.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        handlePurchasesUpdated(billingResult, purchases, true);
    }

    /**
     * Shortcut for events that carry no error text or code.
     */
    private void raiseEvent(BillingEvent.Action action) {
        raiseEvent(new BillingEvent(action));
    }

    /**
     * Posts to the main looper, so callbacks always run on the UI thread, whichever thread raised
     * the event. Every callback receives the same BillingEvent object, so a listener that changes
     * its public fields changes what later listeners see.
     */
    private void raiseEvent(final BillingEvent event) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BillingEventCallback eventCallback : mCallbacks) {
                    eventCallback.onBillingEvent(event);
                }
            }
        });
    }

    /**
     * Returns true only when the com.android.vending package exists and its label is something
     * other than Market; a missing package yields false.
     */
    public static boolean isGooglePlayInstalled(final Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            final PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            final String label = (String) info.applicationInfo.loadLabel(pm);
            app_installed = (label != null && !label.equals("Market"));
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
