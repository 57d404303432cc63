/*
 * On a connected and authenticated connection, requests message history from the archive. If
 * ArchivedMessageListener has stored a "last_message_id", it asks only for messages after that id.
 * Otherwise it sends a plain ArchiveFetchRequest.
 */
package xmpp.handlers;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.ArchiveFetchAfterRequest;
import com.solrivia.comm.xmpp.managers.ArchiveFetchRequest;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;

public final class MessageHistoryRequester implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        if(conn != null && conn.isConnected() && conn.isAuthenticated()) {
            // The empty default means no archive id has been stored yet, which leads to the plain
            // request.
            String lastMessageId = App.prefs.getString("last_message_id", "");
            if(AppUtils.isNotEmpty(lastMessageId)) {
                ArchiveFetchAfterRequest sinceRequest = new ArchiveFetchAfterRequest(lastMessageId);
                XmppManager.sendIfConnected(sinceRequest);
            } else {
                ArchiveFetchRequest recentRequest = new ArchiveFetchRequest();
                XmppManager.sendIfConnected(recentRequest);
            }
        }
    }
}
