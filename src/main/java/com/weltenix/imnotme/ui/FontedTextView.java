package com.weltenix.imnotme.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Font Awesome icon font, so its text shows glyphs such as "\uf1e0".
 */
public class FontedTextView extends TextView {
    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf"));
    }
}
