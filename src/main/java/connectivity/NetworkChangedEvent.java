/*
 * Immutable event holding the NetworkInfo passed to its constructor.
 */
package connectivity;

import android.net.NetworkInfo;

/**
 * The active network changed.
 */
public final class NetworkChangedEvent {
    public final NetworkInfo info;

    public NetworkChangedEvent(NetworkInfo info) {
        this.info = info;
    }
}
