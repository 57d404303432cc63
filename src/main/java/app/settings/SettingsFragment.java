/*
 * Main settings screen. It shows the installed version and, when an update exists, a row that
 * opens the store page. Its tiles open the notification, contact, account, theme/font, support and
 * debug screens through ChatActivity.addFragment. Tile badges are filled from NoticeBadges and
 * refreshed by a listener that is registered in onViewCreated and removed in onDetach. With the
 * default theme and the LARGE3 font size, seven taps on the version row toggle extra logging. The
 * debug settings row is visible only while the audit log is enabled.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.diagnostics.AuditLog;
import app.profile.ChangeNotifier;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.AppVersion;
import com.solrivia.app.PlayStoreLinks;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.util.ToastHelper;
import com.solrivia.ui.view.TileView;

import org.apache.android.xmpp.R;

/**
 * Shows list of settings
 */
public final class SettingsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private View root;
    private ChangeNotifier.ChangeListener updateListener;
    /**
     * Counts qualifying taps on the version row toward the logging toggle; it is reset only when
     * the toggle fires.
     */
    private int debugTapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(View view, Bundle savedInstanceState) {

        setTitle(R.string.title_settings);
        screenTag = "settings";
        root = view;

        // notify the user of the new version if any
        TextView version = root.findViewById(R.id.current_version_number);
        version.setText(getString(R.string.settings_current_app_version, App.versionName));
        // The latest-version row stays hidden unless an update is available. When shown, it
        // displays the store version and tapping it opens the store page.
        if (AppVersion.isUpdateAvailable()) {
            View row = root.findViewById(R.id.app_latest_version_number_row);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openUrl(SettingsFragment.this, PlayStoreLinks.getPlayStoreUrl());
                }
            });

            row.setVisibility(View.VISIBLE);
            version = row.findViewById(R.id.latest_version_number);
            version.setText(getString(R.string.settings_latest_app_version, AppVersion.getStoreVersionName())
            );
        }

        view.findViewById(R.id.notification).setOnClickListener(this);
        view.findViewById(R.id.contact).setOnClickListener(this);
        view.findViewById(R.id.account).setOnClickListener(this);
        view.findViewById(R.id.theme_and_font).setOnClickListener(this);
        view.findViewById(R.id.support).setOnClickListener(this);
        view.findViewById(R.id.app_current_version_number_row).setOnClickListener(this);
        view.findViewById(R.id.debug_settings).setOnClickListener(this);

        // Shows or hides the debug settings row from the audit log's enabled flag.
        trackScreen();

        // badges
        updateBadges();
        // Badge counts can change while this screen is open; the listener re-runs updateBadges,
        // and onDetach removes it again.
        updateListener = new ChangeNotifier.ChangeListener() {
            @Override
            public void onChanged() {
                updateBadges();
            }
        };
        NoticeBadges.addListener(updateListener);

        refreshConnectionStatus();
    }

    private void trackScreen() {
        // The row is looked up only when the fragment has a view.
        final View view = getView();
        if (view != null) {
            new StringBuilder().append("auditor flag: ").append(AuditLog.getInstance().enabled);
            view.findViewById(R.id.debug_settings)
                    .setVisibility(AuditLog.getInstance().enabled ?
                            View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each id from the PRIMARY section is also the view id of a TileView in root, and that tile
     * gets the section's count text as its badge. root must already be set; onViewCreated sets it
     * before registering the listener.
     */
    void updateBadges() {
        for (int sectionId : NoticeBadges.sectionIds(NoticeBadges.SectionId.PRIMARY)) {
            ((TileView) root.findViewById(sectionId))
                    .setBadgeText(NoticeBadges.countTextFor(NoticeBadges.SectionId.PRIMARY, sectionId));
        }
    }

    @Override
    public void onThemeChanged() {
        for (int sectionId : NoticeBadges.sectionIds(NoticeBadges.SectionId.PRIMARY)) {
            NoticeBadges.tintBackground(((TileView) root.findViewById(sectionId)).badgeImage);
        }
    }

    @Override
    public void onClick(View v) {
        // Without an activity, clicks do nothing. The cast expects the host to be a ChatActivity.
        ChatActivity activity = (ChatActivity)getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.notification:
                // Notification settings
                activity.addFragment(new NotificationSettingsFragment(), true);
                break;

            case R.id.contact:
                // Contact settings
                activity.addFragment(new ContactSettingsFragment(), true);
                break;

            case R.id.account:
                // Account settings
                activity.addFragment(new AccountSettingsFragment(), true);
                break;

            case R.id.theme_and_font:
                // font settings
                activity.addFragment(new ThemesAndFontsFragment(), true);
                break;

            case R.id.support:
                activity.addFragment(new SupportFragment(), true);
                break;

            case R.id.app_current_version_number_row:
                // Taps count only with the default theme and the LARGE3 font size; taps under
                // other settings leave the count unchanged. Taps 4, 5 and 6 show 3, 2 and 1
                // remaining. Tap 7 flips the stored flag, applies it to the audit log, resets the
                // count and shows the new state.
                if (ThemeHelper.isDefaultTheme()
                        && FontSize.findFontSize() == FontSize.FontSizeOption.LARGE3) {
                    debugTapCount++;
                    if (debugTapCount >= 7) {
                        // When the preference has never been written, the current value is taken
                        // as whether this is a debug build, and the new value is its negation.
                        final boolean toggle = !App.prefs.getBoolean("enable_debug_logging", App.isDebugBuild());
                        App.prefs.edit().putBoolean("enable_debug_logging", toggle).apply();
                        AuditLog.setEnabled(toggle);
                        debugTapCount = 0;

                        ToastHelper.showToast(
                                (ChatActivity) getActivity(),
                                "Extra logging is " + (toggle ? "enabled" : "disabled"),
                                Toast.LENGTH_SHORT
                        ).show();

                        // Refreshes the debug settings row so it appears or disappears at once.
                        trackScreen();

                    } else if (debugTapCount >= 4){
                        ToastHelper.showToast(
                                (ChatActivity) getActivity(),
                                "" + (7 - debugTapCount),
                                Toast.LENGTH_SHORT
                        ).show();
                        trackScreen();
                    }
                }
                break;

            case R.id.debug_settings:
                activity.addFragment(new DebugSettingsFragment(), true);
                break;
        }
    }

    @Override
    public void onDetach() {
        // Pairs with addListener in onViewCreated, so badge changes stop calling updateBadges once
        // this fragment detaches.
        NoticeBadges.removeListener(updateListener);

        super.onDetach();
    }
}
