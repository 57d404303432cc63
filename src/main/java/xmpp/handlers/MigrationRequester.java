/*
 * On a connected connection, even one not yet authenticated, asks the official-channel host to
 * migrate subscriptions by sending a MigrateSubscriptionRequest of type SET. The flag that stops
 * the request is set only by ChannelInfoListener when such a packet comes back from that host.
 * Until then the request can go out again on each new connection while the first install still
 * counts as recent.
 */
package xmpp.handlers;

import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public final class MigrationRequester implements NewConnectionListener{

    @Override
    public final void newConnection(XMPPConnection conn) {
        if(conn != null && conn.isConnected()) {
            final boolean migrationRequested = App.prefs.getBoolean("migration_requested", false);
            final String jid = Jid.getCurrentJid();
            // All three checks must pass: no migration flag, the current JID is not the
            // official-channel host itself, and a recent first install.
            if (!migrationRequested && !"official.im.messenger.example".equals(jid) && App.isFirstInstallRecent()) {
                packets.MigrateSubscriptionRequest msr = new packets.MigrateSubscriptionRequest();
                msr.setType(IQ.Type.SET);
                msr.setTo("official.im.messenger.example");
                XmppManager.sendIfConnected(msr);
            }
        }
    }
}
