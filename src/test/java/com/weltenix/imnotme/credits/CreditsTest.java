/*
 * Covers every way the app gets credits: Google Play and PayPal purchases from the buy dialog, the
 * back end's registration and consumption of Play purchases, the autofix start, the captcha gift,
 * free credits and sharing. The start helper signs in, starts MainActivity and records each
 * BillingEvent action from BillingHelper2 into events. The tests can then compare the exact order
 * in which billing steps fire. When the back end must answer only after some screen state has been
 * checked, the test holds the back end's lock in a synchronized block. PayPal's SDK screens are
 * run by hand: tapPaypalPrice and paypalUntil stand in for Android's activity stack.
 */
package com.weltenix.imnotme.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.weltenix.imnotme.AppTestBase;
import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.PaypalHelper;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;
import com.weltenix.imnotme.billing.BillingEvent;
import com.weltenix.imnotme.billing.BillingHelper2;
import com.weltenix.imnotme.ui.BuyFragment;
import com.weltenix.imnotme.ui.MainActivity;
import com.weltenix.imnotme.ui.SendMessageFragment;
import com.weltenix.imnotme.ui.ShareFragment;
import com.weltenix.imnotme.ui.dialogs.GiftDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import play.GooglePlay;

/** Credits from Google Play, PayPal, the gift, free offers and sharing. */
public class CreditsTest extends AppTestBase {
    private static final String EMAIL = "ann@example.com";
    /**
     * The MainActivity under test. Tests that restart it reassign this field, and the helpers
     * always read views from the current instance.
     */
    private MainActivity main;
    /**
     * The activity stack for paypalUntil. main is at the bottom, then each PayPal screen in the
     * order it was started; the last entry is the top.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * The intent that opened each screen above main, one per entry of screens after the first. A
     * finishing screen's result can then be returned with the intent that started it.
     */
    private final List<Intent> starts = new ArrayList<>();
    /**
     * The result of the last PayPal screen that finished, as recorded by paypalUntil. Tests pass
     * these three values to main through receiveResult.
     */
    private Intent paypalStart, paypalData;
    private int paypalCode;
    /**
     * Wrapped in a synchronized list because the billing callback adds to it while the test's
     * waitFor checks read it.
     */
    private final List<BillingEvent.Action> events = Collections.synchronizedList(new ArrayList<BillingEvent.Action>());

    /**
     * events is not cleared here. Tests clear it between phases, so each list comparison sees only
     * that phase's actions.
     */
    private MainActivity start(String email, int messages) throws Exception {
        signIn(email, messages);
        main = startMain();
        BillingHelper2.getInstance().addBillingEventCallback(e -> events.add(e.action));
        return main;
    }

    private void click(View view) {
        // The click is followed by idling the main looper, so work that the click posts has run
        // before the next assertion.
        view.performClick();
        idle();
    }

    private String dialogTitle() {
        SweetAlertDialog dialog = DialogHelper.getDialog();
        // Returns null both when no dialog exists and when one exists but is closed, so assertNull
        // covers both cases.
        return dialog == null || !dialog.isShowing() ? null : dialog.getTitleText();
    }

    private boolean dialogIs(int type, int titleRes) {
        // If the title is null, equals returns false and the && stops, so getDialog() is only
        // dereferenced again when a dialog is showing.
        return main.getString(titleRes).equals(dialogTitle()) && DialogHelper.getDialog().getAlerType() == type;
    }

    private View buyDialog() {
        // The buy dialog is found by its fragment tag. The assertion fails the test if the dialog
        // is not open.
        BuyFragment buy = (BuyFragment) main.getSupportFragmentManager().findFragmentByTag("buy_dialog");
        assertTrue(buy.getDialog().isShowing());
        return buy.getView();
    }

