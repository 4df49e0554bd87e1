/*
 * Keeps one offer wall placement, created by loadContant and requested again by showOfferWall when
 * its content is not ready. Its events arrive at mPlacementListener, which forwards each to the
 * listener set with setListener and may also end a pending wait. The wait is the stored
 * hideProgress runnable: content ready hides the progress and shows the wall, a failed request
 * only hides the progress. A placement loaded without a wait stays ready for the next
 * showOfferWall.
 */
package com.weltenix.imnotme;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

/**
 * Holds the Tapjoy offer wall placement. It is loaded only once Tapjoy is connected, and its events
 * are passed on to the listener the activity sets.
 */
public class TapJoyHelper {
    private static final String PLACEMENT_OFFER_WALL = "offerwall";
    private static TapJoyHelper instance;
    /**
     * Null until loadContant runs while connected; each such call replaces it with a new
     * placement.
     */
    private TJPlacement mOfferWall;
    private TJPlacementListener mListener;
    // set while a requested offer wall waits for its content
    private Runnable mHideProgress;

    public static synchronized TapJoyHelper getInstance() {
        if (instance == null)
            instance = new TapJoyHelper();
        return instance;
    }

    public void setUserId(String userId) {
        // A null id is ignored, so any id set earlier stays in effect.
        if (userId != null)
            Tapjoy.setUserID(userId);
    }

    public void loadContant() {
        // Without a connection nothing is loaded and mOfferWall keeps its previous value, so
        // showOfferWall reports notInitialised when it was never loaded.
        if (!Tapjoy.isConnected())
            return;
        mOfferWall = Tapjoy.getPlacement(PLACEMENT_OFFER_WALL, mPlacementListener);
        mOfferWall.requestContent();
    }

    public void setListener(TJPlacementListener listener) {
        mListener = listener;
    }

    /**
     * Shows the offer wall, loading it first (between showProgress and hideProgress) when its
     * content is not ready. Without a Tapjoy connection only notInitialised runs.
     */
    public void showOfferWall(Runnable showProgress, Runnable hideProgress, Runnable notInitialised) {
        if (!Tapjoy.isConnected() || mOfferWall == null) {
            notInitialised.run();
            return;
        }
        if (mOfferWall.isContentReady()) {
            mOfferWall.showContent();
            return;
        }
        showProgress.run();
        // A second call while still waiting replaces the earlier hideProgress, so only the latest
        // one runs.
        mHideProgress = hideProgress;
        mOfferWall.requestContent();
    }

    private boolean stopWaiting() {
        // Clears the field before running it, so each hideProgress runs at most once; the result
        // tells onContentReady whether a showOfferWall call was waiting.
        Runnable hideProgress = mHideProgress;
        mHideProgress = null;
        if (hideProgress != null)
            hideProgress.run();
        return hideProgress != null;
    }

    private final TJPlacementListener mPlacementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement placement) {
            // A successful request does not end the wait; the wall is shown later, from
            // onContentReady.
            if (mListener != null)
                mListener.onRequestSuccess(placement);
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            stopWaiting();
            if (mListener != null)
                mListener.onRequestFailure(placement, error);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            // Shows the wall only when showOfferWall was waiting; content loaded by loadContant
            // alone is left ready.
            if (stopWaiting())
                placement.showContent();
            if (mListener != null)
                mListener.onContentReady(placement);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            if (mListener != null)
                mListener.onContentShow(placement);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            if (mListener != null)
                mListener.onContentDismiss(placement);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            if (mListener != null)
                mListener.onPurchaseRequest(placement, request, productId);
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
            if (mListener != null)
                mListener.onRewardRequest(placement, request, itemId, quantity);
        }

        @Override
        public void onClick(TJPlacement placement) {
            if (mListener != null)
                mListener.onClick(placement);
        }
    };
}
