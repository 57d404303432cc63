/*
 * Shows and edits the signed-in user's profile, all read from and written to the UserRec
 * singleton. onViewCreated binds the views and calls loadProfile, which fills them on the main
 * thread. Each edit opens a dialog whose result is written to UserRec, marked with vcardStatus 2
 * and pushed with refreshProfile. ProfileChangedEvent, AvatarChangedEvent and the upload broadcast
 * each run loadProfile again. clickEnabled stops a second dialog opening while one is shown. The
 * share toolbar icon renders shareLayout to a JPEG and offers it through the system chooser.
 */
package com.solrivia.ui.fragment.profile;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import analytics.Analytics;

import app.chat.model.UserRec;

import app.image.ImageLoader.Callback;

import app.profile.UserProfileHelper;

import app.settings.ThemeListFragment;

import app.toolbar.ToolbarManager;

import events.AvatarChangedEvent;
import events.ProfileChangedEvent;
import events.UploadStateEvent;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AvatarPickerFragment;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.ChangeCoverDialog;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.DatePickerHelper;
import com.solrivia.ui.util.DelayedViewHider;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.DialogUtils.StringCallback;
import com.solrivia.ui.util.ImageChooser;
import com.solrivia.ui.util.ProfileNameHelper;
import com.solrivia.ui.util.ThemeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.android.xmpp.R;

/**
 * Fragment that shows the user's profile
 */
