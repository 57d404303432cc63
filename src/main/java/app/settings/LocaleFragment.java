/*
 * Shows a selectable list of app languages. A device-locale entry with an empty tag comes first,
 * then the recommended locales, then the rest. Tapping a row checks its radio button, switches the
 * app locale or returns to the system locale, and logs the change. After a short delay it
 * recreates the activity. A shared changing flag makes only the first tap take effect and stops
 * the base class from handling key events while the switch is pending.
 */
package app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import analytics.Analytics;

import app.toolbar.ToolbarManager;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.util.ToastHelper;
import com.solrivia.ui.view.JLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.android.xmpp.R;

public final class LocaleFragment extends AbstractBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_locale_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.change_locale_settings_title);

        // Each entry is expected in the form name;tag and is split on the semicolon into a display
        // name and a tag. An entry with no semicolon would make parts[1] throw.
        String[] localeInfo = LocaleUtils.getSupportedLocales();
        String[] localeNames = new String[localeInfo.length + 1];
        String[] localeTags = new String[localeInfo.length + 1];

        // Slot 0 is reserved for following the device locale. Its empty tag is what onClick checks
        // to decide on useSystemLocale.
        localeNames[0] = getResources().getString(R.string.use_device_locale);
        localeTags[0] = "";

        String[] rawRecommendedLocales = LocaleUtils.getRecommendedLocales(true);
        // A null result is treated as having no recommendations.
        List<String> recommendedLocales = rawRecommendedLocales == null ? new ArrayList<>() : Arrays.asList(rawRecommendedLocales);
        List<Integer> recommendedIds = new ArrayList<>();
        // Index 0 is always counted as recommended, so the device-locale entry stays first after
        // reordering.
        recommendedIds.add(0);

        for (int i = 0; i < localeInfo.length; i++) {
            String[] parts = localeInfo[i].split(";");
            localeNames[i + 1] = parts[0];
            localeTags[i + 1] = parts[1];

            if (recommendedLocales.contains(parts[1])) {
                recommendedIds.add(i + 1);
            }
        }

        String[] newLocaleNames = new String[localeInfo.length + 1];
        String[] newLocaleTags = new String[localeInfo.length + 1];

        // we get recommended locales and place them at the top of the list
        int index = 0;
        // The two passes form a stable partition: recommended indices first, then the rest, each
        // kept in original order. For example, with Device, English, German, French and German
        // recommended, recommendedIds is [0, 2] and the result is Device, German, English, French.
        // Every index falls in exactly one pass, so every slot is filled once.
        for (int i = 0; i < localeNames.length; i++) {
            if (recommendedIds.contains(i)) {
                newLocaleNames[index] = localeNames[i];
                newLocaleTags[index++] = localeTags[i];
            }
        }

        // and we finish with the rest of the locales
        for (int i = 0; i < localeNames.length; i++) {
            if (!recommendedIds.contains(i)) {
                newLocaleNames[index] = localeNames[i];
                newLocaleTags[index++] = localeTags[i];
            }
        }

        LocaleAdapter adapter = new LocaleAdapter(newLocaleNames, newLocaleTags);
        ListView listView = view.findViewById(R.id.locales_list);
        listView.setAdapter(adapter);
    }

    /**
     * Binds each row's name and stores the row's tag on its view for onClick. It also tracks the
     * checked radio button so that a new selection can clear the previous one.
     */
    private final class LocaleAdapter extends ArrayAdapter<String> implements View.OnClickListener {

        private final String[] localeNames;
        private final String[] localeTags;
        private RadioButton selectedButton;
        /**
         * Refreshed from hasAppLocale after each change. When it is false only row 0 is shown
         * checked; otherwise the row whose tag is the current locale is checked.
         */
        private Boolean usesDeviceLocale;

        public LocaleAdapter(String[] localeNames, String[] localeTags) {
            super(App.context, R.layout.locale_item_row, localeNames);
            this.localeTags = localeTags;
            this.localeNames = localeNames;
            usesDeviceLocale = LocaleUtils.hasAppLocale();
            selectedButton = null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row views are recycled, so the check state is set on every bind. Without the else
            // branch, a reused row could keep a stale check.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.locale_item_row, parent, false);
            }

            JLabel title = convertView.findViewById(R.id.locale_title);
            title.setText(localeNames[position]);
            convertView.setTag(localeTags[position]);
            convertView.setOnClickListener(this);

            RadioButton button = convertView.findViewById(R.id.selected_locale);
            if ((!usesDeviceLocale && position == 0)
                        || (usesDeviceLocale && LocaleUtils.isCurrentLocale(localeTags[position]))) {
                // Remembers the checked row's button so onClick can uncheck it later.
                selectedButton = button;
                selectedButton.setChecked(true);
            } else {
                button.setChecked(false);
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // Only the first tap acts. After it, changing stays true in this fragment instance,
            // which ignores further taps here and key events in onKeyEvent.
            if (!changing) {
                changing = true;
                // Clearing the navigation icon removes the toolbar's navigation button while the
                // switch is pending.
                ToolbarManager.getInstance().toolbar.setNavigationIcon(null);
                String localeTag = (String) view.getTag();

                ToastHelper.showToast(App.context, R.string.change_locale_toast, Toast.LENGTH_SHORT).show();

                if (selectedButton != null) {
                    selectedButton.setChecked(false);
                }

                selectedButton = view.findViewById(R.id.selected_locale);
                selectedButton.setChecked(true);

                if (localeTag.isEmpty()) {
                    LocaleUtils.useSystemLocale();
                } else {
                    LocaleUtils.setAppLocale(localeTag);
                }

                // Re-read so that rows bound later show the newly chosen entry as checked.
                usesDeviceLocale = LocaleUtils.hasAppLocale();

                // With an empty tag, the logged language is read from App.getLocale after the
                // switch. The source is retention message when the fragment's arguments carry that
                // flag as true; otherwise it is settings.
                Analytics.logEvent2(
                        "change language",
                        "language",
                        localeTag.isEmpty() ? App.getLocale().getLanguage() : localeTag,
                        "source",
                        getArguments() != null
                                && getArguments().getBoolean("FFROM_RETENTION_MESSAGE", false)
                                ? "retention message" : "settings"
                );

                // Recreates the activity after 1000 ms so it is rebuilt under the new locale. If
                // the fragment has no activity by then, nothing happens.
                AppUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        activity.recreate();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Set by the adapter's onClick once a locale change starts; nothing in this class clears it.
     */
    private Boolean changing = false;

    @Override
    public void onKeyEvent(int keyCode, KeyEvent event) {
        // Key events go to the base class only while no locale change is in progress.
        if (!changing) {
            super.onKeyEvent(keyCode, event);
        }
    }

}
