package tracking;

import analytics.Analytics;

/** Records the chat theme in use as an analytics user property. */
public final class ThemeTracker {

    /** The theme's colour, as ThemeHelper parses it into ThemeRec.color. */
    public static void track(int themeColor) {
        Analytics.setUserProperty2("theme_color", String.format("#%06X", 0xFFFFFF & themeColor));
    }
}
