/*
 * Stand-in for the Google Play Store behind the Play Billing library, which the app's host
 * (Robolectric) does not have; Google Play is not rebuilt here. Its shadow of
 * BillingClient.Builder (listed in src/test/resources/robolectric.properties) makes build() hand
 * out this client, so it serves the README start and every test. It answers only what
 * BillingHelper2 asks, on the main thread as Play does: the connection is OK, sku details come
 * from its own catalogue (the four skus of BillingHelper2 at plain prices unless a test's call
 * sets one), and a purchase ends unpaid unless a test's own call marked the next one paid. A paid
 * purchase is kept unconsumed until it is consumed; nothing else is consumed.
 */
package play;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GooglePlay extends BillingClient {
    private static GooglePlay sLatest;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<String, String[]> mCatalogue = new LinkedHashMap<>();
    private final Map<String, Purchase> mUnconsumed = new LinkedHashMap<>();
    private String mNextPaidToken;

    private GooglePlay(PurchasesUpdatedListener listener) {
        mListener = listener;
        mCatalogue.put("one_message", new String[]{"$0.99", "1 message"});
        mCatalogue.put("few_messages", new String[]{"$4.99", "5 messages"});
        mCatalogue.put("many_messages", new String[]{"$12.99", "15 messages"});
        mCatalogue.put("premium", new String[]{"$29.99", "40 messages"});
    }

    /** The client that the app built last. */
    public static GooglePlay get() {
        return sLatest;
    }

    /** A test's call: the sku's price and title, from the next sku details query on. */
    public synchronized void setProduct(String sku, String price, String title) {
        mCatalogue.put(sku, new String[]{price, title});
    }

    /** A test's call: the next purchase is paid. Answers the purchase token it will carry. */
    public synchronized String markNextPurchasePaid() {
        mNextPaidToken = UUID.randomUUID().toString();
        return mNextPaidToken;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public synchronized void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                String[] product = mCatalogue.get(sku);
                if (product != null)
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("price", product[0]).put("title", product[1]).put("description", product[1]).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    @Override
    public synchronized BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String token = mNextPaidToken;
        mNextPaidToken = null;
        if (token == null) {
            mMain.post(() -> mListener.onPurchasesUpdated(
                    result(BillingResponseCode.ERROR, "The payment was not completed."), null));
            return result(BillingResponseCode.OK, "");
        }
        final List<Purchase> purchases = new ArrayList<>();
        try {
            // The flow's sku details: the library names this getter only in obfuscated form.
            String sku = params.zzj().get(0).getSku();
            Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA." + token)
                    .put("packageName", activity.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).toString(), "");
            mUnconsumed.put(token, purchase);
            purchases.add(purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMain.post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public synchronized void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result = mUnconsumed.remove(token) != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase to consume.");
        mMain.post(() -> listener.onConsumeResponse(result, token));
    }

    @Override
    public synchronized void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>(mUnconsumed.values());
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    /** Makes BillingClient.newBuilder(context)...build() answer a new GooglePlay. */
    @Implements(BillingClient.Builder.class)
    public static class BuilderShadow {
        @RealObject
        private BillingClient.Builder mBuilder;
        private PurchasesUpdatedListener mListener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return mBuilder;
        }

        @Implementation
        protected BillingClient build() {
            sLatest = new GooglePlay(mListener);
            return sLatest;
        }
    }
}
