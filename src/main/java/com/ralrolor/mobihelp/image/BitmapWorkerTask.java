/*
 * Decodes one image file in the background for an ImageView. doInBackground samples the file to
 * the requested width and stores it in the shared ImageCache. onPostExecute sets the bitmap only
 * if the view still exists and its AsyncDrawable still points at this task. The view is held
 * weakly, so a pending task does not keep it alive.
 */
package com.ralrolor.mobihelp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference imageViewReference;
    private final Context context;
    private final ImageCache imageCache;
    private final int maxSize;
    private String imageUrl;

    public BitmapWorkerTask(Context context, ImageCache imageCache, ImageView imageView, int maxImageSize) {
        this.context = context;
        maxSize = maxImageSize;
        this.imageCache = imageCache;
        imageViewReference = new WeakReference(imageView);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    protected Bitmap loadBitmap(String... params) {
        if (params.length < 1) {
            return null;
        }

        // Recorded on the background thread so cancelPotentialWork can compare references; until
        // this line runs, it reads null.
        imageUrl = params[0];
        Bitmap bitmap = AttachmentHelper.decodeSampledFile(context, imageUrl, maxSize);
        imageCache.put(imageUrl, bitmap);
        return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap) {
        if(isCancelled())
            bitmap = null;

        if(imageViewReference == null || bitmap == null)
            return;
        ImageView imageView = (ImageView)imageViewReference.get();
        // Only the task still bound to the view may set its image
        BitmapWorkerTask bitmapWorkerTask = AttachmentHelper.getBitmapWorkerTaskFor(imageView);
        if(this == bitmapWorkerTask && imageView != null)
            imageView.setImageBitmap(bitmap);
    }
}
