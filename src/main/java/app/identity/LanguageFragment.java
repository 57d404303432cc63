/*
 * First registration page, where the user picks an app language from radio buttons or continues to
 * page 1. The button list puts the device locale first, followed by the saved and recommended
 * locales that have a known name. Choosing another entry stores the locale and restarts the
 * registration activity after a delay. The same list and the chosen index are passed back through
 * intent extras, so the restarted screen shows the same buttons with the new one checked.
 */
package app.identity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.IdentityRegistrationActivity;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.util.ToastHelper;
import com.solrivia.ui.view.JButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.android.xmpp.R;

public final class LanguageFragment extends Fragment implements View.OnClickListener
{
    /**
     * Shared by every radio button listener, so only one locale change runs its checks and updates
     * at a time.
     */
    final Object lock = new Object();
    
    @Override
    public final void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.set_language_continue:
                final IdentityRegistrationActivity a = (IdentityRegistrationActivity) getActivity();
                // Page 1 of the registration pager follows this language page.
                a.pager.setCurrentItem(1);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.choose_language_new, container, false);
        final JButton continueButton = (JButton) view.findViewById(R.id.set_language_continue);
        continueButton.setOnClickListener(this);
        continueButton.setText(getString(R.string.set_language_action).toUpperCase());
        return view;
    }
    
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        final RadioGroup displayGroup =
            (RadioGroup) getView().findViewById(R.id.set_language_radio_group);
        
        final String[] recommendedLocales = LocaleUtils.getRecommendedLocales(true);
        final String[] allLocales = LocaleUtils.getSupportedLocales();
        
        // Both arrays are one longer than the supported list; slot 0 is kept for the device locale
        // and filled below.
        final String[] allLocaleNames = new String[allLocales.length + 1];
        final String[] allLocaleCodes = new String[allLocales.length + 1];
        
        final List<String> availableLocales =
            new ArrayList<String>(Arrays.asList(recommendedLocales));
        
        allLocaleNames[0] = "";
        allLocaleCodes[0] = "";
        
        // Supported entries have the form "name;code"
        for (int i = 0; i < allLocales.length; ++i)
        {
            final String[] split = allLocales[i].split(";");
            allLocaleNames[i + 1] = split[0];
            allLocaleCodes[i + 1] = split[1];
        }
        
        // Looks up the device locale among the supported codes to give slot 0 a readable name,
        // falling back to the raw code when it is not listed.
        final int deviceIndex = Arrays.asList(allLocaleCodes).indexOf(LocaleUtils.getFirstDeviceLocale());
        allLocaleNames[0] =
            deviceIndex >= 0 ? allLocaleNames[deviceIndex] : LocaleUtils.getFirstDeviceLocale();
        allLocaleCodes[0] = LocaleUtils.getFirstDeviceLocale();
        
        if (!availableLocales.contains(LocaleUtils.getFirstDeviceLocale()))
        {
            // Inserting at 0 puts the device locale ahead of the recommended ones.
            availableLocales.add(0, LocaleUtils.getFirstDeviceLocale());
        }
        
        if (LocaleUtils.hasAppLocale())
        {
            if (!availableLocales.contains(LocaleUtils.getSavedLocale()))
            {
                // Inserted after the device locale, so the saved locale ends up first. For
                // example, recommended [a,b], device c and saved d give [d,c,a,b].
                availableLocales.add(0, LocaleUtils.getSavedLocale());
            }
        }
        
        
        // Defaults to 0, the device-locale button, when the activity was not restarted by a
        // language change.
        final int initiallySelected =
            getActivity().getIntent().getIntExtra("INITIALLY_CHECKED", 0);
        
        final List<String> codeList = Arrays.asList(allLocaleCodes);
        
        final List<String> displayedLocales;
        
        if (getActivity().getIntent().hasExtra("RADIO_BUTTONS_TO_DISPLAY"))
        {
            // After a restart, the list passed back is reused in the same order, so
            // INITIALLY_CHECKED still points to the button that was tapped.
            displayedLocales =
                Arrays.asList(getActivity().getIntent().getStringArrayExtra("RADIO_BUTTONS_TO_DISPLAY"));
        }
        else
        {
            displayedLocales = new ArrayList<String>();
            
            // Slot 0 always leads the list, so index 0 is the device locale on a fresh start.
            displayedLocales.add(allLocaleCodes[0]);
            
            for (final String locale : availableLocales)
            {
                // Only locales that have a display name are shown, and each appears once.
                if (codeList.contains(locale) && !displayedLocales.contains(locale))
                {
                    displayedLocales.add(locale);
                }
            }
        }
        
        final List<RadioButton> buttons = new ArrayList<RadioButton>();
        
        for (int i = 0; i < displayedLocales.size(); ++i)
        {
            final RadioButton radioButton =
                (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.choose_language_radio_button,
                    null);
            
            if (initiallySelected == i)
            {
                radioButton.setChecked(true);
            }
            
            buttons.add(radioButton);
            
            // The loop index is copied into a final local so the listener can capture the position
            // of its own button.
            final int index = i;
            
            radioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(final View v)
                {
                    synchronized (lock)
                    {
                        // Tapping the already checked button does nothing.
                        if (index != initiallySelected)
                        {
                            ToastHelper.showToast(App.context, R.string.change_locale_toast,
                                Toast.LENGTH_SHORT).show();
                            
                            // The previously checked and newly tapped buttons are toggled
                            // explicitly rather than relying on the group.
                            buttons.get(initiallySelected).setChecked(false);
                            buttons.get(index).setChecked(true);
                            
                            for (final RadioButton button : buttons)
                            {
                                // Disabling every button blocks further choices during the
                                // one-second wait before the restart.
                                button.setEnabled(false);
                            }
                            
                            // The new code is stored before the restart, so the new activity
                            // starts in that locale.
                            LocaleUtils.setAppLocale(displayedLocales.get(index));
                          
                            Analytics.logEvent2("change language",
                                "language", displayedLocales.get(index),
                                "source", "registration");
                            
                            // Restart the registration screen so the new locale takes effect
                            AppUtils.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    final Intent i =
                                        new Intent(getActivity(),
                                            IdentityRegistrationActivity.class);
                                    final String[] select =
                                        new String[displayedLocales.size()];
                                    displayedLocales.toArray(select);
                                    i.putExtra("RADIO_BUTTONS_TO_DISPLAY", select);
                                    i.putExtra("INITIALLY_CHECKED", index);
                                    startActivity(i);
                                    getActivity().finish();
                                    // Passing 0 and 0 removes the transition animation, so the
                                    // restart is not visible as a screen change.
                                    getActivity().overridePendingTransition(0, 0);
                                }
                            }, 1000);
                        }
                    }
                }
            });
            
            // Labels come from the name stored under the same index as the code in allLocaleNames.
            radioButton.setText(allLocaleNames[codeList.indexOf(displayedLocales.get(i))]);
            
            displayGroup.addView(radioButton);
        }
    }
}
