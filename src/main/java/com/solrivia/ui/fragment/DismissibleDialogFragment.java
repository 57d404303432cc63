/*
 * Dialog fragment that lets one outside listener hear about dismissal after the framework's own
 * handling; a new listener replaces the old one, and null turns it off.
 */
package com.solrivia.ui.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;

public abstract class DismissibleDialogFragment extends DialogFragment {
	protected DialogInterface.OnDismissListener dismissListener = null;

	public final void setDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}
}
