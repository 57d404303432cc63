/*
 * Launch screen that shows a splash layout, initializes Facebook, records the device locale and
 * detects the country code. It then starts chat for a verified user or identity registration for
 * anyone else. Finally it stores the app and device locales as crash-report keys and finishes
 * itself, so back never returns to it.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.chat.model.UserRec;

import app.profile.UserProfileHelper;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.LocaleUtils;

import org.apache.android.xmpp.R;

/**
 * Start activity, sets some variables and then starts the next activity
 */
public class NewWelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.splash_screen);

        AppUtils.initFacebook();

        // Called before any navigation, so the locale is recorded before the next screen is
        // opened.
        LocaleUtils.rememberFirstDeviceLocale(this.getResources());

        UserProfileHelper.detectCountryCode();

        // Only the verified flag is checked here. Name and avatar are not considered.
        if (UserRec.getInstance().verified) {
            com.crashlytics.android.Crashlytics.log("registered user launched the app");

            Intent i = new Intent(NewWelcomeActivity.this, ChatActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            com.crashlytics.android.Crashlytics.log("unregistered user launched the app");

            Intent i = new Intent(NewWelcomeActivity.this, IdentityRegistrationActivity.class);
            // NO_HISTORY keeps the registration host off the back stack once something else is
            // started from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
        }

        com.crashlytics.android.Crashlytics.setString("app locale", LocaleUtils.normalizeLanguageCode(App.getLocale().toString()));
        com.crashlytics.android.Crashlytics.setString("device locale", LocaleUtils.normalizeLanguageCode(LocaleUtils.getDeviceLocale()));

        // Finishing after the start call drops the splash from the task.
        finish();
    }

}
