package events;

/**
 * The XMPP connection state changed: 1 = connected, 2 = connecting, 3 = no connection.
 */
public final class ConnectionChangeEvent {
    public final int status;

    public ConnectionChangeEvent(int status) {
        this.status = status;
    }
}
