/*
 * Relative layout that re-applies its background colour at construction and on every draw. The
 * colour is either an explicit one set through setThemeColor or, when none is set, the current
 * ThemeHelper theme colour.
 */
package com.solrivia.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solrivia.ui.util.ThemeHelper;

/**
 * Relative layout that corrects it's background color based on theme.
 */
public class ThemedRelativeLayout extends RelativeLayout {

    private Integer appliedColor = null;
    private Integer themeColor = null;

    public ThemedRelativeLayout(final Context context) {
        super(context);
        applyTheme();
    }

    public ThemedRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    public ThemedRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyTheme();
    }

    public void setThemeColor(final Integer color) {
        themeColor = color;
        applyTheme();
    }

    /**
     * Returns the last explicitly applied colour, so it is null while the layout follows the
     * theme.
     */
    public Integer getThemeColor() {
        return appliedColor;
    }

    private void applyTheme() {
        if (themeColor == null) {
            // Skipped in the layout editor; appliedColor is reset so that any later explicit
            // colour is applied.
            if (!isInEditMode()) {
                setBackgroundColor(ThemeHelper.getThemeColor());
                appliedColor = null;
            }
        } else if (!themeColor.equals(appliedColor)) {
            setBackgroundColor(themeColor);
            appliedColor = themeColor;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        applyTheme();
    }
}
