/*
 * Stand-in for Tapjoy's placement (see Tapjoy.java): with no connection a request always fails
 * and no content is ever ready.
 */
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener mListener;

    TJPlacement(TJPlacementListener listener) {
        mListener = listener;
    }

    public void requestContent() {
        if (mListener != null)
            mListener.onRequestFailure(this, new TJError());
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
