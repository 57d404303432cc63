package push;

import android.app.Activity;

import binding.BoundServiceHelper;

/**
 * Stand-in for the Google Play in-app billing manager, which no registry serves; billing is not
 * rebuilt here. start() sets up a helper that is bound to no service and answers unpaid.
 */
public final class PushManager {
    private final Activity activity;
    public BoundServiceHelper connection;

    public PushManager(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        connection = new BoundServiceHelper(activity);
        connection.setupDone = true;
    }
}
