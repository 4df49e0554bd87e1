/*
 * A small working replacement for the UndoBar library (com.jensdriller.libs.undobar), which no
 * registry serves; written from the app's calls only. show() lays a bar with the message and an
 * "Undo" button over the bottom of the activity's content: Undo removes it and calls
 * Listener.onUndo, otherwise it goes after a few seconds and calls Listener.onHide.
 */
package com.jensdriller.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBar {
    private static final long DURATION = 5000;

    public interface Listener {
        void onHide();

        void onUndo(Parcelable token);
    }

    public static class Builder {
        private final Activity mActivity;
        private CharSequence mMessage;
        private Listener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public void show() {
            final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            final LinearLayout bar = new LinearLayout(mActivity);
            int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
            bar.setPadding(pad, pad / 2, pad / 2, pad / 2);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(0xEE323232);
            TextView message = new TextView(mActivity);
            message.setText(mMessage);
            message.setTextColor(Color.WHITE);
            bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button undo = new Button(mActivity);
            undo.setText("Undo");
            undo.setTextColor(0xFF80CBC4);
            undo.setBackgroundColor(Color.TRANSPARENT);
            bar.addView(undo);
            final Runnable hide = new Runnable() {
                @Override
                public void run() {
                    content.removeView(bar);
                    if (mListener != null)
                        mListener.onHide();
                }
            };
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bar.removeCallbacks(hide);
                    content.removeView(bar);
                    if (mListener != null)
                        mListener.onUndo(null);
                }
            });
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            bar.postDelayed(hide, DURATION);
        }
    }
}
