/*
 * An EditText that applies the font FontLoader returns for "editUnspecified". Each constructor
 * calls applyFont right after the super constructor, so the font is set whichever constructor
 * creates the field.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solrivia.ui.util.FontLoader;

/**
 * An input field in the app font ("editUnspecified").
 */
public class JEdit extends EditText {

    public JEdit(Context context) {
        super(context);
        applyFont();
    }

    public JEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public JEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        // In layout editor previews the font lookup is skipped and the default typeface stays.
        if (isInEditMode()) {
            return;
        }
        final Typeface typeface = FontLoader.getTypeface("editUnspecified");
        // When FontLoader finds no typeface, the field keeps its default font.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
