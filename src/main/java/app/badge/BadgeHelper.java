package app.badge;

import com.solrivia.app.App;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Helper class for setting the badge count on the home screen icon.
 */
public final class BadgeHelper {

    /**
     * Set the badge count.
     */
    public static void setBadgeCount(int count) {
        // Any NullPointerException from the badge call is dropped, so callers never see a failure
        // here.
        try {
            // Zero or a negative count clears the badge instead of showing a number.
            if (count > 0)
                ShortcutBadger.applyCount(App.context, count);
            else
                ShortcutBadger.removeCount(App.context);
        } catch (NullPointerException npe) {
            // Ignored.
        }

    }
}
