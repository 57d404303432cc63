/*
 * Shows a connection-problem banner as a Runnable. When run, it checks that the app is visible and
 * that the XMPP status still equals the stored expected value. Only then does it colour, label and
 * reveal the TextView, and set the shared VisibilityHelper's shown flag so that a later hide
 * through that helper clears it.
 */
package com.solrivia.ui.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.apache.android.xmpp.R;

/**
* Shows the internet problem banner when the app is visible and
* the xmpp connection still has the expected status.
*/
public final class ConnectionBanner
  implements Runnable {
    final VisibilityHelper helper;
    final int expectedStatus;
    final TextView view;
    final Resources resources;
    final int colorRes;
    final int textRes;

    public ConnectionBanner(
      final VisibilityHelper helper, final TextView view, final Resources resources)
    {
        super();
        this.helper = helper;
        this.expectedStatus = 3;
        this.view = view;
        this.resources = resources;
        this.colorRes = R.color.status_off;
        this.textRes = R.string.internet_problem_header;
    }

    @Override
    public final void run()
    {
        // The check happens at run time, not at construction, so a status that changed while the
        // task waited leaves the banner untouched.
        if (!App.isVisible() || XmppManager.getInstance().getStatus() != expectedStatus)
            return;
        view.setBackgroundColor(resources.getColor(colorRes));
        view.setText(resources.getString(textRes));

        helper.shown = true;
        view.setVisibility(View.VISIBLE);
    }

}
