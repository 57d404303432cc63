/*
 * Edits three notification switches: push, sound and vibration. Each switch has a surrounding row
 * that forwards taps to its checkbox. The push state lives in a preference that counts as on when
 * unset. Turning push off stores that choice, sends an empty push registration and hides the sound
 * and vibration boxes. Turning it on uploads the push token and shows them again. The vibration
 * notice badge is shown, then marked seen, and repainted on theme changes.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import analytics.Analytics;

import app.profile.UserProfileHelper;

import com.solrivia.app.App;
import com.solrivia.app.PushNotifications;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.NoticeBadges;

import org.apache.android.xmpp.R;

public final class NotificationSettingsFragment extends AbstractBaseFragment implements View.OnClickListener {

    // Push notifications
    private CheckBox pushCheckBox;
    /**
     * Sound and vibration boxes are shown only while push is on. Their rows stay clickable even
     * then, which is why row taps check pushCheckBox first.
     */
    private CheckBox soundCheckBox;
    private CheckBox vibrationCheckBox;
    private ImageView badgeImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_notification,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setTitle(R.string.title_settings_notification);
        screenTag = "notifications";

        pushCheckBox = view.findViewById(R.id.push_enabled);
        // Push counts as on when the preference has never been written, as everywhere else.
        final boolean pushEnabled = App.prefs.getBoolean("user_pushAllowed", true);
        pushCheckBox.setChecked(pushEnabled);

        soundCheckBox = view.findViewById(R.id.sound_enabled);
        soundCheckBox.setChecked(PushNotifications.isSoundEnabled());

        vibrationCheckBox = view.findViewById(R.id.vibration_enabled);
        vibrationCheckBox.setChecked(VibrationSettings.isVibrationEnabled());

        pushCheckBox.setOnClickListener(this);
        soundCheckBox.setOnClickListener(this);
        vibrationCheckBox.setOnClickListener(this);
        view.findViewById(R.id.push_enabled_row).setOnClickListener(this);
        view.findViewById(R.id.sound_enabled_row).setOnClickListener(this);
        view.findViewById(R.id.vibration_enabled_row).setOnClickListener(this);

        // With push off, the sub-options start hidden; trackScreen is what makes them visible.
        if (pushEnabled) {
            trackScreen();
        } else {
            hideSubOptions();
        }

        // badges
        badgeImage = view.findViewById(R.id.badge_image);
        // Visibility is set before the badge is marked seen, so it reflects the badge state from
        // before this visit.
        NoticeBadges.updateBadgeVisibility(badgeImage, NoticeBadges.BadgeType.VIBRATION);
        NoticeBadges.markSeen(NoticeBadges.BadgeType.VIBRATION);

        refreshConnectionStatus();
    }

    @Override
    public void onThemeChanged() {
        NoticeBadges.tintBackground(badgeImage);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.push_enabled:
                // The checkbox has already toggled when the click arrives, so isChecked gives the
                // new state. Turning push on stores true, uploads the push token and reveals the
                // sub-options. Turning it off stores false, sends an empty push registration and
                // hides them.
                if (pushCheckBox.isChecked()) {
                    App.prefs.edit().putBoolean("user_pushAllowed", true).apply();
                    UserProfileHelper.uploadPushToken();
                    trackScreen();

                } else {

                    App.prefs.edit().putBoolean("user_pushAllowed", false).apply();
                    UserProfileHelper.sendPushRegistration("");
                    hideSubOptions();
                }
                break;
            case R.id.push_enabled_row:
                // performClick toggles the box and calls its listener, which re-enters onClick
                // with the push_enabled id. That way row taps and box taps share one path.
                pushCheckBox.performClick();
                break;

            case R.id.sound_enabled_row:
                // Ignored while push is off, because the sound box is then hidden but its row is
                // not; vibration below follows the same rule.
                if (pushCheckBox.isChecked()) {
                    soundCheckBox.performClick();
                }
                break;

            case R.id.vibration_enabled_row:
                if (pushCheckBox.isChecked()) {
                    vibrationCheckBox.performClick();
                }
                break;

            case R.id.sound_enabled:
                // Saves the box's new state and logs which field changed; the vibration case does
                // the same for its own setting.
                PushNotifications.setSoundEnabled(soundCheckBox.isChecked());
                Analytics.logEvent2("modify setting", "field", "sound");
                break;

            case R.id.vibration_enabled:
                VibrationSettings.setVibrationEnabled(vibrationCheckBox.isChecked());
                Analytics.logEvent2("modify setting", "field", "vibration");
                break;
        }
    }

    /**
     * Shows the sound and vibration options; it is called whenever push is on.
     */
    private void trackScreen() {
        soundCheckBox.setVisibility(View.VISIBLE);
        vibrationCheckBox.setVisibility(View.VISIBLE);
    }

    private void hideSubOptions() {
        soundCheckBox.setVisibility(View.GONE);
        vibrationCheckBox.setVisibility(View.GONE);
    }
}
