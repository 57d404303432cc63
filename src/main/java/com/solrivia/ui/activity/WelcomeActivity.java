/*
 * Launch screen that shows the splash layout, fills in the user's country code from the SIM when
 * none is stored, then picks the first real screen and finishes itself. The route is chosen from
 * UserRec state and the recommended locale list, in this order: language choice, then
 * registration, then chat for verified users, otherwise verification. The first device locale is
 * remembered only after the route has been chosen, and the crash-report locale keys are set after
 * the next activity is started.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.LocaleUtils;

import java.util.Locale;

import app.chat.model.UserRec;

import org.apache.android.xmpp.R;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		if (AppUtils.isNotEmpty(UserRec.getInstance().countryCode)) {
			new StringBuilder("countryCode=").append(UserRec.getInstance().countryCode);
		} else {
			// A stored country code is never overwritten; the SIM is only read when the stored
			// code is empty.
			TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			if (manager == null) {
				Crashlytics.log("No telephony manager on device");
			} else {
				if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					Crashlytics.log("SIM card absent");
				} else {
					// nullToEmpty turns a null ISO code into "". The English locale keeps
					// upper-casing independent of the device language; in a Turkish locale "in"
					// would otherwise become "İN".
					String countryCode = AppUtils.nullToEmpty(manager.getSimCountryIso()).toUpperCase(Locale.ENGLISH);
					// When the SIM gives no country, crash reports get "unknown" and the user
					// record is left as it was.
					Crashlytics.setString("SIM country", AppUtils.isNotEmpty(countryCode) ? countryCode : "unknown");
					if (AppUtils.isNotEmpty(countryCode)) {
						UserRec.getInstance().countryCode = countryCode;
					}
				}
			}
		}
		String[] appLocales = LocaleUtils.getRecommendedLocales(false); 
		new StringBuilder("recommended locales = ").append(appLocales == null ? null : appLocales.length);

		Intent startActivity;

		// The language chooser wins only when recommended locales exist. It then needs one of:
		// lacksAccount() true, not verified, or a first device locale of "zz". A null or empty list
		// skips it.
		if ((appLocales != null && appLocales.length > 0) 
				&& (UserRec.getInstance().lacksAccount() || !UserRec.getInstance().verified || LocaleUtils.getFirstDeviceLocale().equals("zz"))) {
			Crashlytics.log("user needs to choose their language");
			startActivity = new Intent(this, ChooseLanguageActivity.class);
			// With NO_HISTORY the chooser is not kept in the back stack once the user moves on
			// from it.
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else if (UserRec.getInstance().lacksAccount()) {
			Crashlytics.log("app launched for the first time");
			startActivity = new Intent(this, RegistrationActivity.class);
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else if (UserRec.getInstance().verified) {
			Crashlytics.log("verified user launched the app");
			startActivity = new Intent(this, ChatActivity.class);
			// Chat is started with NEW_TASK instead of NO_HISTORY, so it stays in history after
			// the user leaves it.
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			Crashlytics.log("unverified user launched the app");
			startActivity = new Intent(this, VerificationActivity.class);
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}

		LocaleUtils.rememberFirstDeviceLocale(getResources());

		startActivity(startActivity);

		Crashlytics.setString("app locale", LocaleUtils.normalizeLanguageCode(App.getLocale().toString()));
		Crashlytics.setString("device locale", LocaleUtils.normalizeLanguageCode(LocaleUtils.getDeviceLocale()));
		// Finishing removes the splash, so Back from the next screen does not return here.
		finish();
	}
}
