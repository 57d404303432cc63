/*
 * Profile setup screen: the user enters a name and can pick an avatar and a birthday. Confirming
 * with a valid name while connected saves the name, marks registration as recorded and opens chat.
 * Avatar choice goes through a picker tagged with this instance's random requestTag, and only
 * AvatarFileEvents carrying that tag update the image. The date picker receives this fragment, and
 * onDismiss refreshes the birthday text from UserRec.
 */
package com.solrivia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.ChatLauncher;
import com.solrivia.ui.util.DatePickerHelper;
import com.solrivia.ui.util.DelayedViewHider;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ImageChooser;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.ProfileNameHelper;

import events.AvatarChangedEvent;
import events.AvatarFileEvent;
import events.ProfileChangedEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.UUID;

import app.chat.model.UserRec;

import app.profile.UserProfileHelper;

import org.apache.android.xmpp.R;

public class InitialProfileFragment extends Fragment implements DialogInterface.OnDismissListener, View.OnClickListener {
	/**
	 * Random for each instance, so avatar results meant for another screen are ignored.
	 */
	final String requestTag = UUID.randomUUID().toString();
	DelayedViewHider avatarUploader;
	CircleImageView avatarView;
	View progressView;

	TextView birthdayInput;

	
	@Override
	public void onDetach() {
		super.onDetach();
		AppUtils.unregisterSubscriber(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppUtils.registerSubscriber(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.initial_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final EditText nameInput = (EditText) view.findViewById(R.id.name);
		final Button confirmButton = (Button) view.findViewById(R.id.confirm);
		final TextView limitView = (TextView) view.findViewById(R.id.counter);

		avatarView = (CircleImageView) view.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);

		view.findViewById(R.id.camera).setOnClickListener(this);
		
		birthdayInput = (TextView) view.findViewById(R.id.birthday_input);
		birthdayInput.setOnClickListener(this);
		
		this.progressView = view.findViewById(R.id.avatar_upload_progress);
		this.avatarUploader = new DelayedViewHider();
		avatarUploader.views.add(progressView);
		
		// Enables the button when focus changes and the name is valid; it never disables it here,
		// and attachNameLimit below also receives the button.
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (ProfileNameHelper.isValidName(nameInput.getText().toString())) {
					confirmButton.setEnabled(true);
				}
			}
		});
		// Names are capped at 18 characters.
		InputHelper.setMaxLength(nameInput, 18);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The connection is checked first, so an offline user sees the network toast even
				// when the name is invalid.
				if (!XmppManager.getInstance().isConnected()) {
					DialogUtils.showToast(getString(R.string.no_internet_error));
				} else {
					String name = nameInput.getText().toString();
					if (!ProfileNameHelper.isValidName(name)) {
						DialogUtils.showToast(getString(R.string.name_too_few_chars));
					} else {
						ProfileNameHelper.saveName(name);
						InputHelper.hideKeyboard(getActivity());
						// apply() writes the flag in the background, while the in-memory value
						// changes at once.
						App.prefs.edit().putBoolean("registration_complete_recorded", true).apply();
						Analytics.logEvent2("sign_up", "user", "new");
						
						ChatLauncher.startChatAndFinish(getActivity());
					}
				}
			}
		});

		ProfileNameHelper.attachNameLimit(getActivity(), nameInput, limitView, confirmButton);
		Analytics.logEvent2("user name prompt displayed");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
		case R.id.camera: {
			// The avatar and the camera icon open the same picker, keyed by requestTag.
			ImageChooser.showImageChooser(this, AvatarPickerFragment.newInstance(requestTag));
			break;
		}
		case R.id.birthday_input: {
			DatePickerHelper.showDatePicker(this);
			break;
		}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Nothing changes when no birthday is stored, for example when the picker closed before
		// any date was ever set.
		if (AppUtils.isNotEmpty(UserRec.getInstance().birthday)) {
			final String formatted = UserProfileHelper.formatBirthday(UserRec.getInstance().birthday, false);
			birthdayInput.setText(formatted);
		}
	}

	/**
	 * The bitmap is decoded on the thread that delivers the event, and only setImageBitmap moves
	 * to the main thread; a missing file is ignored.
	 */
	public void onEvent(final AvatarFileEvent event) {
		if (requestTag.equals(event.requestTag)) {
			final File file = new File(event.filePath);
			if (file.exists()) {
				final Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath());
				AppUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						avatarView.setImageBitmap(result);
					}});
			}
		}
	}
	
	public void onEvent(ProfileChangedEvent event) {
		
	}

	public void onEvent(AvatarChangedEvent event) {

	}
}
