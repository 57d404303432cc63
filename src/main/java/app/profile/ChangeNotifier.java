/*
 * Wraps each listener in a Registration that passes on only changes to this notifier's key.
 * removeListener matches by identity, so it must get the same object given to addListener.
 */
package app.profile;

import android.content.SharedPreferences;

import com.solrivia.app.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when one preference (App.prefs) changes.
 */
public final class ChangeNotifier {

    public interface ChangeListener {
        void onChanged();
    }

    /** SharedPreferences keeps its listeners weakly, so the registered ones are held here. */
    private static final List<SharedPreferences.OnSharedPreferenceChangeListener> registered =
            new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();

    private final String key;
    /**
     * Holds one Registration per addListener call, so a listener added twice fires twice until it
     * is removed.
     */
    private final List<Registration> registrations = new ArrayList<Registration>();

    public ChangeNotifier(String key) {
        this.key = key;
    }

    public synchronized void addListener(ChangeListener listener) {
        Registration registration = new Registration(listener);
        registrations.add(registration);
        synchronized (registered) {
            registered.add(registration);
        }
        App.prefs.registerOnSharedPreferenceChangeListener(registration);
    }

    public synchronized void removeListener(ChangeListener listener) {
        // Loops over a copy so entries can be removed during the loop, and every registration of
        // the listener is removed.
        for (Registration registration : new ArrayList<Registration>(registrations)) {
            if (registration.listener == listener) {
                registrations.remove(registration);
                synchronized (registered) {
                    registered.remove(registration);
                }
                App.prefs.unregisterOnSharedPreferenceChangeListener(registration);
            }
        }
    }

    private final class Registration implements SharedPreferences.OnSharedPreferenceChangeListener {
        final ChangeListener listener;

        Registration(ChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String changedKey) {
            // A null changedKey never matches, because equals is called on key.
            if (key.equals(changedKey)) listener.onChanged();
        }
    }
}
