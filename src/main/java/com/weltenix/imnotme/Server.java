/*
 * Keeps the signed-in account as the last successful answer that carried a user id, and adds its
 * token to each later request. Each public action creates an anonymous Call whose constructor
 * queues it on one shared worker thread, so requests reach the back end one at a time and in the
 * order they were made. The worker posts the outcome to the main thread, where onOk or onError
 * reports it: login, registration and password reset go to the login listener, verifyPaypal only
 * to its own callback, and the purchase calls to their passed callbacks and then the main
 * listener.
 */
package com.weltenix.imnotme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.weltenix.imnotme.ServerCalls.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The signed-in account at the app's back end. Every call runs on a background thread through
 * ServerCalls and its outcome reaches the listeners on the main thread. The back end's address is
 * the setting "server_url" in SharedPreferences "AnonText" (default R.string.server_url). A login
 * or registration keeps the email and password there, where LoginActivity finds them at the next
 * start.
 */
public class Server {
    /**
     * Receives the failure of registerPurchase or consume, before the main listener hears of it.
     */
    public interface onErrorCallback {
        void onError(Exception e);
    }

    /**
     * Called directly by verifyPaypal's Call, whether or not a main listener is set.
     */
    public interface VerifyPayPalCallback {
        void onSaleVerified();

        /**
         * response is null when the request failed before an answer was parsed, as with a network
         * or JSON error; otherwise it is the back end's answer with a non-zero code.
         */
        void onSaleVerificationError(Exception e, ServerResponse response);
    }

    /**
     * Set with setLoginCallbacksListener; each method runs on the main thread, and only when a
     * listener is set at that moment.
     */
    public interface ServerLoginCallbacks {
        void onLogin();

        void onLoginError(Exception e, ServerResponse serverResponse);

        void onRegistrationError(Exception e, ServerResponse serverResponse);

        void onPasswordResetSent();

        void onResetPasswordError(Exception e, ServerResponse serverResponse);
    }

    /**
     * Only the listener set last receives these, on the main thread; with none set the outcome is
     * dropped.
     */
    public interface ServerCallbacks {
        void onServerConsumeError(Exception e, ServerResponse response);

        void onMessageError(Exception e, ServerResponse response);

        void onMessageSent(String transactionID, String body, String from, String to, long sendAt);

        void onCaptchaError(Exception e, ServerResponse response);

        void onCaptchaRefreashed();

        void onGiftConsumed();

        void onGiftError(Exception e, ServerResponse response);

        void onGiftInvalidCaptcha();

        /**
         * By the time this runs, the account values read by the getters have been replaced by the
         * answer, if it carried a user id.
         */
        void onServerRefreshed();

        void onServerRefreshError(Exception e, ServerResponse response);

        /**
         * Runs after the onOk runnable that was passed to registerPurchase.
         */
        void onPurchaseRegistered(Purchase purchase);

        void onPurchaseRegisterError(Purchase purchase, Exception e, ServerResponse response);

        void onProductConsumedByServer(Purchase purchase);
    }

    /**
     * The answer code that consumeGift routes to onGiftInvalidCaptcha instead of onGiftError.
     */
    private static final int WRONG_CAPTCHA = 7;

    private static Server instance;
    private final Context mContext;
    /**
     * Every outcome is posted here, so listeners run and mAccount is replaced on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps requests in submission order; a slow request delays every call
     * queued after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Server");
            // A daemon thread does not keep the process alive while calls are still queued.
            thread.setDaemon(true);
            return thread;
        }
    });
    private ServerCallbacks mCallbacks;
    private ServerLoginCallbacks mLoginCallbacks;
    /**
     * Null when signed out; its token is copied into each new Call, and the getters below read it.
     */
    private ServerResponse mAccount;

    private Server(Context context) {
        mContext = context;
    }

    /** One instance per application. */
    public static synchronized Server getInstance(Context context) {
        // Holding the application context rather than the caller's means the instance keeps no
        // activity alive.
        Context app = context.getApplicationContext();
        // A different application context gets a new instance, which starts with no account and no
        // listeners.
        if (instance == null || instance.mContext != app)
            instance = new Server(app);
        return instance;
    }

