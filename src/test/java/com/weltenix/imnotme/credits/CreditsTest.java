package com.weltenix.imnotme.credits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import com.android.billingclient.api.SkuDetails;
import com.paypal.android.sdk.payments.PayPalPayment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Issue 7: credits from Google Play, PayPal, the gift, free offers and sharing. */
public class CreditsTest extends AppTestBase {
    private static final String EMAIL = "ann@example.com";
    private MainActivity main;
    private final List<BillingEvent.Action> events = Collections.synchronizedList(new ArrayList<BillingEvent.Action>());

    private MainActivity start(String email, int messages) throws Exception {
        signIn(email, messages);
        main = startMain();
        BillingHelper2.getInstance().addBillingEventCallback(e -> events.add(e.action));
        return main;
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private String dialogTitle() {
        SweetAlertDialog dialog = DialogHelper.getDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getTitleText();
    }

    private boolean dialogIs(int type, int titleRes) {
        return main.getString(titleRes).equals(dialogTitle()) && DialogHelper.getDialog().getAlerType() == type;
    }

    private View buyDialog() {
        BuyFragment buy = (BuyFragment) main.getSupportFragmentManager().findFragmentByTag("buy_dialog");
        assertTrue(buy.getDialog().isShowing());
        return buy.getView();
    }

    /** What Google Play would have loaded for a sku (there is no Play Store here). */
    static void loadPlayProduct(String sku, String price) throws Exception {
        BillingHelper2 billing = BillingHelper2.getInstance();
        Field products = BillingHelper2.class.getDeclaredField("mProducts");
        products.setAccessible(true);
        SkuDetails details = new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price
                + "\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"Credits\",\"description\":\"\"}");
        ((Map<String, Object>) products.get(billing)).put(sku, billing.new ProductDetails(details));
    }

