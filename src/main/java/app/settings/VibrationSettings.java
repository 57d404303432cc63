/*
 * Keeps the vibration on/off flag in shared preferences under vibration, on by default when unset,
 * and supplies a fixed pattern.
 */
package app.settings;

import com.solrivia.app.App;

public final class VibrationSettings {
    /**
     * No delay, then 200 ms of vibration. The getter returns this same array.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 200};

    public static void setVibrationEnabled(boolean isEnabled) {
        App.prefs.edit().putBoolean("vibration", isEnabled).apply();
    }

    public static boolean isVibrationEnabled() {
        return App.prefs.getBoolean("vibration", true);
    }

    public static long[] getVibrationPattern() {
        return VIBRATION_PATTERN;
    }
}
