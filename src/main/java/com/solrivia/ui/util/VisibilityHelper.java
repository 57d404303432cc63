package com.solrivia.ui.util;

import android.view.View;

/**
 * Helper class for keeping track of the visibility state
 * of a banner view.
 */
public final class VisibilityHelper
{
    private static VisibilityHelper instance = null;
    
    /**
     * Set true by ConnectionBanner.run and false by hide.
     */
    public boolean shown = false;
    
    /**
     * Lazily creates a single instance. Synchronized so that concurrent first calls share it.
     */
    public static synchronized VisibilityHelper getInstance()
    {
        if (instance == null)
            instance = new VisibilityHelper();
        return instance;
    }
    
    private VisibilityHelper()
    { super(); }
    
    public final void hide(View banner)
    {
        banner.setVisibility(View.GONE);
        shown = false;
    }
}
