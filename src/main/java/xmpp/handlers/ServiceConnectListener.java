/*
 * On every new connection, whatever its connection or authentication state, starts the profile
 * sync on the UserRec singleton.
 */
package xmpp.handlers;

import app.chat.model.UserRec;

import org.jivesoftware.smack.XMPPConnection;

public final class ServiceConnectListener implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        UserRec.getInstance().startProfileSync();
    }
}
