/*
 * Keeps at most one SweetAlertDialog across the app in static fields. The public showDialog
 * overloads put what the dialog shows into a Bundle, and show builds the dialog from it. The
 * yes/no and rate helpers add buttons and listeners to the result. onSaveInstanceState,
 * onRestoreInstanceState and onDestroy carry the Bundle across activity recreation.
 * onSaveInstanceState must run before onDestroy, because hideDialog clears the Bundle.
 */
package com.weltenix.imnotme;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Shows one SweetAlertDialog at a time: each show replaces the dialog that is up.
 */
public class DialogHelper {
    /**
     * The dialog now up, or null; each show replaces it and hideDialog clears it.
     */
    private static Dialog sDialog;
    /**
     * What sDialog was built from; it is saved in the activity state so the dialog can be rebuilt.
     */
    private static Bundle sState;
    /**
     * Taken from the activity on every show, so a restore can register lifecycle callbacks. It is
     * null if no dialog was shown since the process started, and then nothing is restored.
     */
    private static Application sApplication;

    /** A SweetAlertDialog that can trade its buttons for image buttons or add a third one. */
    public static class Dialog extends SweetAlertDialog {
        /**
         * Pending image buttons: three resource ids, where 0 means none, with their click
         * listeners at the same index.
         */
        private int[] mImages;
        private View.OnClickListener[] mImageClicks;
        /**
         * Pending third text button and its listener; addButtons adds it and then clears the text.
         */
        private String mThirdText;
        private View.OnClickListener mThirdClick;

        public Dialog(Context context, int alertType) {
            super(context, alertType);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adds buttons asked for before the views existed; enableImageButtons and
            // showRateDialog may run before this.
            addButtons();
        }

        /** Replaces OK/cancel with image buttons; a null middle image leaves that one out. */
        public void enableImageButtons(int leftImage, View.OnClickListener leftClick, Integer middleImage,
                                       View.OnClickListener middleClick, int rightImage, View.OnClickListener rightClick) {
            // A null middle image becomes 0, which addButtons skips, so only two image buttons
            // appear.
            mImages = new int[]{leftImage, middleImage == null ? 0 : middleImage, rightImage};
            mImageClicks = new View.OnClickListener[]{leftClick, middleClick, rightClick};
            addButtons();
        }

        private void addButtons() {
            Button confirm = (Button) findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
            // Before onCreate the button views do not exist; the pending buttons stay stored until
            // onCreate calls this again.
            if (confirm == null)
                return;
            ViewGroup row = (ViewGroup) confirm.getParent();
            if (mImages != null) {
                confirm.setVisibility(View.GONE);
                showCancelButton(false);
                for (int i = 0; i < 3; i++) {
                    if (mImages[i] == 0)
                        continue;
                    ImageButton button = new ImageButton(getContext());
                    button.setImageResource(mImages[i]);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setOnClickListener(mImageClicks[i]);
                    row.addView(button);
                }
                // Clearing the pending state after adding keeps a later call from adding the same
                // buttons twice.
                mImages = null;
            }
            if (mThirdText != null) {
                Button cancel = (Button) findViewById(cn.pedant.SweetAlert.R.id.cancel_button);
                Button button = new Button(getContext());
                // newDrawable gives this button its own drawable, so its pressed state is not
                // shared with the cancel button.
                button.setBackgroundDrawable(cancel.getBackground().getConstantState().newDrawable());
                button.setTextColor(cancel.getTextColors());
                // getTextSize returns pixels, so the pixel unit keeps the cancel button's size
                // unchanged.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancel.getTextSize());
                button.setLayoutParams(new ViewGroup.MarginLayoutParams(cancel.getLayoutParams()));
                button.setText(mThirdText);
                button.setOnClickListener(mThirdClick);
                // Index 0 puts the third button first in the row.
                row.addView(button, 0);
                mThirdText = null;
            }
        }
    }

    public static Dialog getDialog() {
        return sDialog;
    }

    /**
     * The overloads that take a resource id resolve it to text here, so the saved state holds the
     * final message string.
     */
    public static void showDialog(Activity activity, int type, int titleRes, int messageRes) {
        showDialog(activity, type, titleRes, activity.getString(messageRes), null, false, false);
    }

    public static void showDialog(Activity activity, int type, int titleRes, String message) {
        showDialog(activity, type, titleRes, message, null, false, false);
    }

    public static void showDialog(Activity activity, int type, int titleRes, int messageRes, String details, boolean showDetails) {
        showDialog(activity, type, titleRes, activity.getString(messageRes), details, showDetails, false);
    }

    public static void showDialog(Activity activity, int type, int titleRes, String message, String details, boolean showDetails) {
        showDialog(activity, type, titleRes, message, details, showDetails, false);
    }

    /** stay: only its button closes the dialog, not Back or a touch outside. */
    public static void showDialog(Activity activity, int type, int titleRes, int messageRes, String details,
                                  boolean showDetails, boolean stay) {
        showDialog(activity, type, titleRes, activity.getString(messageRes), details, showDetails, stay);
    }

