package binding;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the Google Play in-app billing helper, which no registry serves; billing is not
 * rebuilt here. It binds to no service, owns nothing and answers unpaid.
 */
public final class BoundServiceHelper {
    public boolean setupDone;
    public boolean disposed;
    public Context context;
    public ServiceConnection serviceConnection;
    public Object service;
    public Object listener;

    /** Only a test's own call may set a purchase; nothing in the app does. */
    private static boolean paid;

    public BoundServiceHelper(Context context) {
        this.context = context;
    }

    /** No purchase flow was started, so no result is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isPaid() {
        return paid;
    }

    static void setPaidForTest(boolean value) {
        paid = value;
    }
}
