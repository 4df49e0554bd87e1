/*
 * Placeholder drawable an ImageView shows while a BitmapWorkerTask loads, holding that task weakly
 * so callers can find or cancel the view's pending load.
 */
package com.ralrolor.mobihelp.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {

    private final WeakReference taskReference;

    public AsyncDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
        super(resources, bitmap);
        taskReference = new WeakReference(bitmapWorkerTask);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        // Null once the task has been garbage-collected.
        return (BitmapWorkerTask)taskReference.get();
    }
}
