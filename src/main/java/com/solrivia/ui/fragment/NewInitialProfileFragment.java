/*
 * Profile setup screen that pre-fills the name and avatar from the Facebook profile, lets the user
 * change the avatar and birthday, and on confirm registers the account in the background before
 * opening chat. Prefill and registration both run through AppUtils.execute2, and each view change
 * is posted back to the main thread. The same requestTag names the avatar picker request, filters
 * AvatarFileEvents and is passed to RegistrationFlow.registerAccount.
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
import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;

import com.solrivia.app.AppUtils;
import com.solrivia.app.FacebookProfile;
import com.solrivia.app.RegistrationFlow;
import com.solrivia.ui.util.ChatLauncher;
import com.solrivia.ui.util.DatePickerHelper;
import com.solrivia.ui.util.DelayedViewHider;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ImageChooser;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.ProfileNameHelper;

import app.database.UserProfileTable;

import events.AvatarFileEvent;

import de.hdodenhof.circleimageview.CircleImageView;

import app.image.ImageLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import app.chat.model.UserRec;

import app.profile.UserProfileHelper;

import storage.JobExecutor;

import org.apache.android.xmpp.R;

public class NewInitialProfileFragment extends Fragment implements DialogInterface.OnDismissListener, View.OnClickListener {
	/**
	 * One random tag for each instance ties picker results and registration to this screen.
	 */
	final String requestTag = UUID.randomUUID().toString();
	EditText nameInput;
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
		return inflater.inflate(R.layout.new_initial_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		nameInput = (EditText) view.findViewById(R.id.name);
		final Button confirmButton = (Button) view.findViewById(R.id.confirm);
		final TextView limitView = (TextView) view.findViewById(R.id.counter);

		avatarView = (CircleImageView) view.findViewById(R.id.avatar);
		avatarView.setOnClickListener(this);
		
		// fetchProfile runs off the main thread before the name is set. The picture request from
		// getProfileSource is then submitted with avatarView bound as its target; with no valid
		// picture URL nothing is loaded.
		AppUtils.execute2(new Runnable() {
			@Override
			public final void run() {
				FacebookProfile.fetchProfile();
				AppUtils.postToMainThread(new Runnable() {
					@Override
					public final void run() {
						// Replaces the name field's text with the fetched name whenever the fetch
						// finishes.
						nameInput.setText(FacebookProfile.getName());
					}
				});
				AssetRequest profileSource = getProfileSource();
				if (profileSource != null) {
					JobExecutor.submitAndWait(profileSource, ImageLoader.bindView(avatarView));
				}
			}
		});

		view.findViewById(R.id.camera).setOnClickListener(this);
		
		birthdayInput = (TextView) view.findViewById(R.id.birthday_input);
		birthdayInput.setOnClickListener(this);
		
		this.progressView = view.findViewById(R.id.avatar_upload_progress);
		this.avatarUploader = new DelayedViewHider();
		avatarUploader.views.add(progressView);
		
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

		confirmButton.setOnClickListener(this);

		ProfileNameHelper.attachNameLimit(getActivity(), nameInput, limitView, confirmButton);
		Analytics.logEvent2("user name prompt displayed");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
		case R.id.camera: {
			ImageChooser.showImageChooser(this, AvatarPickerFragment.newInstance(requestTag));
			break;
		}
		case R.id.birthday_input: {
			DatePickerHelper.showDatePicker(this);
			break;
		}
		// Chat opens only when registerAccount returns true; otherwise this screen stays open.
		case R.id.confirm: {
			String name = nameInput.getText().toString();
			if (!ProfileNameHelper.isValidName(name)) {
				DialogUtils.showToast(getString(R.string.name_too_few_chars));
			} else {
				ProfileNameHelper.saveName(name);
				InputHelper.hideKeyboard(getActivity());
				AppUtils.execute2(new Runnable() {
					@Override
					public final void run() {
						AssetRequest localRequest = getProfileSource();
						String countryCode = UserRec.getInstance().countryCode;
						// The Facebook picture's localPath is sent as the avatar; it is null when
						// the picture URL is unusable.
						String localAvatar = localRequest == null ? null : localRequest.localPath;
						String fbToken = UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_FACEBOOK_TOKEN);
						if (RegistrationFlow.registerAccount(countryCode, localAvatar, fbToken, requestTag)) {
							AppUtils.postToMainThread(new Runnable() {
								@Override
								public final void run() {
									ChatLauncher.startChatAndFinish(getActivity());									
								}
							});
						}
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Builds a new request on each call from the current Facebook picture URL; a malformed URL
	 * gives null.
	 */
	static AssetRequest getProfileSource() {
		HttpAssetRequest localRequest = null;
		try {
			localRequest = new HttpAssetRequest(new URL(FacebookProfile.getPictureUrl()));
		} catch (MalformedURLException ex) {

		}
		return localRequest;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Nothing changes when no birthday is stored in UserRec.
		if (AppUtils.isNotEmpty(UserRec.getInstance().birthday)) {
			final String formatted = UserProfileHelper.formatBirthday(UserRec.getInstance().birthday, false);
			birthdayInput.setText(formatted);
		}
	}

	/**
	 * Only events carrying this instance's tag apply; decoding happens on the delivering thread,
	 * and the image is set on the main thread.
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

}
