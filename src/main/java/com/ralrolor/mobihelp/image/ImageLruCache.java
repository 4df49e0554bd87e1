/*
 * LRU cache that weighs each bitmap in kilobytes, matching the kilobyte budget ImageCache passes
 * as maxSize; keys are cast to String and values to Bitmap.
 */
package com.ralrolor.mobihelp.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class ImageLruCache extends LruCache {
    final ImageCache cache;

    ImageLruCache(ImageCache cache, int maxSize) {
        super(maxSize);
        this.cache = cache;
    }

    protected int getBitmapSize(String key, Bitmap bitmap)
    {
        return AttachmentHelper.getBitmapSizeKb(bitmap);
    }

    @Override
    protected int sizeOf(Object k, Object v)
    {
        return getBitmapSize((String)k, (Bitmap)v);
    }
}
