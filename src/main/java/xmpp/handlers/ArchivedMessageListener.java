/*
 * Processes message-archive results. It unwraps the message forwarded inside the archive extension
 * and copies the archive's delay information onto it. For one-to-one messages the user sent, it
 * drops hidden ones and swaps sender and receiver. The message then goes to GroupManager first
 * and, only if GroupManager does not take it, to MessageParser. On that parser path it stores the
 * archive id as "last_message_id", which MessageHistoryRequester reads on the next connection to
 * ask only for newer history.
 */
package xmpp.handlers;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.message.MessageParser;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.GroupManager;

import extensions.ArchiveExtension;
import extensions.PlainExtension;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.forward.Forwarded;

public final class ArchivedMessageListener implements PacketListener{

    @Override
    public final void processPacket(Packet packet) {
        PacketExtension container = packet.getExtension(
                "urn:xmpp:mam:tmp");
        // instanceof is also false when getExtension finds nothing, so packets without the archive
        // extension are ignored.
        if(container instanceof ArchiveExtension) {
            ArchiveExtension archiveExtension =
                    (ArchiveExtension) container;
            Forwarded forwarded = (Forwarded) archiveExtension.getForwardedPacket();
            Message forwardedPacket = (Message) forwarded.getForwardedPacket();
            PacketExtension delayInformation = forwarded.getDelayInfo();

            // The archive's delay element is copied onto the inner message so that the message
            // parsed below carries it.
            forwardedPacket.addExtension(delayInformation);

            String fromJid = StringUtils.parseBareAddress(forwardedPacket.getFrom());
            String toJid = StringUtils.parseBareAddress(forwardedPacket.getTo());
            // The message counts as sent when the local part of the sender's bare JID equals the
            // user's phone number; for example, a sender of "15551234@host/res" becomes
            // "15551234@host", whose name "15551234" is compared.
            boolean isSent = StringUtils.parseName(fromJid).equals(UserRec.getInstance().getPhoneNumber());
            if (forwardedPacket.getType() != Message.Type.groupchat) {
                PlainExtension plainExtension =
                        (PlainExtension) forwardedPacket.getExtension("hidden", "hidden");
                if(isSent) {
                    if(plainExtension != null) {
                        return; // ignore forwarded message if hidden and sent
                    }
                    // swap sender and receiver to make the message consistent
                    forwardedPacket.setFrom(toJid);
                    // After the swap, "from" holds the other party for both received and sent
                    // one-to-one messages.
                    forwardedPacket.setTo(fromJid);
                }
            }
            boolean processedMUC = GroupManager.getInstance().processGroupMessage(forwardedPacket);
            if (!processedMUC) {
                MessageRec messageRec = MessageParser.parseMessage(forwardedPacket);
                DefaultPacketExtension dpe = (DefaultPacketExtension) forwardedPacket.getExtension(
                        "request", "urn:xmpp:receipts");
                // The resume id is written before the null check on messageRec, so a message the
                // parser cannot turn into a record still advances it; group messages taken by
                // GroupManager do not.
                App.prefs.edit().putString("last_message_id", archiveExtension.archiveId).apply();
                // MAM related
                if (messageRec != null) {
                    // Archived records get retryCount 2, or 3 when the forwarded status is
                    // "received"; InboundMessageListener uses the same values for carbons.
                    messageRec.retryCount = 2;
                    if ("received".equals(forwarded.getStatus())) {
                        messageRec.retryCount = 3;
                    }
                    // Deleted records go to the group handler, and their isSent comes from whether
                    // previewText contains the user's phone number rather than from the sender
                    // JID.
                    if(messageRec.isDeleted) {
                        if(messageRec.previewText != null) {
                            messageRec.isSent = messageRec.previewText.contains(UserRec.getInstance().getPhoneNumber());
                        }
                        GroupManager.handleGroupPacket(messageRec, dpe);
                    } else {
                        messageRec.isSent = isSent;
                        MessageParser.processMessage(messageRec, dpe);
                    }
                }                        
            }
        }
    }
}
