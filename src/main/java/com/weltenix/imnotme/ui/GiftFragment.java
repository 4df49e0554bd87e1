/*
 * Hosts the drawer's four credit buttons and turns their clicks into calls on the activity, which
 * must implement GiftFragmentInteractionListener. mGiftVisible holds the gift button's wanted
 * visibility. That lets setGiftVisible be called before the view exists, and onCreateView then
 * applies the stored value.
 */
package com.weltenix.imnotme.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenix.imnotme.R;

/**
 * The drawer's credit buttons: the gift (shown only while there are gift credits), free credits
 * from the offer wall, credits by sharing and buying more. Each one is passed to the activity.
 */
public class GiftFragment extends Fragment implements View.OnClickListener {
    public interface GiftFragmentInteractionListener {
        void onGiftClicked();

        void onGetFreeCreditsClicked();

        void onGetCreditsBySharingClicked();

        void onBuyMoreClicked();
    }

    private GiftFragmentInteractionListener mListener;
    private View mGiftButton;
    /**
     * Starts false, so the gift button stays hidden until setGiftVisible(true) is called.
     */
    private boolean mGiftVisible;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the listener throws ClassCastException here.
        mListener = (GiftFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift, container, false);
        mGiftButton = view.findViewById(R.id.gift_button);
        mGiftButton.setOnClickListener(this);
        view.findViewById(R.id.free_credits_button).setOnClickListener(this);
        view.findViewById(R.id.share_credits_button).setOnClickListener(this);
        view.findViewById(R.id.buy_more_button).setOnClickListener(this);
        // Applies a visibility that was set before the view existed.
        setGiftVisible(mGiftVisible);
        return view;
    }

    public void setGiftVisible(boolean visible) {
        mGiftVisible = visible;
        if (mGiftButton != null)
            mGiftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The last branch takes the buy more button and any other view given this listener.
        if (id == R.id.gift_button)
            mListener.onGiftClicked();
        else if (id == R.id.free_credits_button)
            mListener.onGetFreeCreditsClicked();
        else if (id == R.id.share_credits_button)
            mListener.onGetCreditsBySharingClicked();
        else
            mListener.onBuyMoreClicked();
    }
}
