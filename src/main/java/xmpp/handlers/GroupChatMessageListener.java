/*
 * Handles live multi-user-chat messages. GroupManager.processGroupMessage gets the first chance at
 * each message. Only when it returns false is the message parsed into a MessageRec and sent, with
 * any receipt request, to GroupManager.handleGroupPacket.
 */
package xmpp.handlers;

import app.chat.model.MessageRec;
import app.message.MessageParser;

import com.solrivia.comm.xmpp.managers.GroupManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public final class GroupChatMessageListener implements PacketListener{

    @Override
    public final void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        // Only groupchat Message packets with a packet id get through; InboundMessageListener
        // skips this same type.
        if(packet instanceof Message && packet.getPacketID() != null && ((Message) packet).getType() == Message.Type.groupchat) {
            Message message = (Message) packet;
            // A true result means GroupManager fully handled the message, so it is not parsed
            // again.
            boolean processedMUC = GroupManager.getInstance().processGroupMessage(message);
            if(!processedMUC) {
                MessageRec messageRec = MessageParser.parseMessage(message);
                // Smack's getExtension returns null when the message asks for no delivery receipt,
                // so dpe can be null.
                DefaultPacketExtension dpe = (DefaultPacketExtension) message.getExtension(
                        "request", "urn:xmpp:receipts");
                // it is a groupchat message - process accordingly
                GroupManager.handleGroupPacket(messageRec, dpe);
            }
        }
    }
}
