/*
 * In-memory bitmap cache keyed by image reference, with a kilobyte budget of a quarter of the heap
 * limit; least recently used entries are evicted first.
 */
package com.ralrolor.mobihelp.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache {
    private final LruCache memoryCache;

    private int calculateCacheSize() {
        long availableMemory = Runtime.getRuntime().maxMemory() / 1024;
        // A 256 MB heap limit is 262144 KB, giving a 65536 KB budget.
        return (int) availableMemory / 4;
    }

    public ImageCache() {
        memoryCache = new ImageLruCache(this, calculateCacheSize());
    }

    public void put(String key, Bitmap bitmap) {
        // Null bitmaps and keys already present are ignored, so the first bitmap stored for a key
        // is kept.
        if(bitmap != null && get(key) == null && memoryCache != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        if(memoryCache != null)
            return (Bitmap)memoryCache.get(key);
        return null;
    }

    public void evictAll() {
        if(memoryCache != null) {
            memoryCache.evictAll();
        }
    }
}