    /** The result PayPal's PaymentActivity gives for an approved sale. */
    private static Intent paypalSale(String saleId, String amount) throws Exception {
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD", "5 messages", PayPalPayment.PAYMENT_INTENT_SALE);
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
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.weltenix.imnotme\",\"productId\":"
                + "\"few_messages\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void buyDialogShowsThatBillingIsUnavailable() throws Exception {
        start(EMAIL, 5);
        click(main.findViewById(R.id.buy_more_button));
        View buy = buyDialog();
        assertEquals(main.getString(R.string.add_messages), ((TextView) buy.findViewById(R.id.buy_title)).getText().toString());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_empty).getVisibility());
        assertEquals(0, ((ViewGroup) buy.findViewById(R.id.buy_products)).getChildCount());
        assertNull(BillingHelper2.getInstance().getProductDetails(BillingHelper2.SKU_FEW_MESSAGES));
        assertTrue(events.isEmpty());
    }

    @Test
    public void playPurchaseIsRegisteredThenPlayRefusesTheConsume() throws Exception {
        start(EMAIL, 0);
        BillingHelper2 billing = BillingHelper2.getInstance();
        synchronized (backend) { // the back end answers once the progress has shown
            billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("unpaid")));
            idle();
            assertTrue(dialogIs(SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_purchase));
        }
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTER_ERROR), events);

        events.clear();
        backend.markTokenPaid("paid");
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("paid")));
        waitFor(() -> events.contains(BillingEvent.Action.CONSUME_ERROR));
        assertEquals(Arrays.asList(BillingEvent.Action.PURCHASED, BillingEvent.Action.SERVER_REGISTERED,
                BillingEvent.Action.CONSUME_ERROR), events);
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertEquals(0, backend.getBalance(EMAIL));

        // a send with too few credits waits for a purchase; a cancel forgets it
        ((EditText) main.findViewById(R.id.to)).setText("+15550100");
        ((EditText) main.findViewById(R.id.body)).setText("hi");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.send_message));
        idle();
        Field pending = MainActivity.class.getDeclaredField("mShouldSendAfterBuy");
        pending.setAccessible(true);
        assertTrue(pending.getBoolean(main));
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        idle();
        assertFalse(pending.getBoolean(main));
    }

    @Test
    public void paypalSaleIsVerifiedAtTheBackEnd() throws Exception {
        start(EMAIL, 0);
        loadPlayProduct(BillingHelper2.SKU_FEW_MESSAGES, "$4.99");
        click(main.findViewById(R.id.buy_more_button));
        TextView paypal = (TextView) buyDialog().findViewById(R.id.buy_paypal);
        assertEquals("PayPal $3.99", paypal.getText().toString());
        click(paypal);
        IntentForResult pay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals("3.99", ((PayPalPayment) pay.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().getString("amount"));

        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_OK, paypalSale("PAY-1", "3.99"));
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error) && backend.getErrorLog().size() == 1);
        assertEquals(0, backend.getBalance(EMAIL));

        backend.markSalePaid("PAY-2");
        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_OK, paypalSale("PAY-2", "3.99"));
        waitFor(() -> dialogIs(SweetAlertDialog.SUCCESS_TYPE, R.string.purchase_success) && Server.getInstance(app).getMessages() == 5);
        assertEquals(main.getString(R.string.drawer_balance, 5), ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString());

        DialogHelper.hideDialog();
        shadowOf(main).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(dialogTitle());
        assertEquals(1, backend.getErrorLog().size());
    }

    @Test
    public void giftIsWonWithTheCaptcha() throws Exception {
        signIn(EMAIL, 1);
        backend.setCredits(EMAIL, 1, 3);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getGiftCredits() == 3);
        main = startMain();
        View giftButton = main.findViewById(R.id.gift_button);
        assertEquals(View.VISIBLE, giftButton.getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        final GiftDialog gift = (GiftDialog) ShadowDialog.getLatestDialog();
        final ImageView captcha = (ImageView) gift.findViewById(R.id.gift_captcha_image);
        waitFor(() -> captcha.getDrawable() != null);

        String first = backend.getCaptchaText(EMAIL);
        ((EditText) gift.findViewById(R.id.gift_captcha_text)).setText("wrong");
        click(gift.findViewById(R.id.gift_ok));
        waitFor(() -> gift.findViewById(R.id.gift_invalid_captcha).getVisibility() == View.VISIBLE);
        assertFalse(first.equals(backend.getCaptchaText(EMAIL)));

        String second = backend.getCaptchaText(EMAIL);
        captcha.setImageDrawable(null);
        click(gift.findViewById(R.id.gift_refresh));
        waitFor(() -> captcha.getDrawable() != null && gift.findViewById(R.id.gift_ok).isEnabled());
        assertFalse(second.equals(backend.getCaptchaText(EMAIL)));

        ((EditText) gift.findViewById(R.id.gift_captcha_text)).setText(backend.getCaptchaText(EMAIL));
        click(gift.findViewById(R.id.gift_ok));
        waitFor(() -> !gift.isShowing());
        assertTrue(dialogIs(SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success));
        assertEquals(4, backend.getBalance(EMAIL));
        assertEquals(main.getString(R.string.drawer_balance, 4), ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString());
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
        main = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_SHOW_SHARE)).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendMessageFragment);
        click(main.findViewById(R.id.share_credits_button));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShareFragment);
        click(main.findViewById(R.id.share_button));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.weltenix.imnotme"));
    }

    @Test
    public void autofixShowsTheFixingDialogAndRefreshesTheAccount() throws Exception {
        signIn(EMAIL, 2);
        backend.setCredits(EMAIL, 7, 0);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_AUTOFIX)).setup().get();
        assertTrue(dialogIs(SweetAlertDialog.NORMAL_TYPE, R.string.fixing_credits_title));
        waitFor(() -> main.getString(R.string.drawer_balance, 7).equals(
                ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString()));
    }

    @Test
    public void anAnswerAfterLeavingWithBackReachesTheNextStart() throws Exception {
        signIn(EMAIL, 2);
        backend.setCredits(EMAIL, 7, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        synchronized (backend) { // the back end answers once the screen is gone
            mainController = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.ACTION_AUTOFIX)).setup();
            mainController.get().onBackPressed();
            mainController.get().onBackPressed();
            assertTrue(mainController.get().isFinishing());
            mainController.pause().stop().destroy();
        }
        waitFor(() -> Server.getInstance(app).getMessages() == 7);
        main = startMain();
        assertEquals(main.getString(R.string.drawer_balance, 7), ((TextView) main.findViewById(R.id.drawer_balance)).getText().toString());
    }

    @Test
    public void paypalResultsOtherThanASaleOrACancel() throws Exception {
        start(EMAIL, 0);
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
        loadPlayProduct(BillingHelper2.SKU_ONE_MESSAGE, "$0.99");
        click(main.findViewById(R.id.buy_more_button));
        View buy = buyDialog();
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(buy.findViewById(R.id.buy_paypal));
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_warning));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aPlayPriceWithoutThePlayStoreShowsTheError() throws Exception {
        start(EMAIL, 0);
        loadPlayProduct(BillingHelper2.SKU_ONE_MESSAGE, "$0.99");
        click(main.findViewById(R.id.buy_more_button));
        click(buyDialog().findViewById(R.id.buy_google_play));
        assertEquals(Collections.singletonList(BillingEvent.Action.ERROR), events);
        assertTrue(dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
    }

    @Test
    public void aGiftAlreadyTakenShowsTheError() throws Exception {
        signIn(EMAIL, 0);
        backend.setCredits(EMAIL, 0, 2);
        Server.getInstance(app).refresh();
        waitFor(() -> Server.getInstance(app).getGiftCredits() == 2);
        main = startMain();
        backend.setCredits(EMAIL, 0, 0);
        click(main.findViewById(R.id.gift_button));
        GiftDialog gift = (GiftDialog) ShadowDialog.getLatestDialog();
        click(gift.findViewById(R.id.gift_ok));
        waitFor(() -> dialogIs(SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error));
        assertTrue(DialogHelper.getDialog().getContentText().contains("No gift left"));
        assertTrue(gift.isShowing());
    }
}
