/*
 * Dialog fragment helpers that build a two-button alert from string resources or plain text, and
 * read the profile ID passed in the arguments. The show methods only build the Dialog and return
 * it; showing it is left to the caller.
 */
package com.solrivia.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.solrivia.app.AppUtils;

import app.profile.Jid;

import org.apache.android.xmpp.R;

public class AlertDialogFragment extends DismissibleDialogFragment {
	public final Jid getJid() {
		// Requires the "solrivia_param_jid" argument. Without arguments this throws.
		return new Jid(getArguments().getString("solrivia_param_jid"));
	}

	public final Dialog showAlert(int titleId, int descId, int buttonId, Runnable onConfirmRunnable) {
		return showMessageAlert(getString(titleId), getString(descId), buttonId, onConfirmRunnable);
	}

	/**
	 * format is passed as the single format argument of the description string resource.
	 */
	public final Dialog showFormattedAlert(int titleId, int descId, String format, int buttonId, Runnable onConfirmRunnable) {
		return showMessageAlert(getString(titleId), getString(descId, format), buttonId, onConfirmRunnable);
	}

	public final Dialog showMessageAlert(String title, String description, int buttonResId, Runnable onConfirmRunnable) {
		return createAlertDialog(title, description, buttonResId, onConfirmRunnable, null);
	}

	public final Dialog createAlertDialog(String title, String description, int buttonResId, final Runnable onConfirmRunnable, final Runnable onCancelRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A null or empty title leaves the dialog without a title.
		if (AppUtils.isNotEmpty(title)) {
			builder.setTitle(title);
		}

		builder.setMessage(description)
		.setPositiveButton(buttonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The confirm runnable goes through AppUtils.execute2 instead of running inline;
				// AlertDialog buttons close the dialog by themselves.
				AppUtils.execute2(onConfirmRunnable);
			}
		}).setNegativeButton(R.string.negative_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The cancel runnable is optional; the negative button dismisses this fragment
				// either way.
				if (onCancelRunnable != null) {
					AppUtils.execute2(onCancelRunnable);
				}
				dismiss();
			}
		});

		return builder.create();
	}

}
