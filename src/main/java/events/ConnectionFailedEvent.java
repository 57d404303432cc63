package events;

import org.jivesoftware.smack.XMPPException;

/**
 * Logging in to the XMPP server failed.
 */
public final class ConnectionFailedEvent {
    public final XMPPException exception;

    public ConnectionFailedEvent(XMPPException exception) {
        this.exception = exception;
    }
}
