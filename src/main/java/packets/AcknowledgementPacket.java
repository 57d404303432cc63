package packets;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * XEP-0184 delivery receipt for a received message. The receipt goes out under the original
 * message's id, by which the sender matches it.
 */
public final class AcknowledgementPacket {
    public final Message packet;

    public AcknowledgementPacket(String to, String from, String id) {
        final ChatMessagePacket receipt = new ChatMessagePacket();
        receipt.setTo(to);
        receipt.setFrom(from);
        receipt.setType(Message.Type.chat);
        receipt.setPacketID(id);
        receipt.setSubElement("<received xmlns=\"urn:xmpp:receipts\" id=\"" + StringUtils.escapeForXML(id) + "\"/>");
        packet = receipt;
    }
}
