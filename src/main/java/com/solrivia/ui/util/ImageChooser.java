/*
 * Shows the given profile image dialog for the current user's own address. It first removes any
 * dialog already tagged "tag_image_chooser" in the same transaction, so only one is shown at a
 * time.
 */
package com.solrivia.ui.util;

import android.app.Fragment;
import android.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import app.chat.model.UserRec;
import app.profile.Jid;
import com.solrivia.ui.fragment.ProfileImageDialog;

public final class ImageChooser {
	
	public static <T extends Fragment> void showImageChooser(final T from, final ProfileImageDialog dialog) {
		
		Jid jid = null;
		try {
			// Returns quietly when the user's address is not set, so no dialog appears.
			jid = UserRec.getAddress();
		} catch (UserRec.JidNotSetException e) {
			return;
		}

		final FragmentTransaction ft = from.getFragmentManager().beginTransaction();
		final Fragment prev = from.getFragmentManager().findFragmentByTag("tag_image_chooser");
		if (prev != null) {
			ft.remove(prev);
		}
		dialog.jid = jid;
		try {
			// Showing after the host's state is saved throws IllegalStateException; it is logged
			// to Crashlytics and no dialog appears.
			dialog.show(ft, "tag_image_chooser");
		} catch (IllegalStateException e) {
			Crashlytics.logException(e);
		}
	}
}
