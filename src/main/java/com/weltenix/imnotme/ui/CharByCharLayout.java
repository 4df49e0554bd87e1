package com.weltenix.imnotme.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a text one character after another, each fading in delay ms after the one before.
 */
public class CharByCharLayout extends LinearLayout {
    public CharByCharLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** append keeps the characters already shown, else they are replaced. */
    public void animateText(String text, int delay, Typeface typeface, boolean append) {
        if (!append)
            removeAllViews();
        for (int i = 0; i < text.length(); i++) {
            TextView view = new TextView(getContext());
            view.setText(String.valueOf(text.charAt(i)));
            view.setTypeface(typeface);
            view.setTextColor(Color.WHITE);
            view.setTextSize(20);
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(delay * 5);
            fadeIn.setStartOffset(i * delay);
            fadeIn.setFillBefore(true);
            view.startAnimation(fadeIn);
            addView(view);
        }
    }
}
