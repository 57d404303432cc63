/*
 * Shows a radio list of languages during registration and routes the user onward when Continue is
 * pressed. The list is built from the supported locales, each given as "name;code". Slot 0 always
 * holds the device locale, and the recommended and saved locales follow it, but only those that
 * are supported. Picking a different language sets the app locale, locks the buttons, and after
 * one second relaunches this activity and finishes the current one. The relaunch passes the same
 * code list and the picked position through two intent extras, so the restarted screen shows the
 * same order with the new choice checked.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import analytics.Analytics;
import app.chat.model.UserRec;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.util.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.android.xmpp.R;

public class ChooseLanguageActivity extends Activity {

    /**
     * Extra key for the position in the displayed list to check. It defaults to 0, which is the
     * device-locale entry.
     */
    private static final String INITALLY_CHECKED = "INITIALLY_CHECKED";
    /**
     * Extra key for the exact code array to display. Reusing it after a restart keeps the list and
     * its order unchanged even though the locale has changed.
     */
    private static final String RADIO_BUTTONS_TO_DISPLAY = "RADIO_BUTTONS_TO_DISPLAY";

    /**
     * Monitor taken by every radio button click handler while it switches buttons and schedules
     * the restart.
     */
    final Object lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.crashlytics.android.Crashlytics.log("ChooseLanguage started");
        Analytics.trackScreen(this, "registration language");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_language);

        ((Button) findViewById(R.id.set_language_continue)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i;
                // The order of the checks decides the target. A missing account goes to
                // registration. A verified user with both a name and a big avatar path goes to
                // chat. Any other verified user goes to the initial profile. Everyone else goes to
                // verification.
                if (UserRec.getInstance().lacksAccount()) {
                    // first time the app has been opened
                    com.crashlytics.android.Crashlytics.log("app launched for the first time");
                    i = new Intent(ChooseLanguageActivity.this, RegistrationActivity.class);
                    // With NO_HISTORY the next screen is not kept on the back stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else if (UserRec.getInstance().verified && AppUtils.isNotEmpty(UserRec.getInstance().name) && AppUtils.isNotEmpty(UserRec.getInstance().avatarOldS3PathBig)) {
                    i = new Intent(ChooseLanguageActivity.this, ChatActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (UserRec.getInstance().verified) {
                    com.crashlytics.android.Crashlytics.log("verified user launched the app");
                    i = new Intent(ChooseLanguageActivity.this, InitialProfileActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    com.crashlytics.android.Crashlytics.log("unverified user launched the app");
                    i = new Intent(ChooseLanguageActivity.this, VerificationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                // Marks the started screen as reached from this language step. The key is used
                // exactly as written.
                i.putExtra("HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW", true);
                startActivity(i);
                finish();
            }
        });

        // fill in radio buttons with locales
        RadioGroup rg = (RadioGroup) findViewById(R.id.set_language_radio_group);
        String[] recommendedLocales = LocaleUtils.getRecommendedLocales(false);
        String[] locales = LocaleUtils.getSupportedLocales();
        // Both arrays are one longer than the supported list. Index 0 is kept for the device
        // locale and each supported entry shifts up by one.
        final String[] languages = new String[locales.length + 1];
        final String[] languageCodes = new String[locales.length + 1];

        final List<String> recommendedLocaleList = new ArrayList<>(Arrays.asList(recommendedLocales));
        languages[0] = "";
        languageCodes[0] = "";
        for (int i = 0; i < locales.length; i++) {
            // For example, "English;en" fills languages[i+1] with "English" and languageCodes[i+1]
            // with "en". An entry without ';' throws on parts[1].
            String[] parts = locales[i].split(";");
            languages[i + 1] = parts[0];
            languageCodes[i + 1] = parts[1]; // locale
        }

        // get these after, since we always want the default radio button at
        // languageCodes[0]
        final int deviceIndex = Arrays.asList(languageCodes).indexOf(LocaleUtils.getFirstDeviceLocale());
        languages[0] = deviceIndex >= 0 ? languages[deviceIndex] : LocaleUtils.getFirstDeviceLocale();
        languageCodes[0] = LocaleUtils.getFirstDeviceLocale();

        if (!recommendedLocaleList.contains(LocaleUtils.getFirstDeviceLocale())) {
            // Puts the device locale at the front of the recommended list if it is missing.
            recommendedLocaleList.add(0, LocaleUtils.getFirstDeviceLocale());
        }

        // The saved app locale is inserted after the device locale, so when both are added the
        // saved one ends up first.
        if (LocaleUtils.hasAppLocale() && !recommendedLocaleList.contains(LocaleUtils.getSavedLocale())) {
            recommendedLocaleList.add(0, LocaleUtils.getSavedLocale());
        }

        List<RadioButton> radioButtons = new ArrayList<RadioButton>();

        final int initiallyChecked = getIntent().getIntExtra(INITALLY_CHECKED, 0);
        final List<String> syncedLanguageCodes = Arrays.asList(languageCodes);
        final List<String> selectedCodes;

        if (getIntent().hasExtra(RADIO_BUTTONS_TO_DISPLAY)) {
            // On a restart the passed list is used as is, rather than rebuilding it from
            // recommendations that may now differ.
            selectedCodes = Arrays.asList(getIntent().getStringArrayExtra(RADIO_BUTTONS_TO_DISPLAY));
        } else {
            // The device locale always comes first. It is followed by recommended codes in order,
            // skipping unsupported codes and duplicates. For example, with recommended [en, de],
            // device locale de and no saved locale, the result is [de, en].
            selectedCodes = new ArrayList<String>();
            selectedCodes.add(languageCodes[0]);
            for (String locale : recommendedLocaleList) {
                // always add the same order as recommendedLocales
                if (syncedLanguageCodes.contains(locale) && !selectedCodes.contains(locale)) {
                    selectedCodes.add(locale);
                }
            }
        }

        for (int i = 0; i < selectedCodes.size(); i++) {
            final int index = i;

            RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.choose_language_radio_button, null);
            if (initiallyChecked == index) {
                rb.setChecked(true);
            }
            radioButtons.add(rb);
            rb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    synchronized (lock) {

                        // Clicking the button that is already checked does nothing, so no restart
                        // happens.
                        if (index == initiallyChecked) {
                            return;
                        }

                        // Show a toast
                        ToastHelper.showToast(App.context, R.string.change_locale_toast, Toast.LENGTH_SHORT).show();

                        // Switch radio buttons
                        radioButtons.get(initiallyChecked).setChecked(false);
                        radioButtons.get(index).setChecked(true);

                        // Disable all radio buttons.
                        for (RadioButton button : radioButtons) {
                            // Disabling every button keeps a second choice from being made before
                            // the restart.
                            button.setEnabled(false);
                        }

                        // Change locale
                        LocaleUtils.setAppLocale(selectedCodes.get(index));
                        Analytics.logEvent2("change language", "language", selectedCodes.get(index), "source", "registration");

                        // Restart the activity after a second
                        AppUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ChooseLanguageActivity.this, ChooseLanguageActivity.class);
                                String[] codesToDisplay = new String[selectedCodes.size()];
                                selectedCodes.toArray(codesToDisplay);
                                intent.putExtra(ChooseLanguageActivity.RADIO_BUTTONS_TO_DISPLAY, codesToDisplay);
                                intent.putExtra(ChooseLanguageActivity.INITALLY_CHECKED, index);
                                ChooseLanguageActivity.this.startActivity(intent);
                                ChooseLanguageActivity.this.finish();
                            }
                        }, 1000);
                    }
                }
            });
            // The label is found through the code's first position in languageCodes. A code that
            // matches the device locale therefore shows the slot-0 label.
            rb.setText(languages[syncedLanguageCodes.indexOf(selectedCodes.get(i))]);
            rg.addView(rb);
        }
    }

}
