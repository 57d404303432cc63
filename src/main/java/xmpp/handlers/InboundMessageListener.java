/*
 * Handles inbound non-groupchat messages in a fixed order of checks. A message carbon is unwrapped
 * and stored first. Otherwise it tries, in turn, a chat-state notice, a "received" delivery
 * receipt, a reaction, and finally a regular message for MessageParser. Groupchat messages, and
 * non-carbon messages without a packet id, are only logged. The whole body runs inside one
 * try/catch that logs any exception and returns normally.
 */
package xmpp.handlers;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import app.chat.model.MessageRec;
import app.chat.model.Reaction;
import app.chat.model.ReactionType;
import app.chat.model.UserRec;
import app.database.MessageTable;
import app.message.MessageParser;

import de.greenrobot.event.EventBus;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.CarbonsManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.service.social.PeopleService;

import events.ChatStateEvent;

import extensions.CarbonExtension;
import extensions.PlainExtension;
import extensions.ReactionExtension;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.ChatStateExtension;

public final class InboundMessageListener implements PacketListener{
    private static final String TAG = "InboundMessageListener";
    
    @Override
    public final void processPacket(Packet packet) {
        try {
        if (packet == null) {
            return;
        }
        new StringBuilder("beginning to process packet: ").append(packet.toString());
        // look for carbon extensions first
        Message message = (Message)packet;
        CarbonExtension carbonExtension = CarbonsManager.getCarbonExtension(message);
        if(carbonExtension != null) {
            new StringBuilder("Found carbon message: ").append(message.toXML());
            // need to process carbon messages differently
            processCarbonMessage(carbonExtension);
        } else if(packet.getPacketID() != null && message.getType() != Message.Type.groupchat) {
            // not a carbon extension - continue processing other types of messages
            // chat states
            PacketExtension csax = message.getExtension("http://jabber.org/protocol/chatstates");
            // instanceof also rejects a missing chat-state extension and any other class
            // registered under that namespace.
            if(csax instanceof ChatStateExtension) {
                // it is a chatstate message - process accordingly the chat state extension
                if(message.getError() == null) {
                    ChatStateExtension chatStateExtension = (ChatStateExtension) csax;
                    String jid = StringUtils.parseBareAddress(message.getFrom());
                    String conversationJid = AppUtils.getLatestConversationJid();

                    new StringBuilder("Processing chat status: from=").append(jid).append(" currentConvJid=")
                            .append(conversationJid);

                    // Typing events are posted only for the conversation AppUtils reports as
                    // latest; chat states from anyone else are dropped.
                    if(jid != null && jid.equals(conversationJid)) {
                        // Only element names containing "composing" give 0; every other state,
                        // such as "paused", "active" or "gone", gives 1.
                        int status = chatStateExtension.getElementName().contains("composing") ? 0 : 1;
                        new StringBuilder("Processing chat status: status=").append(status == 0 ? "typing" : "paused");
                        EventBus.getDefault().post(new ChatStateEvent(jid, status));
                    }
                }
            } else {
                // check if receipt extension is present - update last message sent status
                PacketExtension receivedReceipt = message.getExtension("urn:xmpp:receipts");
                // Only a receipt element named "received" updates send status; a "request" element
                // falls through to the general branch, so such messages are still parsed.
                if (receivedReceipt != null && receivedReceipt.getElementName() != null &&
                        receivedReceipt.getElementName().equalsIgnoreCase("received")) {
                    // Status 3 is written to the row found by this message's own packet id.
                    MessageTable.updateSendStatus(3, message.getPacketID());
                } else { // general message, update, received messages
                    new StringBuilder("looking for reaction packet extension=").append(message.getExtension("reaction"));
                    // The reaction is looked up by the namespace "reaction"; a message without one
                    // goes on to normal parsing.
                    ReactionExtension reactionExtension = (ReactionExtension) message.getExtension("reaction");
                    if (reactionExtension != null) {
                        ReactionType latestType = reactionExtension.getReactionRec().latest.type;
                        // A null or NOTHING reaction type stores nothing and starts no vcard load.
                        if (latestType != null && latestType != ReactionType.NOTHING) {
                                Reaction reaction = reactionExtension.getReactionRec();
                                int type = 0;
                                // Maps HEART to 1, THUMBS_UP to 2 and SMILEY to 3; NOTHING, or any
                                // other constant, keeps 0.
                                switch (reaction.latest.type) {
                                    case NOTHING:
                                        type = 0;
                                        break;
                                    case HEART:
                                        type = 1;
                                        break;
                                    case THUMBS_UP:
                                        type = 2;
                                        break;
                                    case SMILEY:
                                        type = 3;
                                        break;
                                }
                                long createdTimeMillis = System.currentTimeMillis();

                                ContentValues contentValues = new ContentValues();
                                // The "jid" column is filled from reaction.reactionType, the same
                                // value later passed as the JID extra for the vcard load.
                                contentValues.put("jid", reaction.reactionType);
                                contentValues.put("type", type);
                                // "timestamp" is stored in seconds and "updated" in milliseconds
                                // from the same clock reading; for example, 123456789 ms gives
                                // 123456 s.
                                contentValues.put("timestamp", (createdTimeMillis / 1000));
                                contentValues.put("marked_as_seen", false);
                                contentValues.put("updated", createdTimeMillis);
                                contentValues.put("profile_name", reaction.label);

                                App.context.getContentResolver().insert(SocialContract.ReceivedReactions.contentUri, contentValues);

                            // After the insert, PeopleService is started with the LOAD_VCARD
                            // action for the reacting JID.
                            Intent intent = new Intent(App.context, PeopleService.class);
                            intent.setAction("com.solrivia.intent.action.LOAD_VCARD");
                            intent.putExtra("com.solrivia.intent.extra.JID", reaction.reactionType);
                            App.context.startService(intent);
                        }
                    } else {
                        MessageRec messageRec = MessageParser.parseMessage(message);
                        DefaultPacketExtension dpe = (DefaultPacketExtension) message.getExtension(
                                "request", "urn:xmpp:receipts");
                        // A message the parser cannot turn into a record is skipped without an
                        // error.
                        if(messageRec != null) {
                            // message has already been parsed - process messageRec
                            new StringBuilder("processingParsedMessage: ").append(messageRec.toString());
                            MessageParser.processMessage(messageRec, dpe);
                        }
                    }
                }
            }
        } else {
            new StringBuilder("refusing to process packet for groupchat: ").append(packet.toString());
        }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so one bad packet does not escape the
            // listener.
            Log.e(TAG, "failed to process packet", ex);
        }
    }

