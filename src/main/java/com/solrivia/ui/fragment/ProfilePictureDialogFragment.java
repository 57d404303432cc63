/*
 * Small dialog offering a change of avatar or cover for profileTarget; either choice opens the
 * matching picker and closes this dialog. profileTarget must be set before a button is pressed,
 * because it is copied into the picker.
 */
package com.solrivia.ui.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.profile.Jid;

import org.apache.android.xmpp.R;

public final class ProfilePictureDialogFragment extends DismissibleDialogFragment implements View.OnClickListener {

	public Jid profileTarget;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.profile_item_change_dialog);
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.findViewById(R.id.change_cover).setOnClickListener(this);
		dialog.findViewById(R.id.change_avatar).setOnClickListener(this);
		
		return dialog;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_avatar: {
			showPicker(new AvatarPickerFragment());
			dismiss();
			break;
		}
		case R.id.change_cover: {
			showPicker(new ChangeCoverDialog());
			dismiss();
			break;
		}
		}
	}
	
	/**
	 * Any fragment already under "pic_chooser" is removed in the same transaction, so only one
	 * picker is shown at a time. setRetainInstance(true) keeps the picker and its jid across
	 * configuration changes.
	 */
	private void showPicker(ProfileImageDialog picker) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("pic_chooser");
		if (prev != null) {
			ft.remove(prev);
		}

		picker.setRetainInstance(true);
		picker.jid = profileTarget;
		picker.show(ft, "pic_chooser");
	}
}
