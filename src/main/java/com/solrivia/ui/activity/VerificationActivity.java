/*
 * Verifies the four-digit code sent by SMS by using it, mixed by UserProfileHelper, as the account
 * password and logging in over XMPP, then routes the user onward once their own vCard is known.
 * The code comes from typing or from an SmsReceivedEvent that fills the same field, and a length
 * of four starts VerifyCodeTask, whose background verifyCode returns an error string or null. On
 * null, OwnVcardDownloadedHandler runs immediately, on OwnVCardLoadedEvent or after 10 s, and its
 * done flag lets only the first run navigate to chat, language choice or the initial profile.
 */
package com.solrivia.ui.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.model.UserRec;
import app.dialogs.VerificationDialog;
import app.profile.UserProfileHelper;

import events.OwnVCardLoadedEvent;
import events.SmsReceivedEvent;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.NetworkConnectivityReceiver;
import com.solrivia.app.RegistrationManager;
import com.solrivia.app.retention.RetentionScheduler;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.ChatLauncher;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.LocaleUtils;

import dialogs.DialogHelper;

import java.lang.ref.WeakReference;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPException;

public class VerificationActivity extends BaseActivity implements View.OnClickListener {
	private ProgressDialog progressDialog;

	private EditText codeField;
	private TextView didntGetCodeView;
	public TextView waitText;

	/**
	 * Waits for the user's own vcard, or continues after a timeout.
	 */
	private void waitForOwnVcard() {
		// getInstance hands back the pending handler for this same activity, so repeated calls
		// share one done flag instead of navigating twice.
		OwnVcardDownloadedHandler handler = OwnVcardDownloadedHandler.getInstance(this);
		// A known name means the vCard is already loaded; otherwise the event subscription and the
		// 10000 ms fallback race, and the later of the two finds done set and does nothing.
		if (AppUtils.isNotEmpty(UserRec.getInstance().name)) {
			handler.run();
		} else {
			AppUtils.registerSubscriber(handler);
			AppUtils.postDelayed(handler, 10000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.verification);
		Analytics.trackScreen(this, "registration verification");

		progressDialog = DialogUtils.createProgressDialog(this);

		codeField = (EditText) findViewById(R.id.verification_code);
		didntGetCodeView = (TextView) findViewById(R.id.didnt_get_the_code);
		waitText = (TextView) findViewById(R.id.wait_for_something);

		didntGetCodeView.setOnClickListener(this);
		// Besides the wait text, this hides the "didn't get the code" link and schedules it to
		// reappear after 60 s.
		showWaitMessage();

		if (App.debugMode) {
			Animation minuteRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.minute_hand_rotate_around_bottom_point);
			findViewById(R.id.clock_minute_hand).startAnimation(minuteRotateAnimation);

			if (App.diagnosticsEnabled) {
				// A scale of -1 mirrors the figure horizontally.
				findViewById(R.id.phone_dude).setScaleX(-1);
			}

			Animation hourRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.hour_hand_rotate_around_bottom_point);
			findViewById(R.id.clock_hour_hand).startAnimation(hourRotateAnimation);
		}

		codeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Also fires when onEvent sets an SMS code, since setText triggers the watcher;
				// clearing the field after a failure gives length 0, so it does not restart
				// verification.
				if (s.length() == 4) {
					final String mixedPassword = UserProfileHelper.mixIdWithAccount(
						codeField.getText().toString().trim());
					// Hide the keyboard as soon as verification code field has appropriate text
					InputHelper.hideKeyboardFromView(VerificationActivity.this, codeField);
					// Verify the code
					new VerifyCodeTask().execute(mixedPassword);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});

        com.crashlytics.android.Crashlytics.setString("country", UserRec.getInstance().countryCode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.didnt_get_the_code) {
			// The dialog gets the first non-empty of the formatted number and the stored phone
			// number, passed through nullToEmpty.
			DialogFragment dialogFragment = VerificationDialog.newInstance(this, AppUtils.nullToEmpty(AppUtils.firstNonEmpty(new String[]{RegistrationManager.formatNumber(),
				UserRec.getInstance().getPhoneNumber()})));
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// show throws IllegalStateException once the activity state is saved; it is logged and
			// the dialog simply does not appear.
			try {
				dialogFragment.show(ft, "verificationActivityDialog");
			} catch (IllegalStateException e) {
				com.crashlytics.android.Crashlytics.logException(e);
			}
		}
	}

	public final void showWaitMessage() {
		waitText.setText(getString(R.string.wait_for_sms_v2));

		scheduleDidntGetCodeLink();
	}

	public final void scheduleDidntGetCodeLink() {
		// First we don't show it
		didntGetCodeView.setVisibility(View.INVISIBLE);

		// But after a minute it is visible
		AppUtils.postDelayed(new Runnable() {
			@Override
			public final void run() {
				// The check stops a callback that fires after finish from touching the finished
				// activity's view.
				if (!isFinishing()) {
					didntGetCodeView.setVisibility(View.VISIBLE);
				}
			}
		}, 60000);
	}

	@SuppressWarnings("unused")
	public void onEvent(SmsReceivedEvent event) {
		// Takes the first space-separated token that is exactly four ASCII digits; in "Code 4821
		// expires" that is 4821, while "is 4821." yields "4821.", five characters, which is
		// skipped.
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
		splitter.setString(event.body);

		for (final String part : splitter) {
			if (part.length() == 4) {
				boolean isNumeric = true;

				for (int i=0; i<part.length(); i++) {
					if (part.charAt(i) < '0' || part.charAt(i) > '9') {
						isNumeric = false;
						break;
					}
				}

				if (isNumeric) {
					// The event may arrive off the main thread, so the field is set on the UI
					// thread, which in turn starts VerifyCodeTask through the watcher.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							codeField.setText(part);
							com.crashlytics.android.Crashlytics.log("fetched verification code from SMS");
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * AsyncTask for verifying the code
	 */
	private final class VerifyCodeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return verifyCode(params);
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// An empty or null message means loginUser returned without an exception.
			if (AppUtils.isNotEmpty(errorMessage)) {
				DialogUtils.dismissDialogSafely(progressDialog);
				codeField.setText("");
				DialogHelper.showMessageDialog(errorMessage, getFragmentManager());
			} else {
				UserProfileHelper.uploadPushToken();
				// Stores the moment of successful verification in milliseconds since the epoch.
				App.prefs.edit().putLong("registered_time", System.currentTimeMillis()).apply();
				RetentionScheduler.scheduleNextReminder();

				Analytics.logEvent2("verification code", "status", "valid", "method", "sms");
				Analytics.logEvent2("verification complete");

				waitForOwnVcard();
			}
		}

		@Override
		protected void onPreExecute() {
			// On success the dialog stays up here and is dismissed only by
			// OwnVcardDownloadedHandler.run.
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(getString(R.string.verifying));
				progressDialog.show();
			}
		}

		private String verifyCode(String... params) {
			String errorMessage = null;
			// With no connection the login is not attempted and the no_connection message is
			// returned.
			if (NetworkConnectivityReceiver.isNetworkConnected()) {
				try {
					// Login user
					UserRec.getInstance().password = params[0];
					UserRec.getInstance().reloadProfile();
					XmppManager.getInstance().loginUser();
				} catch (XMPPException e) {
					final String msg = e.getMessage();
					// Only an XMPPException whose message holds this SASL not-authorized text
					// counts as a wrong code; any other XMPPException maps to the generic error,
					// and other exception types are not caught here.
					if (AppUtils.isNotEmpty(msg) && msg.contains("SASL authentication DIGEST-MD5 failed: not-authorized")) {
						errorMessage = App.context.getString(R.string.invalid_vcode_header);
						Analytics.logEvent2("verification code", "status", "invalid", "method", "sms");
					} else {
						// Unknown error
						com.crashlytics.android.Crashlytics.logException(e);
						e.toString();
						errorMessage = App.context.getString(R.string.generic_error);
					}
				}
			} else {
				errorMessage = App.context.getString(R.string.no_connection);
			}

			return errorMessage;
		}
	}

	/**
	 * The shared instance holds the activity only weakly, so the pending 10 s callback does not keep
	 * the activity alive. A finished handler, or one of another activity, is replaced. Public, as the
	 * event bus calls its onEvent by reflection, which a JVM refuses for a method of a private class.
	 */
	public static class OwnVcardDownloadedHandler implements  Runnable {
		private static OwnVcardDownloadedHandler instance;

		private final WeakReference<VerificationActivity> activityRef;
		private boolean done;

		private OwnVcardDownloadedHandler(VerificationActivity activity) {
			this.done = false;
			this.activityRef = new WeakReference<>(activity);
		}

		static synchronized OwnVcardDownloadedHandler getInstance(VerificationActivity activity) {
			// A collected activity also triggers replacement, since the weak reference then
			// returns null, which differs from the caller.
			if (instance == null || instance.done || instance.activityRef.get() != activity) {
				instance = new OwnVcardDownloadedHandler(activity);
			}

			return instance;
		}

		@Override
		public void run() {
			// Whichever trigger runs second, timer or event, finds done set and returns without
			// navigating.
			if (!done) {
				// Hide dialog
				final VerificationActivity activity = activityRef.get();
				if (activity != null) {
					// With the activity collected, navigation is skipped but done is still set and
					// the subscription removed below.
					DialogUtils.dismissDialogSafely(activity.progressDialog);

					// A verified user with a name and a big avatar path goes straight to chat;
					// missing any of the three leads to language choice or profile setup.
					if (UserRec.getInstance().verified &&
							AppUtils.isNotEmpty(UserRec.getInstance().name) &&
							AppUtils.isNotEmpty(UserRec.getInstance().avatarOldS3PathBig)) {
						// Profile is complete, go straight to chat
						ChatLauncher.startChatAndFinish(activity);
					} else {
						String[] locales = LocaleUtils.getRecommendedLocales(false);

						boolean hasSeenLanguageChoice = activity.getIntent() != null
								&& activity.getIntent().getBooleanExtra("HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW", false);
						// Language choice is shown only when recommended locales exist and the
						// intent did not say the user already saw that screen; a null intent
						// counts as not seen.
						boolean userNeedsToChooseLanguage = (locales != null && locales.length > 0) &&
								!hasSeenLanguageChoice;

						if (userNeedsToChooseLanguage) {
							com.crashlytics.android.Crashlytics.log("user needs to choose their language");
							Intent goToLanguageSelection = new Intent(activity, ChooseLanguageActivity.class);
							goToLanguageSelection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							activity.startActivity(goToLanguageSelection);
							activity.finish();
						} else {

							Intent initialProfile = new Intent(activity, InitialProfileActivity.class);
							initialProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							activity.startActivity(initialProfile);
                            com.crashlytics.android.Crashlytics.log("verification completed");

							activity.finish();
						}
					}
				}

				// The delayed callback stays posted, but its later run is a no-op because done is
				// now true.
				done = true;
				AppUtils.unregisterSubscriber(this);
			}
		}

		@SuppressWarnings("unused")
		public void onEvent(OwnVCardLoadedEvent event) {
			// The event may be delivered on any thread, so run is reposted to the main thread,
			// where it dismisses dialogs and starts activities.
			AppUtils.postToMainThread(this);
		}
	}
}