    /**
     * Follows the same unwrap, hidden-message check and sender swap as ArchivedMessageListener,
     * but it copies no delay information, skips GroupManager routing and leaves the resume id
     * untouched.
     */
    private static void processCarbonMessage(CarbonExtension carbonExtension) {
        Forwarded forwarded = carbonExtension.getForwarded();
        Message forwardedPacket = (Message) forwarded.getForwardedPacket();

        String fromJid = StringUtils.parseBareAddress(forwardedPacket.getFrom());
        String toJid = StringUtils.parseBareAddress(forwardedPacket.getTo());
        // As in the archive path, a message is sent when the sender's local part equals the user's
        // phone number.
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
                forwardedPacket.setTo(fromJid);
            }
        }
        MessageRec messageRec = MessageParser.parseMessage(forwardedPacket);
        DefaultPacketExtension dpe = (DefaultPacketExtension) forwardedPacket.getExtension(
                "request", "urn:xmpp:receipts");
        if (messageRec != null) {
            // Carbons get retryCount 2, or 3 when the forwarded status is "received", matching
            // archived messages.
            messageRec.retryCount = 2;
            if ("received".equals(forwarded.getStatus())) {
                messageRec.retryCount = 3;
            }
            messageRec.isSent = isSent;
            MessageParser.processMessage(messageRec, dpe);
        }
    }
}