public class UserProfileFragment extends AbstractBaseFragment implements
		DialogInterface.OnDismissListener, View.OnClickListener {

	View avatarMask, avatarMaskLabel, coverMask;

	private ImageView avatarImage, coverImage, shareProfileImage,
			shareCoverImage, themeButton;

	private TextView shareNameView, displayNameView, countryView, genderView,
			birthdayView, ageView, showAgeHeader;

	TextView bioView;

	private Switch showAgeSwitch;

	private View avatarUploadProgress, coverUploadProgress, coverContainer;

	/**
	 * Read at the top of onClick. Most dialog-opening clicks clear it, and it is set back by
	 * onDismiss, by warnIfOffline when offline, or once the rename or bio dialog has been shown.
	 */
	private boolean clickEnabled = true;

	/**
	 * Holds both upload spinners, so one delayed hide in onEvent(UploadStateEvent) covers the
	 * avatar and the cover together.
	 */
	private DelayedViewHider uploadProgress;

	private ProfileImageReceiver profileReceiver;

	RelativeLayout shareLayout;

	/**
	 * statusIndex is chosen once per view creation, so the bio hint stays the same across repeated
	 * loadProfile calls.
	 */
	int statusIndex, textColor, emphasisColor;

	Resources resources;

	private View rootView;

	@Override
	public void onDetach() {
		super.onDetach();
		// Matches the registerReceiver in onAttach; each attach makes a new receiver, so every
		// attach needs this unregister.
		getActivity().unregisterReceiver(profileReceiver);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only broadcasts with this action and the default category reach ProfileImageReceiver.
		final IntentFilter chatFilter = new IntentFilter(
				"org.apache.android.xmpp.PROFILE_IMAGE_SUCCESS");
		chatFilter.addCategory(Intent.CATEGORY_DEFAULT);
		profileReceiver = new ProfileImageReceiver();
		getActivity().registerReceiver(profileReceiver, chatFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater
				.inflate(R.layout.new_user_profile, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setTitle(R.string.my_profile);
		screenTag = "my profile";

		rootView = view;

		final UserRec user = UserRec.getInstance();

		// Status 2 is the value every edit here sets before refreshProfile. Any other status is
		// set to 1 and a reload is requested; a status of 2 is left as it is.
		if (user.vcardStatus != 2) {
			user.vcardStatus = 1;
			user.reloadProfile();
		}

		resources = App.context.getResources();

		emphasisColor = resources.getColor(R.color.text_emphasis);
		textColor = resources.getColor(R.color.text);
		// Math.random() is in [0, 1), so the floor of ten times it is 0 to 9, one index into the
		// ten status strings in updateBioView; 0.97 gives 9.
		statusIndex = (int) Math.floor(Math.random() * 10);

		avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
		avatarImage.setOnClickListener(this);
		avatarMask = view.findViewById(R.id.avatar_mask);
		avatarMaskLabel = view.findViewById(R.id.avatar_mask_label);
		coverImage = (ImageView) view.findViewById(R.id.cover_image);
		coverImage.setOnClickListener(this);
		coverMask = view.findViewById(R.id.cover_mask);
		coverContainer = view.findViewById(R.id.cover_container);
		displayNameView = (TextView) view.findViewById(R.id.display_name_input);
		displayNameView.setOnClickListener(this);
		countryView = (TextView) view.findViewById(R.id.country_input);
		countryView.setOnClickListener(this);
		genderView = (TextView) view.findViewById(R.id.gender_input);
		genderView.setOnClickListener(this);
		birthdayView = (TextView) view.findViewById(R.id.birthday_input);
		birthdayView.setOnClickListener(this);
		ageView = (TextView) view.findViewById(R.id.age_textview);
		showAgeSwitch = (Switch) view.findViewById(R.id.show_age_check_box);
		showAgeHeader = (TextView) view.findViewById(R.id.show_age_header);

		themeButton = (ImageView) view.findViewById(R.id.theme_button);
		themeButton.setOnClickListener(this);
		// Must run after themeButton is assigned; before that, the null check inside makes it a
		// no-op.
		updateThemeTint();

		bioView = (TextView) view.findViewById(R.id.bio_text_view);
		bioView.setOnClickListener(this);

		uploadProgress = new DelayedViewHider();
		coverUploadProgress = view.findViewById(R.id.cover_upload_progress);
		avatarUploadProgress = view.findViewById(R.id.avatar_upload_progress);
		// Both spinners are registered with the hider so that it can later hide them after a
		// delay.
		uploadProgress.views.add(avatarUploadProgress);
		uploadProgress.views.add(coverUploadProgress);

		shareLayout = (RelativeLayout) view.findViewById(R.id.share_layout);
		shareProfileImage = (ImageView) view
				.findViewById(R.id.share_profile_image);
		shareCoverImage = (ImageView) view.findViewById(R.id.share_cover_image);
		shareNameView = (TextView) view.findViewById(R.id.share_solrivia_name);

		// Runs last, because the runnable it posts uses every view field assigned above.
		loadProfile();
	}

	/**
	 * True only when there is no cover but there is an avatar.
	 */
	static boolean isCoverMaskVisible() {
		return !UserRec.getInstance().hasOldCover()
				&& UserRec.getInstance().hasOldAvatar();
	}

	private void updateThemeTint() {
		if (themeButton != null) {
			// SRC_ATOP paints the theme colour only over the background's own pixels, keeping its
			// shape.
			themeButton.getBackground().setColorFilter(
					ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public final void configureToolbar(ChatActivity activity) {
		super.configureToolbar(activity);
		ToolbarManager toolbarManager = activity.toolbarHelper;

		final Resources resources = getResources();

		toolbarManager.firstIcon = toolbarManager.addIcon(
				toolbarManager.firstIcon,
				new View.OnClickListener() {

					@Override
					public final void onClick(View view) {

						// captureView returns null when the layout measures to zero size; that
						// case shows a generic error instead of sharing.
						final Bitmap bitmap = captureView(shareLayout);

						if (bitmap == null) {
							DialogUtils.showToast(getString(R.string.generic_error));
						} else {
							// A fixed name in external storage; the old file is deleted and the
							// new one is written without append, so each share replaces the image.
							final File file = new File(
									Environment.getExternalStorageDirectory(),
									"solrivia_promote.jpg");
							try {
								file.delete();
								final FileOutputStream fout = new FileOutputStream(
										file, false);
								bitmap.compress(Bitmap.CompressFormat.JPEG,
										100, fout);
								fout.close();
								// The bitmap is recycled once written, so it must not be used
								// after this point.
								bitmap.recycle();
							} catch (final IOException e) {
								DialogUtils.showToast(getString(R.string.generic_error));
								return;
							}

							Analytics.logEvent2("share profile started");

							final Intent intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("image/jpeg");
							intent.putExtra(android.content.Intent.EXTRA_STREAM,
									Uri.fromFile(file));

							// The download link, the user's name and the hashtag fill
							// promote_text's placeholders in that order.
							intent.putExtra(
									Intent.EXTRA_TEXT,
									String.format(
											UserProfileFragment.this.resources
													.getString(R.string.promote_text),
											UserProfileFragment.this.resources
													.getString(R.string.app_download_link),
											UserRec.getInstance().name,
											UserProfileFragment.this.resources
													.getString(R.string.promote_hashtag)));

							startActivity(Intent.createChooser(
									intent,
									UserProfileFragment.this.resources
											.getString(R.string.promote_profile_chooser_header)));
							// Set once the chooser is started, whether or not the user finishes
							// the share.
							App.prefs.edit()
									.putBoolean("profile_shared", true)
									.apply();
						}

					}
				}, R.drawable.share_icon, resources);
	}

	/**
	 * Renders the view off screen into a new ARGB_8888 bitmap at the size it measures to.
	 */
	final Bitmap captureView(View view) {

		int heightSpec = (int) getResources().getDimension(R.dimen.shimg_height);

		heightSpec = View.MeasureSpec.makeMeasureSpec(heightSpec,
				View.MeasureSpec.EXACTLY);

		// The one exact spec is passed for both width and height, so the view is laid out as a
		// shimg_height square.
		view.measure(heightSpec, heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		Bitmap bitmap;
		// Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, which is
		// caught and returned as null.
		try {
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Offsets any scroll so that the view's visible area lands at the bitmap's origin.
			canvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(canvas);
		} catch (IllegalArgumentException e) {
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	public void onClick(View view) {
		if (clickEnabled) {
			boolean offline = false;
			switch (view.getId()) {
			case R.id.avatar_image:
				ImageChooser.showImageChooser(this,
						new AvatarPickerFragment());
				break;
			case R.id.bio_text_view:
				offline = warnIfOffline();
				if (!offline) {
					DialogUtils.showTextInputDialog(
							((ChatActivity) getActivity()), 0, 140,
							UserRec.getInstance().bio,
							new StringCallback() {

								@Override
								public void onResult(String bio) {
									Analytics.logEvent2("modify profile",
											"field", "bio");
									final UserRec user = UserRec.getInstance();
									user.bio = bio;
									user.vcardStatus = 2;
									user.refreshProfile();
									updateBioView();
								}
							}, R.string.title_edit_profile_bio,
							R.string.profile_dialog_save);
					clickEnabled = true;
				}
				break;
			case R.id.cover_image:
				// Without a jid the click does nothing; the cover chooser opens only when an
				// avatar or a cover already exists.
				try {
					UserRec.getInstance().getJid();
				} catch (UserRec.JidNotSetException e1) {
					break;
				}
				if (UserRec.getInstance().hasOldAvatar()
						|| UserRec.getInstance().hasOldCover()) {
					ImageChooser.showImageChooser(this, new ChangeCoverDialog());
				}
				break;
			case R.id.display_name_input:
				clickEnabled = false;
				offline = warnIfOffline();
				if (!offline) {
					DialogUtils.showRenameDialog(((ChatActivity) getActivity()),
							UserRec.getInstance().name,
							new StringCallback() {

								@Override
								public void onResult(String name) {
									ProfileNameHelper.saveName(name);
								}
							});
					clickEnabled = true;
				}
				break;
			case R.id.country_input:
				clickEnabled = false;
				offline = warnIfOffline();
				if (!offline) {
					// A leftover dialog with the same tag is removed in the same transaction, so
					// only one country dialog is ever shown.
					final FragmentManager fm = getFragmentManager();
					if (fm != null) {
						FragmentTransaction ft = fm.beginTransaction();
						Fragment prev = fm.findFragmentByTag("country_dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						DialogFragment countriesDialog = new CountryChooserFragment();
						final CountryChooserFragment fragment = (CountryChooserFragment) countriesDialog;
						// Setting this fragment as dismiss listener is what lets onDismiss turn
						// clicks back on.
						fragment.setDismissListener(this);
						countriesDialog.setTargetFragment(this, 0);
						try {
							// show throws IllegalStateException when the transaction cannot be
							// committed; it is logged instead of crashing.
							countriesDialog.show(ft, "country_dialog");
						} catch (IllegalStateException e) {
							Crashlytics.logException(e);
						}
					}
				}
				break;
			case R.id.gender_input:
				clickEnabled = false;
				offline = warnIfOffline();
				if (!offline) {
					final FragmentManager fm2 = getFragmentManager();
					if (fm2 != null) {
						FragmentTransaction ft2 = fm2.beginTransaction();
						// Same pattern as the country dialog: remove any leftover by tag, then
						// show a new dialog wired to onDismiss.
						Fragment prev2 = getFragmentManager().findFragmentByTag(
								"gender_option_dialog");
						if (prev2 != null) {
							ft2.remove(prev2);
						}
						DialogFragment genderDialog2 = new GenderChooserFragment();
						final GenderChooserFragment fragment = (GenderChooserFragment) genderDialog2;
						fragment.setDismissListener(this);
						genderDialog2.setTargetFragment(this, 0);
						try {
							genderDialog2.show(ft2, "gender_option_dialog");
						} catch (IllegalStateException e) {
							Crashlytics.logException(e);
						}
					}
				}
				break;
			case R.id.birthday_input:
				clickEnabled = false;
				offline = warnIfOffline();
				if (!offline) {
					DatePickerHelper.showDatePicker(this);
				}
				break;
			case R.id.theme_button:
				ChatActivity activity = (ChatActivity) getActivity();
				if (activity != null) {
					activity.addFragment(new ThemeListFragment(), true);
				}
			default:
				break;
			}
		}
	}

	/**
	 * When disconnected it shows a toast and re-enables clicks itself, because no dialog will open
	 * to do it.
	 */
	private boolean warnIfOffline() {
		boolean offline;
		if (!XmppManager.getInstance().isConnected()) {
			DialogUtils.showToast(getString(R.string.no_internet_error));
			clickEnabled = true;
			offline = true;
		} else {
			offline = false;
		}
		return offline;
	}

	/** Returns the last character */
	private static String lastChar(String str) {
		return str.isEmpty() ? "" : str.substring(str.length() - 1);
	}

	/** Sets text to view plus a non-breaking space at end */
	private void setSpacedText(TextView view, String str) {
		// "Country" becomes "Country" followed by a non-breaking space; text already ending in one
		// is left as it is, and an empty string gets one added.
		view.setText(!"\u00a0".equals(lastChar(str)) ? str + "\u00a0" : str);
		view.setTextColor(textColor);
	}

	/** Shows the bio, or a random status hint when no bio is set */
	void updateBioView() {
		if (AppUtils.isNotEmpty(UserRec.getInstance().bio)) {
			bioView.setText(UserRec.getInstance().bio);
			bioView.setTextColor(emphasisColor);
			bioView.setGravity(Gravity.BOTTOM);
		} else {
			int[] statusStringIds = { R.string.status_1,
					R.string.status_2, R.string.status_3,
					R.string.status_4, R.string.status_5,
					R.string.status_6, R.string.status_7,
					R.string.status_8, R.string.status_9,
					R.string.status_10 };
			// statusIndex is always 0 to 9, so it stays within this ten-entry array.
			bioView.setText(resources.getString(statusStringIds[statusIndex]));
			bioView.setTextColor(textColor);
			bioView.setGravity(Gravity.CENTER);
		}
	}

	private void loadProfile() {
		// Posted to the main thread because the events and the receiver that call it may not be on
		// it.
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				String jid;
				try {
					jid = UserRec.getInstance().getJid();
				} catch (UserRec.JidNotSetException e1) {
					// Without a jid nothing is loaded and the views keep whatever they showed
					// before.
					return;
				}

				final UserRec user = UserRec.getInstance();
				// SET BIO TEXT AND COLOR
				updateBioView();

				// SET DISPLAY NAME TEXT AND COLOR
				if (AppUtils.isNotEmpty(user.name)) {
					displayNameView.setText(user.name);
					String displayNameString = user.name;
					// Removes a trailing non-breaking space, so a stored "Ann" plus that space is
					// shown as "Ann".
					if ("\u00a0".equals(lastChar(displayNameString))) {
						displayNameString = displayNameString.substring(0,
								displayNameString.length() - 1);
					}
					displayNameView.setText(displayNameString);
					displayNameView.setTextColor(emphasisColor);
				} else {
					String str = resources.getString(R.string.display_name);
					setSpacedText(displayNameView, str);
				}

				// SET COUNTRY TEXT AND COLOR
				if (AppUtils.isNotEmpty(user.countryName)) {
					countryView.setText(user.countryName);
					String str = user.countryName;
					if ("\u00a0".equals(lastChar(str))) {
						str = str.substring(0, str.length() - 1);
					}
					countryView.setText(str);
					countryView.setTextColor(emphasisColor);
				} else {
					String str = AppUtils.nullToEmpty(AppUtils
							.firstNonEmpty(new String[] { UserRec
									.getInstance().countryName }));
					if (!str.isEmpty()) {
						countryView.setText(str);
					}
					// Whatever text was set just above, the country placeholder then replaces it.
					str = resources.getString(R.string.country);
					setSpacedText(countryView, str);
				}

				// SET GENDER TEXT AND COLOR

				if (AppUtils.isNotEmpty(user.gender)) {
					// The check is case-sensitive, so "Female" does not match "Male" and reaches
					// the second branch.
					if (user.gender.contains("Male")) {
						genderView.setText(R.string.gender_boy);
					} else if (user.gender.contains("Female")) {
						genderView.setText(R.string.gender_girl);
					} else {
						genderView.setText(R.string.gender_secret);
					}
					// Works on the text resolved from the resource, stripping any trailing
					// non-breaking space it ends with.
					String genderString = genderView.getText().toString();
					if ("\u00a0".equals(lastChar(genderString))) {
						genderString = genderString.substring(0,
								genderString.length() - 1);
					}
					genderView.setText(genderString);

					genderView.setTextColor(emphasisColor);
				} else {
					String str = resources.getString(R.string.select_one);
					setSpacedText(genderView, str);
				}

				// SET BIRTHDAY TEXT, VISIBILITY AND COLOR

				if (AppUtils.isNotEmpty(user.birthday)) {
					String bdayString = UserProfileHelper.formatBirthday(
							user.birthday, false);
					birthdayView.setText(bdayString);

					showAgeSwitch.setVisibility(View.VISIBLE);
					ageView.setVisibility(View.VISIBLE);
					showAgeHeader.setVisibility(View.VISIBLE);
					ageView.setVisibility(View.VISIBLE);
					final String age;
					// age holds the age string that BirthdayDialogFragment computes, and it
					// is preferred over deriving the age from the birthday again.
					if (AppUtils.isNotEmpty(user.age)) {
						age = user.age;
					} else {
						age = UserProfileHelper
								.getAgeString(UserRec.getInstance().birthday);
					}
					ageView.setText(AppUtils.formatNumberOrEmpty(age));

					if ("\u00a0".equals(lastChar(bdayString))) {
						bdayString = bdayString.substring(0,
								bdayString.length() - 1);
					}

					birthdayView.setText(bdayString);

					birthdayView.setTextColor(emphasisColor);
				} else {
					// INVISIBLE rather than GONE, so the age row keeps its space in the layout
					// when no birthday is set.
					showAgeSwitch.setVisibility(View.INVISIBLE);
					ageView.setVisibility(View.INVISIBLE);
					showAgeHeader.setVisibility(View.INVISIBLE);
					final String str = resources
							.getString(R.string.initial_bday_text);

					setSpacedText(birthdayView, str);
				}

				if (AppUtils.isNotEmpty(user.name)) {
					shareNameView.setText(user.name);
				}

				AvatarUtils.loadAvatar(jid, avatarImage, true,
						new Callback() {
							@Override
							public void onComplete() {
								// The loader callback is posted back to the main thread before the
								// mask views are touched.
								AppUtils.postToMainThread(new Runnable() {
									@Override
									public void run() {
										// Without an avatar, the mask and its label over the
										// avatar are shown.
										if (!UserRec.getInstance()
												.hasOldAvatar()) {
											avatarMask
													.setVisibility(View.VISIBLE);
											avatarMaskLabel
													.setVisibility(View.VISIBLE);
										} else {
											avatarMask
													.setVisibility(View.GONE);
											avatarMaskLabel
													.setVisibility(View.GONE);
										}
									}
								});

							}
						});

				// With a cover, the image and mask are 200dp and the container is 200 + 52 =
				// 252dp.
				if (UserRec.getInstance().hasOldCover()) {
					CoverLoader.getInstance().showCover(jid, coverImage, true,
							new Callback() {
								@Override
								public void onComplete() {
									AppUtils.postToMainThread(new Runnable() {
										@Override
										public void run() {
											if (isCoverMaskVisible()) {
												coverMask
														.setVisibility(View.VISIBLE);
											} else {
												coverMask
														.setVisibility(View.GONE);
											}
										}
									});

								}

							});

					ViewGroup.LayoutParams layoutParams = coverImage
							.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(200);
					coverImage.setLayoutParams(layoutParams);

					layoutParams = coverMask.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(200);
					coverMask.setLayoutParams(layoutParams);

					layoutParams = coverContainer.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(200 + 52);
					coverContainer.setLayoutParams(layoutParams);

					rootView.requestLayout();

				} else {

					coverImage.setImageDrawable(new ColorDrawable(
							ThemeHelper.getTintLight()));

					// Without a cover the height depends on the avatar: 200dp with one, 100dp
					// without, with the container 52dp taller (252 or 152).
					final int height = UserRec.getInstance().hasOldAvatar() ? 200
							: 100;

					ViewGroup.LayoutParams layoutParams = coverImage
							.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(height);
					coverImage.setLayoutParams(layoutParams);

					layoutParams = coverMask.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(height);
					coverMask.setLayoutParams(layoutParams);

					layoutParams = coverContainer.getLayoutParams();
					layoutParams.height = AppUtils.dpToPx(height + 52);
					coverContainer.setLayoutParams(layoutParams);

					rootView.requestLayout();

					// The mask is 80% black when an avatar exists and light grey when it does not.
					coverMask
							.setBackgroundColor(App.context
									.getResources()
									.getColor(
											UserRec.getInstance()
													.hasOldAvatar() ? R.color.black_80percent
													: R.color.lighter_gray));

					if (isCoverMaskVisible()) {
						coverMask.setVisibility(View.VISIBLE);
					} else {
						coverMask.setVisibility(View.GONE);
					}

				}
				AvatarUtils.loadLargeAvatar(jid, shareProfileImage);

				// The share card's cover is loaded only when isCoverMaskVisible is false.
				if (!isCoverMaskVisible()) {
					CoverLoader.getInstance().showCover(jid, shareCoverImage,
							true, null);
				}

				// The previous listener is cleared and the checked state is set before the listener
				// is attached, so restoring the saved value is not logged or sent as an edit.
				showAgeSwitch.setOnCheckedChangeListener(null);
				showAgeSwitch.setChecked(user.showAge);

				showAgeSwitch
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public final void onCheckedChanged(
									CompoundButton compoundButton, boolean b) {

								Analytics.logEvent2("modify profile", "field",
										"share age");

								// user is the instance captured when loadProfile ran, and each
								// toggle writes to it and pushes the change.
								user.showAge = b;
								user.vcardStatus = 2;
								user.refreshProfile();
							}
						});
			}
		});
	}

	@SuppressWarnings("unused")
	public void onEvent(UploadStateEvent event) {
		// State 0 shows the matching spinner and hides it after 15 seconds with errorEnabled on;
		// state 1 hides it after 1.2 seconds with errorEnabled off. Other states are ignored.
		if (event.state == 0) {
			uploadProgress.errorEnabled = true;
			if (event.avatar) {
				avatarUploadProgress.setVisibility(View.VISIBLE);
				// The label over the avatar mask is hidden while the avatar upload spinner shows.
				avatarMaskLabel.setVisibility(View.GONE);
			} else {
				coverUploadProgress.setVisibility(View.VISIBLE);
			}
			uploadProgress.hideViewsAfterDelay(this, 15000L);
		} else if (event.state == 1) {
			uploadProgress.errorEnabled = false;
			uploadProgress.hideViewsAfterDelay(this, 1200L);
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(ProfileChangedEvent event) {
		// Reloads every field, not only the one that changed.
		loadProfile();
	}

	@SuppressWarnings("unused")
	public void onEvent(AvatarChangedEvent event) {
		loadProfile();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dialog dismissed, we can enable clicks again
		clickEnabled = true;
	}

	@Override
	public final void onThemeChanged() {
		updateThemeTint();
	}

	/** ProfileImageService's result: a successful upload ends the progress and shows the new image. */
	final class ProfileImageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the view exists, since loadProfile writes to the views; a missing
			// is_avatar extra counts as an avatar upload.
			if (intent.getBooleanExtra("Update_Success", false) && getView() != null) {
				// Treated as upload state 1, so the spinners hide after the short delay.
				onEvent(new UploadStateEvent(1, intent.getBooleanExtra("is_avatar", true)));
				loadProfile();
			}
		}
	}
}
