package app.profile;

import com.solrivia.app.App;

/**
 * The four-digit app lock code, stored in the preference "pref_passcode" (PasscodeActions saves
 * it). The app locks when it comes back after being invisible for LOCK_DELAY_MILLIS or longer.
 */
public final class Passcode {

    private static final String PREF_KEY = "pref_passcode";
    private static final long LOCK_DELAY_MILLIS = 60 * 1000;
    private static final ChangeNotifier notifier = new ChangeNotifier(PREF_KEY);

    public final String value;

    public Passcode(String value) {
        this.value = value;
    }

    /** This code is the stored one. */
    public boolean isValid() {
        return value != null && value.equals(App.prefs.getString(PREF_KEY, null));
    }

    public static boolean isEnabled() {
        return App.prefs.contains(PREF_KEY);
    }

    /** Removes the stored code; the listeners hear of it. */
    public static void clear() {
        App.prefs.edit().remove(PREF_KEY).apply();
    }

    public static boolean shouldLock(long invisibleMillis) {
        return isEnabled() && invisibleMillis >= LOCK_DELAY_MILLIS;
    }

    public static void addListener(ChangeNotifier.ChangeListener listener) {
        notifier.addListener(listener);
    }

    public static void removeListener(ChangeNotifier.ChangeListener listener) {
        notifier.removeListener(listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Passcode && value != null && value.equals(((Passcode) o).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
