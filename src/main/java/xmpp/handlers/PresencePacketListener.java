/*
 * Sets a contact's online flag in RosterTable from the availability of each presence received.
 * Presences from the user's own JID are skipped. If the user's JID is not set yet, containsOwnJid
 * throws JidNotSetException, and the presence is ignored without a log.
 */
package xmpp.handlers;

import app.chat.model.UserRec;
import app.database.RosterTable;
import app.profile.UserProfileHelper;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public final class PresencePacketListener implements PacketListener {
    private static final String TAG = "PresencePacketListener";
    
    @Override
    public final void processPacket(Packet packet) {
        if (packet instanceof Presence) {
            processPresence((Presence)packet);
        }
    }
    
    private static void processPresence(Presence presence) {
        // The resource is dropped, so presences from any resource of a contact update the same
        // bare JID.
        String jid = StringUtils.parseBareAddress(presence.getFrom());
        try {
            if (!UserProfileHelper.containsOwnJid(jid)) {
                RosterTable.setOnline(jid, presence.isAvailable());
            }
        } catch (UserRec.JidNotSetException e) {
        }
    }
}
