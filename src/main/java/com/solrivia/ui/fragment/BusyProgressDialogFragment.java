package com.solrivia.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A busy dialog: an indeterminate spinner that the user cannot cancel.
 */
public final class BusyProgressDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		return dialog;
	}
}