    public void setCallbacksListener(ServerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /** Ends a listener's callbacks, unless another listener has taken its place. */
    public void removeCallbacksListener(ServerCallbacks callbacks) {
        if (mCallbacks == callbacks)
            mCallbacks = null;
    }

    public void setLoginCallbacksListener(ServerLoginCallbacks callbacks) {
        mLoginCallbacks = callbacks;
    }

    /**
     * True from the first successful answer with a user id until logout.
     */
    public boolean isLoggedIn() {
        return mAccount != null;
    }

    public String getEmail() {
        return mAccount == null ? null : mAccount.email;
    }

    /**
     * Before sign-in these getters give 0, false or null.
     */
    public int getMessages() {
        return mAccount == null ? 0 : mAccount.messages;
    }

    public int getGiftCredits() {
        return mAccount == null ? 0 : mAccount.giftCredits;
    }

    public String getUserId() {
        return mAccount == null ? null : mAccount.userId;
    }

    public boolean isAllowedCustomSender() {
        return mAccount != null && mAccount.customSender;
    }

    /**
     * Searches the product list of the latest account answer; returns null when signed out, when
     * that answer had no "paypal_products" or when no sku matches, and the first match when a sku
     * appears twice.
     */
    public ServerResponse.PayPalProduct findPayPalProduct(String sku) {
        if (mAccount != null && mAccount.payPalProducts != null)
            for (ServerResponse.PayPalProduct product : mAccount.payPalProducts)
                if (product.sku.equals(sku))
                    return product;
        return null;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("AnonText", Context.MODE_PRIVATE);
    }

    private ServerCalls calls() {
        // A new ServerCalls per request, so a changed "server_url" setting takes effect on the
        // next call.
        return new ServerCalls(prefs().getString("server_url", mContext.getString(R.string.server_url)));
    }

    /** A call to the back end and what follows on the main thread. */
    private abstract class Call implements Runnable {
        private final String mName;
        private final JSONObject mParams = new JSONObject();

        /**
         * params is read as name, value pairs, so its length must be even and each even position a
         * String; "send" with body b gives {"token": ..., "body": b, ...}.
         */
        Call(String name, Object... params) {
            mName = name;
            try {
                // No token is sent before sign-in, as for login, register and reset_password; a
                // param also named "token" would overwrite it.
                if (mAccount != null)
                    mParams.put("token", mAccount.token);
                for (int i = 0; i < params.length; i += 2)
                    mParams.put((String) params[i], params[i + 1]);
            } catch (JSONException e) {
                // put throws on a null name or a non-finite number; the caller then gets an
                // unchecked exception and nothing is queued.
                throw new IllegalArgumentException(e);
            }
            // Queuing happens in the constructor, so creating a Call is what sends it.
            mExecutor.execute(this);
        }

        abstract void onOk(ServerResponse response);

        abstract void onError(Exception e, ServerResponse response);

        @Override
        public void run() {
            ServerResponse response = null;
            Exception error = null;
            try {
                // Three outcomes: an answer with code 0 succeeds; an answer with another code
                // fails with that answer, such as code 7 with details "x" giving "(7) x"; a thrown
                // exception fails with a null response.
                response = calls().call(mName, mParams);
                if (response.code != 0)
                    error = new Exception(response.getErrorDetails());
            } catch (Exception e) {
                error = e;
            }
            final ServerResponse r = response;
            final Exception e = error;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (e != null)
                        onError(e, r);
                    else {
                        // Only answers carrying "user_id" replace the account, so the answer to
                        // send or log leaves it as it was; the swap happens before onOk so the
                        // listener already reads the new values.
                        if (r.userId != null)
                            mAccount = r;
                        onOk(r);
                    }
                }
            });
        }
    }

    private void keepLogin(String email, String password) {
        // commit writes before it returns, so the stored pair is in place before onLogin runs.
        prefs().edit().putString("email", email).putString("password", password).commit();
    }

    public void login(final String email, final String password) {
        // When already signed in, the old token is sent along; the new account comes from the
        // answer in Call.run.
        new Call("login", "email", email, "password", password) {
            void onOk(ServerResponse response) {
                keepLogin(email, password);
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onLogin();
            }

            void onError(Exception e, ServerResponse response) {
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onLoginError(e, response);
            }
        };
    }

    public void register(final String email, final String password) {
        new Call("register", "email", email, "password", password) {
            void onOk(ServerResponse response) {
                keepLogin(email, password);
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onLogin();
            }

            void onError(Exception e, ServerResponse response) {
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onRegistrationError(e, response);
            }
        };
    }

    public void resetPassword(String email) {
        new Call("reset_password", "email", email) {
            void onOk(ServerResponse response) {
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onPasswordResetSent();
            }

            void onError(Exception e, ServerResponse response) {
                if (mLoginCallbacks != null)
                    mLoginCallbacks.onResetPasswordError(e, response);
            }
        };
    }

    public void logout() {
        // Forgets only the in-memory account: the email and password kept by keepLogin stay in
        // preferences, and a call already queued still carries the old token and, if its answer
        // has a user id, sets the account again.
        mAccount = null;
    }

    public void refresh() {
        // The account answer replaces mAccount, which is how the message count and gift credits
        // are updated.
        new Call("account") {
            void onOk(ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onServerRefreshed();
            }

            void onError(Exception e, ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onServerRefreshError(e, response);
            }
        };
    }

    /** sendAt 0 sends now, else the time in ms the back end sends it at. */
    public void sendMessage(final String body, final String from, final String to, final long sendAt) {
        new Call("send", "body", body, "from", from, "to", to, "send_at", sendAt) {
            void onOk(ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onMessageSent(response.transactionId, body, from, to, sendAt);
            }

            void onError(Exception e, ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onMessageError(e, response);
            }
        };
    }

    /** Has the back end draw a new captcha; getCaptchaImage then fetches it. */
    public void refreshCaptcha() {
        new Call("captcha_refresh") {
            void onOk(ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onCaptchaRefreashed();
            }

            void onError(Exception e, ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onCaptchaError(e, response);
            }
        };
    }

    /** The PNG of the current captcha. Blocking: not for the main thread. */
    public byte[] getCaptchaImage() throws IOException {
        // Read once into a local, so a logout on the main thread cannot clear it between the check
        // and the download.
        ServerResponse account = mAccount;
        if (account == null)
            throw new IOException("Not signed in");
        // Runs on the caller's thread outside the queue, so it does not wait behind queued calls.
        return calls().captcha(account.token);
    }

    public void consumeGift(String captcha) {
        new Call("gift", "captcha", captcha) {
            void onOk(ServerResponse response) {
                if (mCallbacks != null)
                    mCallbacks.onGiftConsumed();
            }

            void onError(Exception e, ServerResponse response) {
                if (mCallbacks == null)
                    return;
                // response is only set when the back end answered, so a network failure always
                // reaches onGiftError with a null response.
                if (response != null && response.code == WRONG_CAPTCHA)
                    mCallbacks.onGiftInvalidCaptcha();
                else
                    mCallbacks.onGiftError(e, response);
            }
        };
    }

    /** json: the sale PayPal reported; the back end credits the product once it is paid. */
    public void verifyPaypal(String json, final VerifyPayPalCallback callback) {
        // json is put as a String, so the request carries the sale as a JSON string inside the
        // body, not as a nested object.
        new Call("paypal_verify", "sale", json) {
            void onOk(ServerResponse response) {
                callback.onSaleVerified();
            }

            void onError(Exception e, ServerResponse response) {
                callback.onSaleVerificationError(e, response);
            }
        };
    }

    public void addErrorToLog(String error) {
        // Both outcomes are ignored; a failed log call reports nothing.
        new Call("log", "error", error) {
            void onOk(ServerResponse response) {
            }

            void onError(Exception e, ServerResponse response) {
            }
        };
    }

    /** Registers a Google Play purchase at the back end, which checks that it was paid. */
    public void registerPurchase(final Purchase purchase, final Runnable onOk, final onErrorCallback onError) {
        List<String> skus = purchase.getSkus();
        new Call("purchase_register", "purchase_token", purchase.getPurchaseToken(),
                "sku", skus.isEmpty() ? "" : skus.get(0), "order_id", purchase.getOrderId()) {
            void onOk(ServerResponse response) {
                // The caller's runnable runs before the main listener hears of the purchase.
                onOk.run();
                if (mCallbacks != null)
                    mCallbacks.onPurchaseRegistered(purchase);
            }

            void onError(Exception e, ServerResponse response) {
                onError.onError(e);
                if (mCallbacks != null)
                    mCallbacks.onPurchaseRegisterError(purchase, e, response);
            }
        };
    }

    /** Has the back end credit a registered purchase that Google Play consumed. */
    public void consume(final Purchase purchase, final Runnable onOk, final onErrorCallback onError) {
        new Call("purchase_consume", "purchase_token", purchase.getPurchaseToken()) {
            void onOk(ServerResponse response) {
                onOk.run();
                if (mCallbacks != null)
                    mCallbacks.onProductConsumedByServer(purchase);
            }

            void onError(Exception e, ServerResponse response) {
                onError.onError(e);
                if (mCallbacks != null)
                    mCallbacks.onServerConsumeError(e, response);
            }
        };
    }
}
