package com.ralrolor.mobihelp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralrolor.mobihelp.data.MobihelpUtils;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private final Context appContext;
    private final WeakReference listenerReference;
    private String filePath;

    /**
     * Constructs a new ImageLoadTask for the given context.
     *
     * @param context            The context in which the image is loaded.
     * @param imageLoadListener The listener for image load callbacks.
     */
    public ImageLoadTask(Context context, ImageLoadListener imageLoadListener) {
        // Application context, so the task does not hold an activity past its life.
        this.appContext = context.getApplicationContext();
        // Weak, so a listener that is gone before completion gets no callback.
        this.listenerReference = new WeakReference(imageLoadListener);
    }

    /**
     * Open an input stream for the given URI and save it locally. Then, attempt to load a scaled
     * version of the bitmap and return it. If successful, the bitmap is saved at {@code filePath}.
     *
     * @param path           The URI to be opened, as a string in the first element.
     *
     * @return The scaled bitmap.
     */
    protected Bitmap loadFromUri(String... path) {
        Bitmap bmp = null;
        Uri uri = Uri.parse(path[0]);

        try {
            // A separate compressed copy is saved first. The returned bitmap is decoded again from
            // the URI.
            filePath = AttachmentHelper.saveUriAsJpeg(appContext, uri);
            // The bounds are the full display width and the display height less 100 dp.
            int maxHeight = MobihelpUtils.getDisplayHeight(appContext) - MobihelpUtils.dpToPx(appContext, 100);
            int maxWidth = MobihelpUtils.getDisplayWidth(appContext);
            bmp = AttachmentHelper.decodeSampledBitmap(appContext, uri, maxWidth, maxHeight);
        } catch (FileNotFoundException fnf){
            // The path shows null when saving the copy threw, and the saved path when decoding
            // threw.
            Log.e("MOBIHELP_WARNING" , "FileNotFoundException at " + filePath, fnf);
        }

        return bmp;
    }

    @Override
    protected Bitmap doInBackground(String... uri) {
        return loadFromUri(uri);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        filePath = null;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);

        if(listenerReference == null)
            return;
        ImageLoadListener imageLoadListener = (ImageLoadListener)listenerReference.get();
        if (imageLoadListener == null)
            return;
        // Needs both the bitmap and the saved copy; if either is missing, failure is reported.
        if (bmp == null || filePath == null)
            imageLoadListener.onLoadFailed();
        else
            imageLoadListener.onBitmapLoaded(bmp, filePath);
    }
}
