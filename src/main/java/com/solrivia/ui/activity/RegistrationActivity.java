package com.solrivia.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import events.RegistrationCompleteEvent;
import events.RegistrationFailedEvent;

import analytics.Analytics;

import app.chat.model.UserRec;
import app.phone.PhoneUtils;
import storage.Md5;
import app.profile.UserProfileHelper;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.NetworkConnectivityReceiver;
import com.solrivia.app.RegistrationManager;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.view.JButton;

import dialogs.DialogHelper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPException;

/**
 * Collects the country and phone number, registers them with the server in the background, and on
 * RegistrationCompleteEvent moves on to VerificationActivity. The register button is enabled only
 * while validatePhoneNumber yields a non-empty formatted number.
 */
public class RegistrationActivity extends BaseActivity {

	private EditText phoneNumberField;
	private JButton registerButton;
	// Country rows split from the country list (three fields each); row 0 is the "select country" prompt
	private String[][] countryData;
	private Spinner countrySpinner;
	private String regionCode;
	private String enteredPhone;
	/**
	 * Written on the UI thread by validatePhoneNumber and read on RegisterTask's background
	 * thread.
	 */
	private volatile String phoneNumber;
	ProgressDialog progressDialog;
	String simPhoneNumber;

	/**
	 * Tests if the user entered a valid fixed line phone no. If yes, shows a dialog asking the user to confirm
	 * whether he/she wants to continue even if its a fixed line. If not, it will just return false
	 *
	 * @param enteredPhone - The Entered Phone number
	 * @return true if its a fixed line number, else false
	 */
	private boolean showFixedLineConfirm(final String enteredPhone) {
		// Returns true when PhoneUtils.isFixedLineNumber accepts the number with the current region
		// code. In that case submission is left to the dialog's positive button, and the caller
		// must not submit again.
		if (!PhoneUtils.isFixedLineNumber(enteredPhone, regionCode)) {// If not a fixed line, return false
			return false;
		} else {
			final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.fixed_line_confirm_header)
				.setMessage(getString(R.string.fixed_line_confirm_message, AppUtils.formatPhoneNumber(phoneNumber)))
				.setCancelable(false)
				.setPositiveButton(R.string.fixed_line_positive_button_text, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						submitPhoneNumber(enteredPhone);
					}
				})
				.setNegativeButton(R.string.negative_button_text, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).create();
			// Dismissing by touching outside submits nothing, the same as the negative button.
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        com.crashlytics.android.Crashlytics.log("Registration started");
        Analytics.trackScreen(this, "registration phone number");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.registration);
		phoneNumberField = (EditText) findViewById(R.id.phoneno);
		registerButton = (JButton) findViewById(R.id.register_btn);
        // The button stays disabled until validatePhoneNumber enables it.
        disableRegisterButton();

		progressDialog = DialogUtils.createProgressDialog(this);

		// Country spinner
		// Set the selected as-is into String[][]
		final String[] countryStrings = LocaleUtils.getCountryList();
		// Row 0 is a prompt with empty code fields, so spinner position pos maps directly to
		// countryData[pos], and index 0 always means no country. Field 0 is the name, field 1
		// becomes the region code and field 2 leads the label.
		countryData = new String[countryStrings.length + 1][3];
		countryData[0][0] = getString(R.string.select_country);
		countryData[0][1] = "";
		countryData[0][2] = "";
		for (int i = 0; i < countryStrings.length; i++) {
			// Each list entry must split on ';' into at least three fields, or arraycopy throws;
			// any fields after the third are dropped.
			System.arraycopy(countryStrings[i].split(";"), 0, countryData[i + 1], 0, 3);
		}
		final String[] formattedCountryStrings = new String[countryData.length];

		for (int i = 0; i < countryData.length; i++) {
			formattedCountryStrings[i] = formatCountryLabel(countryData[i][2], countryData[i][0]);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.country_spinner_item, formattedCountryStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countrySpinner = (Spinner) findViewById(R.id.country_code);
		countrySpinner.setAdapter(adapter);

		countrySpinner.setOnItemSelectedListener(new CountrySelectedListener());
        int countryIndex;

		// Get telephony management service
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony service or a SIM, the prompt row stays selected and the user picks
		// the country by hand.
		if (telephonyManager == null) {
			if (null != countrySpinner) {
				countrySpinner.setSelection(0);
			}
			com.crashlytics.android.Crashlytics.log("No telephony manager on device");
			countryIndex = 0;
		} else {
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				if (null != countrySpinner) {
					countrySpinner.setSelection(0);
				}
				com.crashlytics.android.Crashlytics.log("SIM card absent");
				countryIndex = 0;
			} else {
				// Upper-casing with Locale.ENGLISH gives the same result on every device locale,
				// including locales with special case rules for 'i'.
				String simCountryIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
				simPhoneNumber = AppUtils.firstNonEmpty(new String[]{telephonyManager.getLine1Number()});

				// Check if we can normalize it
				if (simPhoneNumber != null && simPhoneNumber.startsWith("+")) {
					// Only numbers in "+" international form are reduced to the national number.
					// If parsing fails, the raw "+" string is kept.
					PhoneNumberUtil store = PhoneNumberUtil.getInstance();
					try {
						simPhoneNumber = Long.toString(store.parse(simPhoneNumber, null).getNationalNumber());
					} catch (NumberParseException ex) {
						com.crashlytics.android.Crashlytics.logException(ex);
						new StringBuilder("Failed to parse a phone number: ").append(ex.getMessage());
					}
				}

				// Issue log
				com.crashlytics.android.Crashlytics.setString("SIM country", AppUtils.isNotEmpty(simCountryIso) ? simCountryIso : "unknown");
				// The SIM number goes into the log only as a hash.
				com.crashlytics.android.Crashlytics.setString("SIM phone number", AppUtils.isNotEmpty(simPhoneNumber) ? Md5.md5(simPhoneNumber) : "unknown");

				// An empty ISO code, or one that matches no row, leaves index 0 and manual
				// selection.
				countryIndex = AppUtils.isNotEmpty(simCountryIso) ? findCountryIndex(simCountryIso) : 0;
				if (null != countrySpinner) {
					countrySpinner.setSelection(countryIndex);
				}
			}
		}

        // Index 0 is the prompt row, so it counts as a manual choice.
        Analytics.logEvent2("country resolved", "method", countryIndex == 0 ? "manual" : "automatic");

		// Set it to form
		if (AppUtils.isNotEmpty(simPhoneNumber)) {
			// Validating the prefilled number lets the button become enabled without any typing.
			phoneNumberField.setText(simPhoneNumber);

			validatePhoneNumber();
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Both a country and a typed number are required. Otherwise the welcome message is
				// shown as a hint.
				if (AppUtils.isNotEmpty(regionCode) && AppUtils.isNotEmpty(enteredPhone)) {
					if (!validatePhoneNumber()) {
						DialogUtils.showToast(getString(R.string.invalid_number));
					} else {
						// When the confirm dialog is shown, submission waits for its positive
						// button.
						if (!showFixedLineConfirm(enteredPhone)) {
							submitPhoneNumber(enteredPhone);
						}
					}
				} else {
					DialogUtils.showToast(getString(R.string.welcome_message));
				}
			}
		});

		phoneNumberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Without a region code, any text keeps the button disabled.
				if (AppUtils.isNotEmpty(regionCode)) {
					validatePhoneNumber();
				} else {
					disableRegisterButton();
				}
			}
		});
	}

    /**
     * Trims the field into enteredPhone and reformats it with the current region code. The button
     * is enabled exactly when the result is true. An empty field leaves phoneNumber as it was
     * after the previous call.
     */
    private boolean validatePhoneNumber() {
        boolean result = false;

        enteredPhone = phoneNumberField.getText().toString().trim();
        if (AppUtils.isNotEmpty(enteredPhone)) {
            phoneNumber = RegistrationManager.properFormatPhoneNo(enteredPhone, regionCode);
        }

        if (AppUtils.isNotEmpty(phoneNumber)) {
            registerButton.setEnabled(true);
            result = true;
        } else {
            disableRegisterButton();
        }

        return result;
    }

    private void disableRegisterButton() {
        registerButton.setEnabled(false);
    }

	private static String formatCountryLabel(String iso, String name) {
		// With diagnostics on, the ISO code is wrapped in U+202A/U+202C directional marks so it
		// keeps left-to-right order beside a right-to-left name. Locale.US keeps the formatting
		// independent of the device locale.
		String format = App.diagnosticsEnabled ? "\u202a %1$s\u202c%2$s" : "%1$s %2$s";
		return String.format(Locale.US, format, iso, name);
	}

	/**
	 * Find index of country data array that corresponds to the selected iso country code
	 */
	private int findCountryIndex(String iso) {
		// Field 1 is matched by substring and the first hit wins. Returns 0, the prompt row, when
		// nothing matches.
		int result = 0;
		for (int i = 0; i < countryData.length; i++) {
			if (countryData[i][1].contains(iso)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Posted to the main thread so that it can be called from any thread.
	 */
	private void dismissProgressDialog() {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				if (progressDialog.isShowing()) {
					DialogUtils.dismissDialogSafely(progressDialog);
				}
			}
		});
	}

	/**
	 * Initiates the registration process.
	 *
	 * @param phoneNo the number to register
	 */
	private void submitPhoneNumber(final String phoneNo) {
        UserRec.getInstance().phoneNational = phoneNo;
        UserRec.getInstance().reloadProfile();

        // Counted as automatic only when the submitted number equals the SIM-derived number
        // exactly.
        boolean auto = AppUtils.isNotEmpty(simPhoneNumber) && simPhoneNumber.equals(phoneNo);
        Analytics.logEvent2("phone number obtained", "method", auto ? "automatic" : "manual");

		// Network ok? Register
		if (NetworkConnectivityReceiver.isNetworkConnected()) {
			// "sms" becomes the "request" value in the registration data.
			new RegisterTask().execute("sms");
		} else {
			DialogHelper.showMessageDialog(getString(R.string.no_connection), getFragmentManager());
		}
	}

	/**
	 * The progress dialog left up by RegisterTask is dismissed here on success. The language-flow
	 * flag defaults to false when the extra is absent.
	 */
	public void onEvent(RegistrationCompleteEvent event) {
		dismissProgressDialog();

		Intent goToVerification = new Intent(RegistrationActivity.this, VerificationActivity.class);
		// Pass the langauge choice flow status to VerificationActivity so that if we get more info from the user in
		// InitialProfileActivity, we can know whether or not to show the user the ChooseLanguageActivity after that

		if (getIntent() != null) {
			boolean shouldPassLangStatus = getIntent().getBooleanExtra(
				"HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW", false);

			goToVerification.putExtra("HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW",
					shouldPassLangStatus);
		}

		// With NO_HISTORY, VerificationActivity is not kept in the back stack once the user leaves
		// it. finish() below keeps Back from returning here.
		goToVerification.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(goToVerification);
        com.crashlytics.android.Crashlytics.log("registration completed");

		finish();
	}

    public void onEvent(RegistrationFailedEvent event) {
        dismissProgressDialog();
        DialogHelper.showMessageDialog(getString(R.string.generic_error), getFragmentManager());
    }

	/**
	 * Registers the user with the server in the background.
	 */
	private final class RegisterTask extends AsyncTask<String, Void, Boolean> {
		String errorMessage;

		/**
		 * nextInt(8999) yields 0..8998, so the pin lies in 1000..9998, always four digits. The
		 * test environment uses "1234" instead.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// Generate a random 4 digit number
			final int pin = new SecureRandom().nextInt(8999) + 1000;

			String mixedPassword = UserProfileHelper.mixId(phoneNumber, App.isTestEnvironment() ? "1234" : Integer.toString(pin));

			Map<String, String> registrationData = new HashMap<>();

			registrationData.put("device", "android");
			registrationData.put("request", params[0]);

			UserRec.getInstance().setPhoneNumber(phoneNumber);
			UserRec.getInstance().password = mixedPassword;
			UserRec.getInstance().countryCode = regionCode;
			UserRec.getInstance().reloadProfile();

			final String domain = FederationUtils.getLocalDomainOrNull();
            com.crashlytics.android.Crashlytics.setUserIdentifier(Md5.md5(phoneNumber));
            com.crashlytics.android.Crashlytics.setString("domain", domain);

			try {
				XmppManager.getInstance().registerUser(registrationData);
			} catch (XMPPException e) {
				// If there's a conflict, forge on.
				e.toString();
				// Codes 400 and 409 are treated as an existing registration. errorMessage stays
				// null, so the flow continues as on success.
				if (e.getXMPPError() != null &&
						(e.getXMPPError().getCode() == 400 || e.getXMPPError().getCode() == 409)) {
					// Already registered cases
				} else {
					// Unknown error
					errorMessage = getString(R.string.generic_error);
					com.crashlytics.android.Crashlytics.logException(e);
				}
			} catch (Exception e) {
				// Unknown error
				errorMessage = getString(R.string.generic_error);
				com.crashlytics.android.Crashlytics.logException(e);
			}

			// The user's own address is added as a contact only when no error was recorded.
			if (!AppUtils.isNotEmpty(errorMessage)) {
				// Add the own address as a contact
				RosterManager.addStubContact(phoneNumber + "@" + domain);
			}

			// Always true. The outcome is carried by errorMessage.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
            // On error, the profile filled in before the registration call is reset. On success,
            // the dialog stays up until RegistrationCompleteEvent arrives.
            if (AppUtils.isNotEmpty(errorMessage)) {
                dismissProgressDialog();
                DialogHelper.showMessageDialog(errorMessage, getFragmentManager());
                UserRec.getInstance().resetProfile();
            }
		}

		@Override
		protected void onPreExecute() {
			// The isShowing guard keeps a repeated task from showing the dialog twice.
			AppUtils.postToMainThread(new Runnable() {
				@Override
				public final void run() {

					if (!progressDialog.isShowing()) {
						progressDialog.setMessage(getString(R.string.registering));
						// Not cancelable, so the user cannot dismiss it while registration is
						// running.
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);

						// Showing can fail when the activity's window is no longer valid. The
						// error is logged instead of crashing.
						try {
							progressDialog.show();
						} catch (WindowManager.BadTokenException | IllegalStateException e) {
							com.crashlytics.android.Crashlytics.logException(e);
						}
					}
				}
			});
		}
	}

	/**
	 * Listener for selecting country from the spinner. Also sets the region
	 * code based on the selection.
	 */
	private final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public final void onNothingSelected(AdapterView<?> parent) { }

		@Override
		public final void onItemSelected(
			AdapterView<?> parent,
			View view,
			int pos,
			long id
		) {
			// Position 0 is the prompt row: clear the region code so the number cannot be
			// submitted.
			if (pos <= 0) {
				regionCode = null;
				disableRegisterButton();
			} else {
				TextView countryText = (TextView) view;
				// When view is null nothing changes here, the region code included.
				if (countryText != null) {
					String currentCountryLabel = formatCountryLabel(countryData[pos][2], countryData[pos][0]);
					countryText.setText(currentCountryLabel);
					countryText.setTextColor(getResources().getColor(R.color.text));
					regionCode = countryData[pos][1].trim();

					UserRec.getInstance().countryName = countryData[pos][0].trim();
					UserRec.getInstance().reloadProfile();

					validatePhoneNumber();
				}
			}
		}
	}
}
