/*
 * Declares one callback, newConnection, which hands an XMPPConnection to its implementer.
 */
package xmpp.handlers;

import org.jivesoftware.smack.XMPPConnection;

public abstract interface NewConnectionListener{
    public abstract void newConnection(XMPPConnection connection);

}
