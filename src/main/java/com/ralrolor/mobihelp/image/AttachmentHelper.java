/*
 * Static helpers for image attachments: decode content or file images with power-of-two
 * subsampling, save them as JPEG files in the app-private notes directory, download remote images
 * there, and attach saved paths to ticket or note requests. For display, loadImage checks the
 * ImageCache first, cancelPotentialWork drops a view's stale BitmapWorkerTask, and each new task
 * is tied to its view through an AsyncDrawable, so only the latest load sets the image. Picked
 * images pass through saveUriAsJpeg, which subsamples anything beyond an orientation-aware
 * 1920x1080 bound, and then attachFile, which enforces the network buffer size limit.
 */
package com.ralrolor.mobihelp.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.ApiLevelChecker;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.message.NotesRequest;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.TicketCreateRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class AttachmentHelper {

    /**
     * Matched as plain suffixes of the lowercased reference, with no dot required before them.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    /**
     * Returns 60% of the shorter display side, so a 1080x1920 display gives 648; without a context
     * it returns 0.
     */
    public static int getTargetSize(Context context) {
        if(context == null)
            return 0;

        int w = MobihelpUtils.getDisplayWidth(context);
        int h = MobihelpUtils.getDisplayHeight(context);
        return (w > h) ? (int)(h * 0.6) : (int)(w * 0.6);
    }

    /**
     * Wraps a GET_CONTENT image picker in a chooser titled from resources; returns null without a
     * context.
     */
    public static Intent createPickImageIntent(Context context) {
        if(context == null)
            return null;

        Intent result;
        result = new Intent();
        result.setAction(Intent.ACTION_GET_CONTENT);
        result.setType("image/*");
        result = Intent.createChooser(result,
                context.getString(R.string.mobihelp_dialog_select_picture_title));
        return result;
    }

    /**
     * Size in whole kilobytes, rounded down, which is the unit the LRU cache weighs entries in; a
     * 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes and gives 3906.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSizeKb(Bitmap bitmap) {
        if(ApiLevelChecker.hasHoneycombMr1())
        {
            return bitmap.getByteCount() / 1024;
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    // Scales down to fit 1920x1080, in the image's own orientation
    private static int calculateSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Images taller than wide get a 1080-wide, 1920-high bound and all others get 1920x1080,
        // so square images count as landscape.
        int required_height = (height > width) ? 1920 : 1080;
        int required_width = (height > width) ? 1080 : 1920;
        int result = 1;

        if(height > required_height || width > required_width)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Stops at the first power of two at which both halved sides fit, so a decoded side
            // can exceed the bound by up to two times. For 4000x3000, the halves are 2000x1500; a
            // sample of 1 fails because 1500 > 1080, and a sample of 2 passes, decoding at
            // 2000x1500.
            while(halfHeight / result > required_height || halfWidth / result > required_width)
                result *= 2;
        }

        return result;
    }

    /**
     * The height bound follows the image's own aspect ratio, so only the width really constrains.
     * For a 3000-wide, 2000-high image and width 600, the ratio is about 0.667 and the bound is
     * 600x400.
     */
    private static int calculateSampleSizeForWidth(BitmapFactory.Options boundsOptions, int desiredWidth) {
        float ratio = (float)boundsOptions.outHeight / boundsOptions.outWidth;

        return calculateSampleSizeForBounds(boundsOptions, desiredWidth, (int)(desiredWidth * ratio));
    }

    private static int calculateSampleSizeForBounds(BitmapFactory.Options boundsOptions, int maxWidth, int maxHeight) {
        int result = 1;

        // A failed bounds decode leaves zero dimensions; returning 1 skips the loop and leaves
        // success or failure to the full decode.
        if(boundsOptions.outHeight == 0 || boundsOptions.outWidth == 0)
            return result;

        final int height = boundsOptions.outHeight;
        final int width = boundsOptions.outWidth;

        if(height > maxHeight || width > maxWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Continuing the 3000x2000 example with a 600x400 bound: the halves are 1500x1000, the
            // sample grows 1, 2, 4, and decoding at 4 gives 750x500.
            while(halfHeight / result > maxHeight || halfWidth / result > maxWidth)
                result *= 2;
        }

        return result;
    }

    /**
     * Opens the URI twice, because the bounds-only pass consumes its stream while reading
     * dimensions without allocating pixels. Returns null on a missing argument or a bound below 1,
     * and throws if the resolver cannot open the URI.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws FileNotFoundException {
        if(context == null || uri == null || maxHeight < 1 || maxWidth < 1) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(boundsStream, null, bounds);
        close(boundsStream);

        int sampleSize = calculateSampleSizeForBounds(bounds, maxWidth, maxHeight);
        InputStream is = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = decodeStreamWithSampleSize(is, sampleSize);
        close(is);
        return bitmap;
    }

    /**
     * Closes a stream that has been read or written; a failure to close loses nothing.
     */
    private static void close(Closeable stream) {
        try {
            if(stream != null)
                stream.close();
        } catch (Exception e) {
            // nothing to be done
        }
    }

    private static Bitmap decodeStreamWithSampleSize(InputStream is, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Returns null when the view is null, when its drawable is not an AsyncDrawable, or when the
     * weakly held task is gone.
     */
    public static BitmapWorkerTask getBitmapWorkerTaskFor(ImageView imageView) {
        if(imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if(drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable)drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Writes a JPEG at the given quality (0–100) into the app-private notes directory, replacing
     * any file of that name, and returns its absolute path; returns null on a bad argument or any
     * failure.
     */
    public static String saveBitmapToFile(Context context, Bitmap bmp, int quality, String fileName) {
        if (context == null || bmp == null || fileName == null || fileName.isEmpty())
            return null;

        // notes directory
        File directory = context.getApplicationContext().getDir("notes", Context.MODE_PRIVATE);
        File destFile = new File(directory, fileName);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);
            // A failed write gives null, as a failed open does, so no missing or partial file is
            // attached.
            if(!bmp.compress(Bitmap.CompressFormat.JPEG, quality, outputStream))
                return null;
            // Closing inside the try makes an error while closing return null; the second close in
            // finally then does no harm.
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(outputStream);
        }

        return destFile.getAbsolutePath();
    }

    /**
     * Re-encodes a picked image as a new quality-30 JPEG and returns its path. Images beyond the
     * orientation-aware bound are subsampled first, others decode at full size, and a failed
     * decode yields null through saveBitmapToFile.
     */
    public static String saveUriAsJpeg(Context context, Uri uri) throws FileNotFoundException {
        if(context == null || uri == null)
            return null;
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(boundsStream, null, bounds);
        close(boundsStream);

        int bitmapHeight = bounds.outHeight;
        int bitmapWidth = bounds.outWidth;

        InputStream is = context.getContentResolver().openInputStream(uri);
        if(isLargerThanScreen(bitmapHeight, bitmapWidth)){
            bitmap = decodeStreamWithSampleSize(is, calculateSampleSize(bounds));
        } else {
            bitmap = BitmapFactory.decodeStream(is);
        }
        close(is);

        String fileName = generateImageFileName();

        return saveBitmapToFile(context, bitmap, 30, fileName);
    }

    /**
     * Shows a cached bitmap at once. Otherwise it starts a background decode, unless the view's
     * current task already loads the same reference. Any null argument or a width below 1 does
     * nothing.
     */
    public static void loadImage(Context context, ImageCache imageCache, ImageView imageView, String imageRef, int desiredWidth) {
        if(context == null || imageCache == null || imageView == null || imageRef == null || desiredWidth < 1)
            return;

        Bitmap bitmap = imageCache.get(imageRef);

        if(bitmap != null)
            imageView.setImageBitmap(bitmap);
        else if(cancelPotentialWork(imageView, imageRef)) {
            BitmapWorkerTask task = new BitmapWorkerTask(context, imageCache, imageView, desiredWidth);
            // The placeholder has no bitmap but records the task, so later calls and the task's
            // own onPostExecute can tell which load owns the view.
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(imageRef);
        }
    }

    /**
     * Stores the path on a TicketCreateRequest or NotesRequest only for image file names within
     * the network buffer limit; a file that is too large only shows a toast. A non-positive buffer
     * size disables the limit, and a missing file has length 0, so it passes the check.
     */
    public static void attachFile(Context context, Request request, String imageRef) {
        if(context == null)
            return;

        if(imageRef != null) {
            File file = new File(imageRef);
            long fileSize = file.length();
            long maxNetworkBufferSize = MobihelpUtils.getNetworkBufferSize(context);

            if(isImageFile(imageRef)) {
                if (maxNetworkBufferSize > 0 && fileSize > maxNetworkBufferSize) {
                    Log.d("MOBIHELP", "Attachment file size (bytes) => " + file.length());
                    Toast.makeText(context, context.getString(R.string.mobihelp_error_attachment_too_large),
                            Toast.LENGTH_LONG).show();
                } else if (request instanceof TicketCreateRequest)
                    ((TicketCreateRequest) request).setAttachmentFilePath(imageRef);
                else if (request instanceof NotesRequest)
                    ((NotesRequest) request).setAttachmentFilePath(imageRef);
            }
        }
    }

    /**
     * Uses the same orientation-aware bound as calculateSampleSize: a 1080-wide, 1920-high image
     * is not larger, but a 1200x1200 image is, because 1200 > 1080.
     */
    private static boolean isLargerThanScreen(int outHeight, int outWidth) {
        int required_height = (outHeight > outWidth) ? 1920 : 1080;
        int required_width = (outHeight > outWidth) ? 1080 : 1920;
        return outHeight > required_height || outWidth > required_width;
    }

    public static boolean isLocalUri(Uri uri) {
        if(uri == null)
            return false;
        return (uri.toString().startsWith("content://") || uri.toString().startsWith("file://"));
    }

    /**
     * Cancels the task bound to the view unless it already loads the same image.
     *
     * @return true if a new load should be started
     */
    public static boolean cancelPotentialWork(ImageView imageView, String imageRef) {
        // Cancels the task when its reference is different or still null, which it is until the
        // background decode has started. Only an exact match keeps the running load and returns
        // false.
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTaskFor(imageView);

        if(bitmapWorkerTask != null) {
            String taskImageRef = bitmapWorkerTask.getImageUrl();
            if((taskImageRef == null)||(taskImageRef.isEmpty())||(!taskImageRef.equals(imageRef))) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a file reference has one of the image extensions defined as
     * {@code IMAGE_EXTENSIONS}
     *
     * @param imageRef
     */
    public static boolean isImageFile(String imageRef) {
        // The reference must not be null, since toLowerCase is called on it directly; attachFile
        // checks for null first.
        for(String extension : IMAGE_EXTENSIONS) {
            if(imageRef.toLowerCase(Locale.ENGLISH).endsWith(extension))
                return true;
        }
        return false;
    }

    /**
     * Checks only the last path segment, so a query string is ignored; null or empty input, or a
     * URI without a path, gives false.
     */
    public static boolean isImageUri(String uriString){
        if(uriString != null && !uriString.isEmpty()){
            Uri uri = Uri.parse(uriString);
            String lastPathSegment = uri.getLastPathSegment();
            for(String extension : IMAGE_EXTENSIONS){
                if(lastPathSegment != null && lastPathSegment.toLowerCase(Locale.ENGLISH).endsWith(extension))
                    return true;
            }
        }
        return false;
    }

    /**
     * The first decode only fills in dimensions and returns null. The second decode samples the
     * image to roughly desiredWidth, and a missing or unreadable file gives null.
     */
    public static Bitmap decodeSampledFile(Context context, String filePath, int desiredWidth) {
        Bitmap result;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        result = BitmapFactory.decodeFile(filePath, options);

        int sampleSize = calculateSampleSizeForWidth(options, desiredWidth);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        result = BitmapFactory.decodeFile(filePath, options);

        return result;
    }

    /**
     * Copies an HTTPS URL into a time-named file in the notes directory. Returns null on a non-200
     * response or on any exception, which is logged; a plain http URL fails the cast and is
     * treated the same way.
     */
    public static String downloadImage(Context context, String imageUri) {
        if(context == null)
            return null;

        String filePath = null;
        HttpsURLConnection urlConnection = null;

        try {
            URL imageURL = new URL(imageUri);
            urlConnection = (HttpsURLConnection) imageURL.openConnection();

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                String fileName = generateImageFileName();

                // notes directory
                File directory = context.getApplicationContext().getDir("notes", Context.MODE_PRIVATE);
                File destFile = new File(directory, fileName);
                FileOutputStream outputStream = null;

                outputStream = new FileOutputStream(destFile);

                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                inputStream.close();
                outputStream.close();

                filePath = destFile.getAbsolutePath();
            }

            Log.d("MOBIHELP", "filePath = " + filePath);

        } catch (Exception e) {
            Log.e("MOBIHELP", "Exception occured", e);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return filePath;
    }

    /**
     * Millisecond timestamp formatted with a fixed US locale, so the digits do not vary with the
     * device language.
     */
    private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

    public static String generateImageFileName() {
        Calendar calendar = Calendar.getInstance();
        return "IMG_"+FILE_NAME_FORMAT.format(calendar.getTime())+".jpg";
    }

}
