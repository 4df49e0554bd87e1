/*
 * Lists products in a dialog and reports the user's choice to the hosting activity, which must
 * implement BuyFragmentInteractionListener because onAttach casts the context to it. onCreateView
 * builds one row per product, with a Google Play button and, if the product has a PayPal price, a
 * second button. Both buttons go through PurchaseClick, which checks the network before dismissing
 * and calling onPurchaseClicked. Cancelling, by the cancel button or by back or an outside touch,
 * calls onPurchaseCanceled once.
 */
package com.weltenix.imnotme.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltenix.imnotme.Product;
import com.weltenix.imnotme.R;

/**
 * The buy dialog: one row a product, with its Google Play price and, when the back end lists one,
 * its PayPal price. Without products it says that billing is unavailable.
 */
public class BuyFragment extends DialogFragment {
    public interface BuyFragmentInteractionListener {
        /**
         * type is TYPE_PAYPAL for PayPal, anything else for Google Play
         */
        void onPurchaseClicked(Product product, int type);

        void onPurchaseCanceled();

        void onNoInternet();
    }

    /**
     * These are the values that each row's two buttons pass as the type argument of
     * onPurchaseClicked.
     */
    public static final int TYPE_GOOGLE_PLAY = 0;
    public static final int TYPE_PAYPAL = 1;

    private String mTitle;
    private Product[] mProducts;
    /**
     * Zero means no color was set, so the layout's title color is kept; a color set before the
     * view exists is applied in onCreateView.
     */
    private int mTitleColor;
    private TextView mTitleView;
    private BuyFragmentInteractionListener mListener;

    /**
     * Only for the framework, which recreates the fragment without its products: it then closes.
     */
    public BuyFragment() {
    }

    /**
     * The array is stored as passed and read only when the view is built.
     */
    public BuyFragment(String title, Product[] products) {
        mTitle = title;
        mProducts = products;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the listener throws ClassCastException here.
        mListener = (BuyFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        if (mProducts == null) {
            mProducts = new Product[0];
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        mTitleView = (TextView) view.findViewById(R.id.buy_title);
        mTitleView.setText(mTitle);
        if (mTitleColor != 0)
            mTitleView.setTextColor(mTitleColor);

        LinearLayout list = (LinearLayout) view.findViewById(R.id.buy_products);
        for (Product product : mProducts) {
            // Inflated without attaching so the row gets the list's layout params; it is added at
            // the end of the loop.
            View row = inflater.inflate(R.layout.buy_product_row, list, false);
            ImageView image = (ImageView) row.findViewById(R.id.buy_product_image);
            image.setImageResource(product.imageResId);
            image.setPadding(product.imagePaddingPx, product.imagePaddingPx, product.imagePaddingPx, product.imagePaddingPx);
            ((TextView) row.findViewById(R.id.buy_product_title)).setText(product.title);
            Button googlePlay = (Button) row.findViewById(R.id.buy_google_play);
            googlePlay.setText(product.price);
            googlePlay.setOnClickListener(new PurchaseClick(product, TYPE_GOOGLE_PLAY));
            Button paypal = (Button) row.findViewById(R.id.buy_paypal);
            // A null or empty paypalPrice hides the button and gives it no listener, so that row
            // offers Google Play only.
            if (TextUtils.isEmpty(product.paypalPrice)) {
                paypal.setVisibility(View.GONE);
            } else {
                paypal.setText(getString(R.string.buy_paypal_price, product.paypalPrice));
                paypal.setOnClickListener(new PurchaseClick(product, TYPE_PAYPAL));
            }
            list.addView(row);
        }
        // Example: an empty array, including the one set in onCreate when no products were passed,
        // shows only the empty message and the cancel button.
        view.findViewById(R.id.buy_empty).setVisibility(mProducts.length == 0 ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.buy_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not call onCancel, so this is the only cancel notice on this path.
                mListener.onPurchaseCanceled();
                dismiss();
            }
        });
        return view;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
        // Before onCreateView the color is only stored.
        if (mTitleView != null)
            mTitleView.setTextColor(color);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onPurchaseCanceled();
    }

    private class PurchaseClick implements View.OnClickListener {
        private final Product mProduct;
        private final int mType;

        PurchaseClick(Product product, int type) {
            mProduct = product;
            mType = type;
        }

        @Override
        public void onClick(View v) {
            // Example: with no active network, or one that is not connected, onNoInternet is
            // called and the dialog stays open for another try.
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                mListener.onNoInternet();
                return;
            }
            // The dialog is dismissed before the listener runs, so whatever the listener shows
            // appears without this dialog on top.
            dismiss();
            mListener.onPurchaseClicked(mProduct, mType);
        }
    }
}
