/*
 * A Button that applies the font FontLoader returns for "buttonUnspecified". All three
 * constructors call the super constructor first and then applyFont, so the font is set no matter
 * which constructor layout inflation or code uses.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrivia.ui.util.FontLoader;

/**
 * A button in the app font ("buttonUnspecified").
 */
public class JButton extends Button {

    public JButton(Context context) {
        super(context);
        applyFont();
    }

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public JButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        // Layout editor previews skip the font lookup and show the default typeface.
        if (isInEditMode()) {
            return;
        }
        final Typeface typeface = FontLoader.getTypeface("buttonUnspecified");
        // A null typeface from FontLoader leaves the button's existing font in place.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /** Sets the button's background. */
    public void setDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }
}
