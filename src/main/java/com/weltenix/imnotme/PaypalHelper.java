package com.weltenix.imnotme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Pays a credit pack through the PayPal SDK: pay starts its PaymentActivity, and the result that
 * comes back to the activity's onActivityResult is reported to the listener. The environment
 * ("mock", "sandbox" or "live") and the client id are the settings "paypal_environment" and
 * "paypal_client_id" in SharedPreferences "AnonText", by default the string resources of those
 * names.
 */
public class PaypalHelper {
    public interface PaypalListener {
        void onPaypalSaleSuccess(String purchaseJSON);

        void onPaypalSaleError(Exception e);

        void onPaypalSaleCanceled();
    }

    public static final int REQUEST_CODE_PAYMENT = 7301;
    private static final String CURRENCY = "USD";
    private static PaypalHelper instance;
    private PaypalListener mListener;

    public static synchronized PaypalHelper getInstance() {
        if (instance == null)
            instance = new PaypalHelper();
        return instance;
    }

    public void setListener(PaypalListener listener) {
        mListener = listener;
    }

    /**
     * Starts a sale of price (a decimal amount in US dollars, as the back end lists it) named
     * title.
     */
    public void pay(Activity activity, String price, String title) {
        SharedPreferences settings = activity.getSharedPreferences("AnonText", Context.MODE_PRIVATE);
        PayPalConfiguration config = new PayPalConfiguration()
                .environment(settings.getString("paypal_environment", activity.getString(R.string.paypal_environment)))
                .clientId(settings.getString("paypal_client_id", activity.getString(R.string.paypal_client_id)));
        Intent service = new Intent(activity, PayPalService.class);
        service.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        activity.startService(service);

        PayPalPayment payment = new PayPalPayment(new BigDecimal(price), CURRENCY, title,
                PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * Handles only the result of the payment that pay started: a confirmation is a sale (reported
     * as PayPal's confirmation JSON with the payment added under "payment"), a cancel is a cancel,
     * and anything else is an error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PAYMENT || mListener == null)
            return;
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onPaypalSaleCanceled();
            return;
        }
        PaymentConfirmation confirmation = resultCode == Activity.RESULT_OK && data != null
                ? (PaymentConfirmation) data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) : null;
        if (confirmation == null) {
            mListener.onPaypalSaleError(new Exception("PayPal payment failed (result " + resultCode + ")"));
            return;
        }
        // The confirmation names the sale but not what was paid: the payment goes with it.
        JSONObject sale = confirmation.toJSONObject();
        try {
            sale.put("payment", confirmation.getPayment().toJSONObject());
        } catch (JSONException e) {
            mListener.onPaypalSaleError(e);
            return;
        }
        mListener.onPaypalSaleSuccess(sale.toString());
    }
}
