/*
 * Shows a captcha picture and a text field in a dialog and passes the user's input to a
 * GiftFragmentInteractionListener, which does the claiming and calls back showInvalidCaptcha,
 * showProgress and the other view methods. show scales the given background view down and starts a
 * captcha load; dismiss scales it back to 1 with a 300 ms animation. reloadCaptcha fetches the
 * image on a new thread and posts the result to the main looper through mHandler. Every view is
 * looked up once in the constructor, so the layout needs all of these ids.
 */
package com.weltenix.imnotme.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;

/**
 * The gift: the back end's captcha picture, a field for its text and a button that claims the gift
 * credits with it. While it shows, the view behind it is shrunk a little.
 */
public class GiftDialog extends Dialog implements View.OnClickListener {
    public interface GiftFragmentInteractionListener {
        void onGiftCaptchaEntered(String captchaText);

        void onRefreshCaptchaClicked();
    }

    /**
     * Applied to both axes of the background view while the dialog shows; 0.9 shrinks it by a
     * tenth.
     */
    private static final float BACKGROUND_SCALE = 0.9f;
    private final boolean mShowAnimation;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mAnimateView;
    private GiftFragmentInteractionListener mListener;
    private final ImageView mCaptchaImage;
    private final EditText mCaptchaText;
    private final View mProgress;
    private final View mOkButton;
    private final View mInvalidCaptcha;

    public GiftDialog(Activity activity, View animateView, boolean showAnimation) {
        super(activity);
        mAnimateView = animateView;
        // Decides only whether showing animates; dismissing always animates.
        mShowAnimation = showAnimation;
        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gift);
        ((TextView) findViewById(R.id.gift_message)).setText(activity.getString(R.string.gift_message,
                Server.getInstance(activity).getGiftCredits()));
        mCaptchaImage = (ImageView) findViewById(R.id.gift_captcha_image);
        mCaptchaText = (EditText) findViewById(R.id.gift_captcha_text);
        mProgress = findViewById(R.id.gift_progress);
        mInvalidCaptcha = findViewById(R.id.gift_invalid_captcha);
        mOkButton = findViewById(R.id.gift_ok);
        mOkButton.setOnClickListener(this);
        findViewById(R.id.gift_refresh).setOnClickListener(this);
    }

    public void setAnimateView(View view) {
        mAnimateView = view;
    }

    public void setListener(GiftFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        scaleBackground(BACKGROUND_SCALE, mShowAnimation);
        reloadCaptcha();
    }

    @Override
    public void dismiss() {
        scaleBackground(1f, true);
        super.dismiss();
    }

    private void scaleBackground(float scale, boolean animate) {
        // With no view set, there is nothing to scale and the dialog shows as usual.
        if (mAnimateView == null)
            return;
        // A duration of 0 jumps straight to the target scale.
        mAnimateView.animate().scaleX(scale).scaleY(scale).setDuration(animate ? 300 : 0);
    }

    @Override
    public void onClick(View v) {
        // Any click hides the invalid-captcha notice first, even when no listener is set.
        mInvalidCaptcha.setVisibility(View.GONE);
        if (mListener == null)
            return;
        // Only the OK and refresh buttons carry this listener, so any view other than OK counts as
        // refresh.
        if (v == mOkButton)
            mListener.onGiftCaptchaEntered(getCaptchaText());
        else
            mListener.onRefreshCaptchaClicked();
    }

    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void clearCaptchaText() {
        mCaptchaText.setText("");
    }

    public void setButtonEnabled(boolean enabled) {
        mOkButton.setEnabled(enabled);
    }

    /**
     * Loads the account's current captcha picture from the back end, off the main thread.
     */
    public void reloadCaptcha() {
        final Server server = Server.getInstance(getContext());
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Any failure, including a null byte array, leaves bitmap null. The picture is
                    // then cleared rather than the old one kept.
                    byte[] png = server.getCaptchaImage();
                    bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                } catch (Exception e) {
                    Log.e("GiftDialog", "captcha not loaded", e);
                }
                final Bitmap captcha = bitmap;
                // Views may be touched only on the main thread, so hiding the progress and setting
                // the picture are posted there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        mCaptchaImage.setImageBitmap(captcha);
                    }
                });
            }
        }).start();
    }

    public void showInvalidCaptcha() {
        mInvalidCaptcha.setVisibility(View.VISIBLE);
        // The field is emptied so the answer to the new picture starts from a blank field.
        clearCaptchaText();
    }

    public String getCaptchaText() {
        return mCaptchaText.getText().toString();
    }

    public void setCaptchaText(String text) {
        mCaptchaText.setText(text);
    }
}