    /** The result PayPal's PaymentActivity gives for an approved sale. */
    private static Intent paypalSale(String saleId, String amount) throws Exception {
        // The amount is parsed as a BigDecimal in USD, with sale intent, the same kind of payment
        // the app's PayPal prices start.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD", "5 messages", PayPalPayment.PAYMENT_INTENT_SALE);
        // ProofOfPayment and PaymentConfirmation are built through their declared constructors
        // made accessible. The sale id goes in as the proof's second argument, with state
        // "approved" and intent "sale".
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class,
                String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class,
                PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("mock", payment,
                proof.newInstance("approved", saleId, "2026-12-16T19:00:00Z", "sale", null)));
    }

    private static Purchase purchase(String token) throws Exception {
        // The token is used both as the purchaseToken and after "GPA." in orderId. For example,
        // purchase("paid") has token "paid", which backend.markTokenPaid("paid") then matches. The
        // signature is empty.
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.weltenix.imnotme\",\"productId\":"
                + "\"few_messages\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private TextView row(int index, int id) {
        // For example, row(1, R.id.buy_google_play) is the Play price in the second product row,
        // which the listing test shows is the "5 messages" pack.
        return (TextView) ((ViewGroup) buyDialog().findViewById(R.id.buy_products)).getChildAt(index).findViewById(id);
    }

    /** Types "hi" to +15550100 and taps Send. */
    private void sendHi() {
        ((EditText) main.findViewById(R.id.to)).setText("+15550100");
        ((EditText) main.findViewById(R.id.body)).setText("hi");
        // Send is a menu action, so it is triggered through onOptionsItemSelected with a
        // RoboMenuItem carrying its id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.send_message));
        idle();
    }

    private String balance() {
        return ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString();
    }

    @Test
    public void buyDialogListsThePacksWithTheirPlayAndPayPalPrices() throws Exception {
        // The premium product's Play price is set before start. That is why the fourth row below
        // shows $27.50.
        GooglePlay.get().setProduct(BillingHelper2.SKU_PREMIUM, "$27.50", "40 messages");
        start(EMAIL, 5);
        click(main.findViewById(R.id.buy_more_button));
        assertEquals(main.getString(R.string.add_messages), ((TextView) buyDialog().findViewById(R.id.buy_title)).getText().toString());
        assertEquals(View.GONE, buyDialog().findViewById(R.id.buy_empty).getVisibility());
        String[][] packs = {{"1 message", "$0.99", "PayPal $0.99"}, {"5 messages", "$4.99", "PayPal $3.99"},
                {"15 messages", "$12.99", "PayPal $9.99"}, {"40 messages", "$27.50", "PayPal $19.99"}};
        // Exactly four product rows. The loop then checks each row's title, Play price and PayPal
        // price against packs, in order.
        assertEquals(4, ((ViewGroup) buyDialog().findViewById(R.id.buy_products)).getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(packs[i][0], row(i, R.id.buy_product_title).getText().toString());
            assertEquals(packs[i][1], row(i, R.id.buy_google_play).getText().toString());
            assertEquals(packs[i][2], row(i, R.id.buy_paypal).getText().toString());
        }
    }

    @Test
    public void aPlayPurchaseIsPaidOnlyWhenMarkedThenCreditedAndTheRememberedSendGoesOut() throws Exception {
        start(EMAIL, 0);
        click(main.findViewById(R.id.buy_more_button));
        // No purchase has been marked paid, so the tap ends in an error dialog and a single ERROR
        // event.
        click(row(1, R.id.buy_google_play));
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertTrue(DialogHelper.getDialog().getContentText().startsWith("The payment was not completed."));
        assertEquals(Collections.singletonList(BillingEvent.Action.ERROR), events);
        DialogHelper.hideDialog();

        // With 0 credits, sending opens the buy dialog with its title in the alizarin colour, and
        // the send is remembered for after a purchase.
        sendHi();
        assertEquals(main.getResources().getColor(R.color.fbutton_color_alizarin),
                ((TextView) buyDialog().findViewById(R.id.buy_title)).getCurrentTextColor());
        events.clear();
        // markNextPurchasePaid returns the token of the coming Play purchase. The back end is told
        // that token is paid before the tap, so registration can succeed.
        backend.markTokenPaid(GooglePlay.get().markNextPurchasePaid());
        click(row(1, R.id.buy_google_play));
        waitFor(() -> backend.getSentMessages().size() == 1 && events.contains(BillingEvent.Action.SERVER_CONSUMED));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTERED,
                BillingEvent.Action.CONSUMED, BillingEvent.Action.SERVER_CONSUMED), events);
        assertEquals("hi", backend.getSentMessages().get(0).body);
        // 0 credits plus the 5-message pack, minus 1 for the remembered one-part "hi", gives the
        // expected balance of 4.
        waitFor(() -> backend.getBalance(EMAIL) == 4 && main.getString(R.string.drawer_balance, 4).equals(balance()));
    }

    @Test
    public void autofixCreditsAPaidPurchaseNotYetRegistered() throws Exception {
        start(EMAIL, 0);
        // The purchase is paid at Play but not yet known to the back end, so registration fails
        // with SERVER_REGISTER_ERROR and nothing is credited.
        String token = GooglePlay.get().markNextPurchasePaid();
        click(main.findViewById(R.id.buy_more_button));
        click(row(0, R.id.buy_google_play));
        waitFor(() -> events.contains(BillingEvent.Action.SERVER_REGISTER_ERROR));
        mainController.pause().stop().destroy();
        assertEquals(0, backend.getBalance(EMAIL));

        events.clear();
        backend.markTokenPaid(token);
        // The back end now accepts the token. A fresh MainActivity started with ACTION_AUTOFIX
        // runs the same purchase through all four steps and credits the one-message pack.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_AUTOFIX)).setup().get();
        waitFor(() -> main.getString(R.string.drawer_balance, 1).equals(balance()));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTERED,
                BillingEvent.Action.CONSUMED, BillingEvent.Action.SERVER_CONSUMED), events);
        assertEquals(1, backend.getBalance(EMAIL));
    }

    @Test
    public void playPurchaseIsRegisteredThenPlayRefusesTheConsume() throws Exception {
        start(EMAIL, 0);
        BillingHelper2 billing = BillingHelper2.getInstance();
        // While this block holds the back end's lock, the back end cannot answer. The progress
        // dialog can therefore be checked before the registration result arrives.
        synchronized (backend) { // the back end answers once the progress has shown
            // onPurchasesUpdated is called directly, skipping the buy dialog. The token "unpaid"
            // was never marked, so registration fails.
            billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("unpaid")));
            idle();
            assertTrue(dialogIs(SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_purchase));
        }
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTER_ERROR), events);

        events.clear();
        backend.markTokenPaid("paid");
        // Registration succeeds this time, but Play refuses the consume. The events stop at
        // CONSUME_ERROR without SERVER_CONSUMED, and the balance stays 0.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("paid")));
        waitFor(() -> events.contains(BillingEvent.Action.CONSUME_ERROR));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTERED,
                BillingEvent.Action.CONSUME_ERROR), events);
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertEquals(0, backend.getBalance(EMAIL));

        // a send with too few credits waits for a purchase; a cancel forgets it
        sendHi();
        // The private flag is read by reflection. sendHi sets it because credits are too low, and
        // a USER_CANCELED update with a null list must clear it.
        Field pending = MainActivity.class.getDeclaredField("mShouldSendAfterBuy");
        pending.setAccessible(true);
        assertTrue(pending.getBoolean(main));
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        idle();
        assertFalse(pending.getBoolean(main));
    }

    /**
     * Taps the second pack's PayPal price and starts PayPalService as Android would, bound by the
     * SDK's screens. The app's started screen, PaymentActivity, opens in paypalUntil.
     */
    private void tapPaypalPrice() {
        click(main.findViewById(R.id.buy_more_button));
        click(row(1, R.id.buy_paypal));
        Intent service;
        // Other services may be started first. The loop discards them until it reaches the
        // PayPalService start.
        do service = shadowOf(app).getNextStartedService();
        while (!PayPalService.class.getName().equals(service.getComponent().getClassName()));
        // The service is created and started by hand, and its binder is registered for that
        // component, so the SDK screens' bindService reaches this instance.
        PayPalService paypal = Robolectric.buildService(PayPalService.class, service).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PayPalService.class), paypal.onBind(service));
        // Resets the stack to main alone before paypalUntil pushes the SDK's screens.
        screens.clear();
        screens.add(main);
        starts.clear();
    }

    /**
     * Runs the PayPal SDK's screens as Android would, each started for its result, which goes back
     * to the screen that started it, until the top one shows this text (answers the view to tap),
     * or, with null, until PaymentActivity finishes: its result is kept for the app in
     * paypalStart, paypalCode and paypalData.
     */
    private View paypalUntil(String text) throws Exception {
        // Polls every 10 ms for up to 10 seconds. Each pass idles the looper, then handles one
        // case in order: a new screen, a finished screen, or the searched text.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Activity top = screens.get(screens.size() - 1);
            IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent);
                // Each new screen is told which screen started it, and its start intent is kept in
                // starts at the same depth.
                shadowOf(screen.get()).setCallingActivity(top.getComponentName());
                screens.add(screen.setup().get());
                starts.add(next.intent);
            } else if (top.isFinishing() && top != main) {
                screens.remove(top);
                paypalStart = starts.remove(starts.size() - 1);
                paypalCode = shadowOf(top).getResultCode();
                paypalData = shadowOf(top).getResultIntent();
                // Back at main, the result is left in the three fields. main only receives it when
                // the test calls receiveResult.
                if (screens.size() == 1)
                    return null;
                // Otherwise the result goes to the screen now on top, the one that started the
                // finished screen.
                shadowOf(screens.get(screens.size() - 1)).receiveResult(paypalStart, paypalCode, paypalData);
            } else if (text != null) {
                for (View view : views(top.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
                    if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                        // The matching label may not be clickable itself, so the loop climbs to
                        // the first clickable ancestor.
                        while (!view.isClickable())
                            view = (View) view.getParent();
                        return view;
                    }
            }
        }
        // Reached only when the 10-second deadline passes without a match or a finish.
        throw new AssertionError("no PayPal screen shows " + text);
    }

    /**
     * Taps the second pack's PayPal price and goes through PayPal's mock screens: logs in when
     * asked, then taps Pay once the funding shows.
     */
    private void payWithPaypal(boolean logIn) throws Exception {
        tapPaypalPrice();
        if (logIn) {
            View logInButton = paypalUntil("Log In");
            // The first EditText in the tree is filled as the login and the second as the
            // password.
            List<EditText> fields = views(logInButton.getRootView(), EditText.class, new ArrayList<EditText>());
            fields.get(0).setText("buyer@example.com");
            fields.get(1).setText("any password");
            click(logInButton);
        }
        paypalUntil("Preferred Payment Method");
        click(paypalUntil("Pay"));
        // Waits for PaymentActivity to finish, then checks it returned RESULT_OK.
        paypalUntil(null);
        assertEquals(Activity.RESULT_OK, paypalCode);
    }

    private String paypalSaleId() {
        PaymentConfirmation confirmation = paypalData.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
        return confirmation.getProofOfPayment().getPaymentId();
    }

    @Test
    public void aPaypalPriceOpensTheSdkScreensAndTheSaleIsVerifiedAtTheBackEnd() throws Exception {
        start(EMAIL, 0);
        payWithPaypal(true);
        // 3.99 is the second pack's PayPal price, as shown in the listing test.
        assertEquals("3.99", ((PayPalPayment) paypalStart.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().getString("amount"));
        // The sale is not yet marked paid at the back end. Verification fails with an error dialog
        // and one error-log entry naming the sale id, and no credit is added.
        shadowOf(main).receiveResult(paypalStart, paypalCode, paypalData);
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error) && backend.getErrorLog().size() == 1);
        assertTrue(backend.getErrorLog().get(0).contains(paypalSaleId()));
        assertEquals(0, backend.getBalance(EMAIL));

        payWithPaypal(false);
        // This time the back end knows the sale, so the same delivery credits the 5-message pack.
        backend.markSalePaid(paypalSaleId());
        shadowOf(main).receiveResult(paypalStart, paypalCode, paypalData);
        waitFor(() -> dialogIs(SweetAlertDialog.SUCCESS_TYPE, R.string.purchase_success) && Server.getInstance(app).getMessages() == 5);
        assertEquals(main.getString(R.string.drawer_balance, 5), balance());

        DialogHelper.hideDialog();
        tapPaypalPrice();
        paypalUntil("Pay");
        // Back from the Pay screen, then back from the "Pay with" screen, cancels the payment. No
        // dialog appears, no new error is logged, and the balance stays 5.
        screens.get(screens.size() - 1).onBackPressed();
        paypalUntil("Pay with");
        screens.get(screens.size() - 1).onBackPressed();
        paypalUntil(null);
        assertEquals(Activity.RESULT_CANCELED, paypalCode);
        shadowOf(main).receiveResult(paypalStart, paypalCode, paypalData);
        idle();
        assertNull(dialogTitle());
        assertEquals(1, backend.getErrorLog().size());
        assertEquals(5, backend.getBalance(EMAIL));
    }

    @Test
    public void giftIsWonWithTheCaptcha() throws Exception {
        signIn(EMAIL, 1);
        // setCredits takes the message credits, then the gift credits. The refresh and wait make
        // the app know about 3 gift credits before MainActivity starts, so the gift button shows.
        backend.setCredits(EMAIL, 1, 3);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getGiftCredits() == 3);
        main = startMain();
        View giftButton = main.findViewById(R.id.gift_button);
        assertEquals(View.VISIBLE, giftButton.getVisibility());
        // The gift dialog opens by itself at start, and its captcha image loads after it opens.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        final GiftDialog gift = (GiftDialog) ShadowDialog.getLatestDialog();
        final ImageView captcha = (ImageView) gift.findViewById(R.id.gift_captcha_image);
        waitFor(() -> captcha.getDrawable() != null);

        String first = backend.getCaptchaText(EMAIL);
        ((EditText) gift.findViewById(R.id.gift_captcha_text)).setText("wrong");
        // A wrong answer shows the invalid-captcha note, and the back end replaces the captcha.
        click(gift.findViewById(R.id.gift_ok));
        waitFor(() -> gift.findViewById(R.id.gift_invalid_captcha).getVisibility() == View.VISIBLE);
        assertFalse(first.equals(backend.getCaptchaText(EMAIL)));

        String second = backend.getCaptchaText(EMAIL);
        // The drawable is cleared, so the next waitFor only passes once a new image arrives.
        captcha.setImageDrawable(null);
        click(gift.findViewById(R.id.gift_refresh));
        waitFor(() -> captcha.getDrawable() != null && gift.findViewById(R.id.gift_ok).isEnabled());
        assertFalse(second.equals(backend.getCaptchaText(EMAIL)));

        String third = backend.getCaptchaText(EMAIL);
        // While the lock is held, the refresh cannot be answered, so the new captcha arrives only
        // after the dialog is closed.
        synchronized (backend) { // the new captcha arrives after the dialog is closed
            click(gift.findViewById(R.id.gift_refresh));
            gift.onBackPressed();
        }
        waitFor(() -> !third.equals(backend.getCaptchaText(EMAIL)));
        idle();
        click(giftButton);
        final GiftDialog reopened = (GiftDialog) ShadowDialog.getLatestDialog();
        ((EditText) reopened.findViewById(R.id.gift_captcha_text)).setText(backend.getCaptchaText(EMAIL));
        click(reopened.findViewById(R.id.gift_ok));
        waitFor(() -> !reopened.isShowing());
        assertTrue(dialogIs(SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success));
        assertEquals(4, backend.getBalance(EMAIL));
        assertEquals(main.getString(R.string.drawer_balance, 4), balance());
        assertEquals(View.GONE, giftButton.getVisibility());
    }

    @Test
    public void freeCreditsSayTryLater() throws Exception {
        start(EMAIL, 0);
        click(main.findViewById(R.id.free_credits_button));
        assertTrue(dialogIs(SweetAlertDialog.WARNING_TYPE, R.string.try_later));
    }

    @Test
    public void shareSendsTheShareIntent() throws Exception {
        signIn(EMAIL, 0);
        // The share action opens ShareFragment. Back returns to SendMessageFragment, and the
        // share-credits button opens ShareFragment again.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_SHOW_SHARE)).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendMessageFragment);
        click(main.findViewById(R.id.share_credits_button));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment);
        click(main.findViewById(R.id.share_button));
        // The share button starts a chooser wrapping an ACTION_SEND whose text holds the store
        // link for the app's package.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.weltenix.imnotme"));
    }

    @Test
    public void anAnswerAfterLeavingWithBackReachesTheNextStart() throws Exception {
        signIn(EMAIL, 2);
        backend.setCredits(EMAIL, 7, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // The back end's answer is held until MainActivity has been finished and destroyed. The
        // credit count of 7 still reaches Server, and the next start shows it.
        synchronized (backend) { // the back end answers once the screen is gone
            mainController = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_AUTOFIX)).setup();
            mainController.get().onBackPressed();
            mainController.get().onBackPressed();
            assertTrue(mainController.get().isFinishing());
            mainController.pause().stop().destroy();
        }
        waitFor(() -> Server.getInstance(app).getMessages() == 7);
        main = startMain();
        assertEquals(main.getString(R.string.drawer_balance, 7), balance());
    }

    @Test
    public void paypalResultsOtherThanASaleOrACancel() throws Exception {
        start(EMAIL, 0);
        // A result under request code 1 leaves no dialog. A RESULT_EXTRAS_INVALID result under
        // REQUEST_CODE_PAYMENT shows an error and logs one entry at the back end.
        PaypalHelper.getInstance().onActivityResult(1, Activity.RESULT_OK, paypalSale("PAY-3", "3.99"));
        idle();
        assertNull(dialogTitle());
        PaypalHelper.getInstance().onActivityResult(PaypalHelper.REQUEST_CODE_PAYMENT, PaymentActivity.RESULT_EXTRAS_INVALID, null);
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        waitFor(() -> backend.getErrorLog().size() == 1);
    }

    @Test
    public void buyingWithoutANetworkSaysSo() throws Exception {
        start(EMAIL, 0);
        click(main.findViewById(R.id.buy_more_button));
        View buy = buyDialog();
        // With no active network, tapping a PayPal price shows a dialog of ERROR type with the
        // warning title and starts no PayPal screen.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(buy.findViewById(R.id.buy_paypal));
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_warning));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aGiftAlreadyTakenShowsTheError() throws Exception {
        signIn(EMAIL, 0);
        backend.setCredits(EMAIL, 0, 2);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getGiftCredits() == 2);
        main = startMain();
        // The app started knowing of 2 gift credits, but the back end has none left. Confirming
        // gets the "No gift left" error, and the gift dialog stays open.
        backend.setCredits(EMAIL, 0, 0);
        click(main.findViewById(R.id.gift_button));
        GiftDialog gift = (GiftDialog) ShadowDialog.getLatestDialog();
        click(gift.findViewById(R.id.gift_ok));
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertTrue(DialogHelper.getDialog().getContentText().contains("No gift left"));
        assertTrue(gift.isShowing());
    }
}
