/*
 * Wraps Firebase Analytics on the application context: switching collection on, setting user
 * properties, logging events whose parameters come as alternating key and value strings, and
 * reporting the current screen. Screen reports share the volatile currentScreen field, so a name
 * equal to the last one sent is skipped. formatSeconds is a standalone helper that renders a
 * duration.
 */
package analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.util.Arrays;
import java.util.Locale;

public final class Analytics {

    /**
     * Last screen name sent to Firebase. It starts as null, so the first non-empty name is always
     * sent.
     */
    private static volatile String currentScreen = null;

    public static void enableAnalytics() {
        FirebaseAnalytics.getInstance(App.context).setAnalyticsCollectionEnabled(true);
    }

    public static void setUserProperty2(final String name, final String value) {
        FirebaseAnalytics.getInstance(App.context).setUserProperty(name, value);
    }

    public static void logEvent2(final String name, final String... keyValues) {
        new StringBuilder().append("tagging event ").append(name).append(" with ").append(Arrays.toString(keyValues));
        FirebaseAnalytics.getInstance(App.context).logEvent(name, toBundle(keyValues));
    }

    public static void trackScreen(final Activity activity, final String screenName) {
        if (AppUtils.isNotEmpty(screenName) && !screenName.equals(currentScreen)) {
            FirebaseAnalytics.getInstance(App.context).setCurrentScreen(activity, screenName, screenName);
            currentScreen = screenName;
        }
    }

    /**
     * Splits the count into whole seconds and a three-digit remainder, e.g. 65432 gives 65 and
     * 432, printed as "65.432"; Locale.US keeps the dot as the separator.
     */
    public static String formatSeconds(final long millis) {
        final int seconds = (int)(millis / 1000L);
        final int ms      = (int)(millis % 1000L);
        return String.format(Locale.US, "%d.%03d", seconds, ms);
    }

    private static Bundle toBundle(final String... keyValues) {
        // An odd count returns null, so the event is logged without parameters. Pairs with a blank
        // key or value are dropped, e.g. {"a","","b","x"} keeps only b=x, and a bundle left empty
        // is also returned as null.
        if (keyValues.length % 2 != 0) {
            return null;
        }
        final Bundle b = new Bundle();
        int i = 0;
        while (i < keyValues.length) {
            final String key = keyValues[i++];
            final String value = keyValues[i++];
            if (AppUtils.isNotBlank(key) && AppUtils.isNotBlank(value)) {
                b.putString(key, value);
            }
        }
        return b.isEmpty() ? null : b;
    }

}
