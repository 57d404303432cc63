package com.solrivia.ui.fragment.friends;

import android.view.View;

import com.solrivia.app.AppUtils;

import org.apache.android.xmpp.R;

/**
 * Sets the save button label to the checked count, e.g. 3 gives "<unblock> (3)". A count of 0 or
 * less hides the button with INVISIBLE, which keeps its layout space.
 */
public final class BlockedContactsFragment$1 implements Runnable 
{
	
	public BlockedContactsFragment$1(final BlockedContactsFragment blockedContactsFragment, final int count) 
	{
		this.fragment = blockedContactsFragment;
		this.count = count;
	}
	
	final BlockedContactsFragment fragment;
	final int count; 
	
	@Override
	public final void run() {
        // getString throws IllegalStateException when the fragment has no activity; that is caught
        // below.
        if (!fragment.isDetached()) {
            try {
                if (count > 0) {
                    fragment.saveButton.setVisibility(View.VISIBLE);
                    fragment.saveButton.setText(fragment.getString(R.string.unblock) + " (" + AppUtils.formatInt(count) + ")");
                } else {
                	fragment.saveButton.setVisibility(View.INVISIBLE);
                	fragment.saveButton.setText(fragment.getString(R.string.unblock));
                }
            } catch (IllegalStateException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }
}
