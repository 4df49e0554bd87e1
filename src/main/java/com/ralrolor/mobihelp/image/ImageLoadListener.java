package com.ralrolor.mobihelp.image;

import android.graphics.Bitmap;

/**
 * ImageLoadTask calls at most one of these per load, on the main thread.
 */
public interface ImageLoadListener {

    /**
     * Success callback.
     *
     * @param bitmap   The loaded bitmap
     * @param filePath Path to saved copy of the bitmap
     */
    public void onBitmapLoaded(Bitmap bitmap, String filePath);

    /**
     * Error callback.
     */
    public void onLoadFailed();

}
