/*
 * On a connected and authenticated connection, sends a groupchat-typed GroupListRequest to the
 * "groupchat." subdomain of the local domain, carrying an empty brief-list element.
 */
package xmpp.handlers;

import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import packets.GroupListRequest;

public final class GroupChatListRequester implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        if(conn != null && conn.isConnected() && conn.isAuthenticated()) {
            GroupListRequest packet = new GroupListRequest();
            // If getLocalDomainOrNull returns null, string concatenation produces the address
            // "groupchat.null".
            packet.setTo("groupchat." + FederationUtils.getLocalDomainOrNull());
            packet.setType(Message.Type.groupchat);
            packet.setSubElement("<x xmlns=\"solrivia:muc:brief-list\"/>");
            XmppManager.sendIfConnected(packet);
        }
    }
}
