/*
 * A TextView that applies the font FontLoader returns for "labelUnspecified". Each constructor
 * calls applyFont right after the super constructor, so the font is set whichever constructor
 * creates the label.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solrivia.ui.util.FontLoader;

/**
 * A label in the app font ("labelUnspecified").
 */
public class JLabel extends TextView {

    public JLabel(Context context) {
        super(context);
        applyFont();
    }

    public JLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public JLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        // In layout editor previews the font lookup is skipped and the default typeface stays.
        if (isInEditMode()) {
            return;
        }
        final Typeface typeface = FontLoader.getTypeface("labelUnspecified");
        // When FontLoader finds no typeface, the label keeps its default font.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
