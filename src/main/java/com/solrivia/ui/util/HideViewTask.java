/*
 * Runnable that hides a banner TextView through VisibilityHelper, which sets the view to GONE and
 * clears the shown flag.
 */
package com.solrivia.ui.util;

import android.widget.TextView;

/**
 * Hides the given view through the visibility helper.
 */
public final class HideViewTask
  implements Runnable
{
    final TextView view;
    final VisibilityHelper helper;

    public HideViewTask(final VisibilityHelper helper, final TextView view)
    {
        super();
        this.helper = helper;
        this.view = view;
    }

    @Override
    public final void run()
    {
        helper.hide(this.view);
    }
}
