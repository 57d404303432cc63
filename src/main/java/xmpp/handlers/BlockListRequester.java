/*
 * On each authenticated connection, sends an IQ of type GET whose only child is an empty blocklist
 * element in the "urn:xmpp:blocking" namespace.
 */
package xmpp.handlers;

import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public final class BlockListRequester implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        // A null or unauthenticated connection sends nothing.
        if(conn != null && conn.isAuthenticated()) {
            IQ packet = new IQ() {
                @Override
                public final String getChildElementXML() {
                    return "<blocklist xmlns='urn:xmpp:blocking'/>";
                }
            };
            packet.setType(IQ.Type.GET);
            XmppManager.sendIfConnected(packet);
        }
    }
}