    private static void showDialog(Activity activity, int type, int titleRes, String message, String details,
                                   boolean showDetails, boolean stay) {
        // The title is kept as a resource id and resolved on each show; the message is kept as
        // text.
        Bundle state = new Bundle();
        state.putInt("type", type);
        state.putInt("title", titleRes);
        state.putString("message", message);
        state.putString("details", details);
        state.putBoolean("showDetails", showDetails);
        state.putBoolean("stay", stay);
        show(activity, state);
    }

    private static void show(Activity activity, Bundle state) {
        // The previous dialog is dismissed first, so only one dialog is up at a time.
        hideDialog();
        sApplication = activity.getApplication();
        String message = state.getString("message");
        String details = state.getString("details");
        // Example: message "Failed" with details "E42" shows "Failed\n\nE42"; an empty message
        // shows just "E42". With showDetails false the details are not shown but stay in the
        // state.
        if (state.getBoolean("showDetails") && !TextUtils.isEmpty(details))
            message = TextUtils.isEmpty(message) ? details : message + "\n\n" + details;
        sDialog = new Dialog(activity, state.getInt("type"));
        sDialog.setOwnerActivity(activity);
        sDialog.setTitleText(activity.getString(state.getInt("title")));
        if (!TextUtils.isEmpty(message))
            sDialog.setContentText(message);
        // A dialog with stay set, or any progress dialog, ignores Back and touches outside it.
        sDialog.setCancelable(!state.getBoolean("stay") && state.getInt("type") != SweetAlertDialog.PROGRESS_TYPE);
        // The state is set before show, so a save made while the dialog is up finds it.
        sState = state;
        sDialog.show();
    }

    public static void hideDialog() {
        if (sDialog != null) {
            // dismiss is only called on a dialog still showing; the fields are cleared either way.
            if (sDialog.isShowing())
                sDialog.dismiss();
            sDialog = null;
        }
        sState = null;
    }

    /**
     * The three callbacks run as follows: rated on confirm, before the store page opens; later on
     * the cancel button or on Back/outside; never on the third button. Each button hides the
     * dialog first. hideDialog uses dismiss, which does not fire the cancel listener, so later
     * runs only once.
     */
    public static void showRateDialog(final Activity activity, final Runnable later, final Runnable never, final Runnable rated) {
        showDialog(activity, SweetAlertDialog.NORMAL_TYPE, R.string.rate_title, R.string.rate_message);
        sDialog.setConfirmText(activity.getString(R.string.rate_now));
        sDialog.setCancelText(activity.getString(R.string.rate_later));
        // show has already created the dialog's views, so the addButtons call below adds the third
        // button at once.
        sDialog.mThirdText = activity.getString(R.string.rate_never);
        sDialog.mThirdClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                never.run();
            }
        };
        sDialog.addButtons();
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                hideDialog();
                rated.run();
                try {
                    // Opens the store app's page; if no app handles the market: link, the store
                    // web page opens instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                hideDialog();
                later.run();
            }
        });
        sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                later.run();
            }
        });
    }

    /**
     * A null yesText or noText falls back to the yes and no strings; the dialog is a warning.
     */
    public static void showYesNoDialog(Activity activity, int title, int message, Integer yesText, Integer noText,
                                       Runnable yes, Runnable no) {
        showYesNoDialog(activity, SweetAlertDialog.WARNING_TYPE, title, message,
                yesText == null ? R.string.yes : yesText, noText == null ? R.string.no : noText, yes, no);
    }

    /** A null runnable just closes the dialog. */
    public static void showYesNoDialog(Activity activity, int type, int title, int message, int yesText, int noText,
                                       final Runnable yes, final Runnable no) {
        // The type given here decides the icon; the dialog can be cancelled, since stay is false.
        showDialog(activity, type, title, message);
        sDialog.setConfirmText(activity.getString(yesText));
        sDialog.setCancelText(activity.getString(noText));
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                hideDialog();
                if (yes != null)
                    yes.run();
            }
        });
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                hideDialog();
                if (no != null)
                    no.run();
            }
        });
    }

    /** Keeps what the dialog up showed, to show it again on the recreated activity. */
    public static void onSaveInstanceState(Bundle outState) {
        if (sDialog != null && sState != null)
            outState.putBundle("DialogHelper.state", sState);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        // The lookup key must match the one written in onSaveInstanceState.
        final Bundle state = savedInstanceState.getBundle("DialogHelper.state");
        if (state == null || sApplication == null)
            return;
        // The dialog is rebuilt on the next activity that resumes, once its window can show a
        // dialog. The callback removes itself first, so it fires a single time.
        sApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                sApplication.unregisterActivityLifecycleCallbacks(this);
                show(activity, state);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The dialog's window goes with its activity, unless another activity has shown one since. */
    public static void onDestroy() {
        // Example: on a rotation the owner is changing configurations, so the dialog is hidden
        // here and shown again by onRestoreInstanceState. A dialog owned by another live activity
        // is left up.
        Activity owner = sDialog == null ? null : sDialog.getOwnerActivity();
        if (owner == null || owner.isFinishing() || owner.isChangingConfigurations())
            hideDialog();
    }
}
