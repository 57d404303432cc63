/*
 * Turns incoming XMPP chat stanzas into MessageRec records, then stores and announces the
 * one-to-one ones. parseMessage drops normal, error and headline stanzas. It fills the record from
 * the sender address, the body and the extensions, and writes an audit log entry. processMessage
 * then saves the record, creates a chat entry through updateChat for a sender with no chat yet,
 * posts an event, plays a sound and sends an acknowledgement. Group messages are marked in
 * isDeleted and must not reach processMessage, which throws for them. parseMessage is synchronized
 * on the class, so two stanzas are never parsed at the same time.
 */
package app.message;

import android.util.Patterns;

import extensions.BirthdayExtension;
import extensions.ImageExtension;
import extensions.MessageMetadata;
import extensions.MucMetaDataExtension;
import extensions.SentFromExtension;
import extensions.StickerExtension;
import extensions.VideoExtension;
import extensions.YoutubeExtension;

import app.chat.model.ContactRec.SubscriptionStatus;
import app.chat.model.ContactSummary;
import app.chat.model.MessageRec;

import app.database.LegacyChatTable;
import app.database.MessageTable;
import app.database.RosterTable;
import app.database.RosterTable.UserType;

import events.MessageEvent;

import app.profile.Jid;
import app.profile.UserProfileHelper;

import app.diagnostics.AuditLog;

import app.sound.SoundEffects;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.ui.util.ThumbnailUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

public final class MessageParser {

  synchronized public static MessageRec parseMessage(Message xmppMessage) {
    if (xmppMessage.getType() == Message.Type.normal ||
        xmppMessage.getType() == Message.Type.error ||
        xmppMessage.getType() == Message.Type.headline) {
      return null;
    }

    MessageRec message = new MessageRec();
    // The bare address drops the resource part, so messages from every device of one sender share
    // one jid.
    message.jid = StringUtils.parseBareAddress(xmppMessage.getFrom());

    if (xmppMessage.getType() == Message.Type.groupchat) {
      // isDeleted serves as the group marker here; processMessage rejects any record that carries
      // it.
      message.isDeleted = true;

      PacketExtension pe = xmppMessage.getExtension("solrivia:muc:meta-data");
      if (pe instanceof MucMetaDataExtension) {
        MucMetaDataExtension metaData = (MucMetaDataExtension) pe;
        // For group stanzas the author named in the metadata extension goes into previewText;
        // without that extension this code leaves previewText unfilled.
        message.previewText = metaData.author;
      }
      UserProfileHelper.fetchVcardIfNeeded(new Jid(message.previewText));
    } else {
      // In one-to-one chats previewText holds the resource part of the sender's address instead.
      message.previewText = StringUtils.parseResource(xmppMessage.getFrom());
    }
    message.uniqueKey = xmppMessage.getPacketID();
    // check if the message is not actually just an error message

    if (xmppMessage.getBody() != null && !"error".equals(xmppMessage.getType().toString())) {
      message.setMessage(xmppMessage.getBody());

      boolean link = false;
      Matcher m = Patterns.WEB_URL.matcher(message.message);
      if (m.find()) {
        if (m.group().matches("^(http|https)://.*$")) {
          new StringBuilder("Url found in message: ").append(m.group());
          link = true;
        }
      }

      if (link) {
        message.type = 14;
      } else {
        message.type = 0;
      }
    }

    PacketExtension ampExtension = xmppMessage.getExtension("http://jabber.org/protocol/amp");
    // An AMP extension whose element is named amp on a stanza that has an id, or any group stanza,
    // sets retryCount to 2 and writes that status to the stored row with the same packet id.
    if ((xmppMessage.getPacketID() != null && null != ampExtension &&
        null != ampExtension.getElementName() &&
        ampExtension.getElementName().equalsIgnoreCase("amp")) ||
        xmppMessage.getType() == Message.Type.groupchat) {
      message.retryCount = 2;
      MessageTable.updateSendStatus(message.retryCount, xmppMessage.getPacketID());
    }

    // ok makes the extension checks exclusive: the first match in the order sticker, image, audio,
    // birthday, video, youtube sets the type and text, and each later extension is not even read.
    // A match overrides the type chosen from the body.
    boolean ok = false;
    StickerExtension speverExtension = (StickerExtension) xmppMessage.getExtension("sticker");
    if (!ok && speverExtension != null && speverExtension.getSticker() != null) {
      message.type = 3;
      message.setMessage(speverExtension.getSticker());
      ok = true;
    }

    // check if image extension exists
    ImageExtension solriviaImageExtension =
        ok ? null : (ImageExtension) xmppMessage.getExtension("image");
    if (!ok && solriviaImageExtension != null && solriviaImageExtension.getImageData() != null) {
      // The image thumbnail is extracted from the stanza into attachmentPath, the permalink goes
      // to quotedId, and senderId is cleared to 0; the video branch follows the same pattern.
      message.attachmentPath = ThumbnailUtil.extractThumbnail(xmppMessage,
          solriviaImageExtension.getImageDataFromPacketExtension());
      message.type = 1;
      message.setMessage("image");
      message.senderId = 0;
      message.quotedId = solriviaImageExtension.getPermalink();
      ok = true;
    }

    // check if audio extension exists
    final MessageMetadata solriviaAudioExtension =
        ok ? null : (MessageMetadata) xmppMessage.getExtension("audio");
    if (!ok && solriviaAudioExtension != null && solriviaAudioExtension.getAudioData() != null) {
      final String audioData = solriviaAudioExtension.getAudioDataFromPacketExtension();
      String length = solriviaAudioExtension.getAudioLengthFromPacketExtension();

      final String filters = solriviaAudioExtension.getFilterFromPacketExtension();
      final String bitrate = solriviaAudioExtension.getBytesFromPacketExtension();
      final String version = solriviaAudioExtension.getVersionFromPacketExtension();

      // For audio the data string itself goes into attachmentPath, and thumbnailPath holds the
      // length, filter, bitrate and version packed together by extensionDataToMetadata.
      message.attachmentPath = audioData;
      message.thumbnailPath = MessageMetadata.extensionDataToMetadata(length, filters, bitrate, version);
      message.type = 5;
      message.setMessage("audio");
      message.senderId = 0;
      message.quotedId = solriviaAudioExtension.getPermalink();
      ok = true;
    }

    // this is birthday
    final BirthdayExtension bdayExt =
        ok ? null : (BirthdayExtension) xmppMessage.getExtension("solrivia:bday");
    // A birthday extension only sets the type; the message text from the body, if any, is kept.
    if (!ok && bdayExt != null) {
      message.type = 13;
      ok = true;
    }

    // check if video extension exists
    final VideoExtension solriviaVideoExtension =
        ok ? null : (VideoExtension) xmppMessage.getExtension("video");
    if (!ok && solriviaVideoExtension != null && solriviaVideoExtension.getImageData() != null) {
      message.attachmentPath = ThumbnailUtil.extractThumbnail(xmppMessage,
          solriviaVideoExtension.getVideoDataFromPacketExtension());
      message.type = 4;
      message.setMessage("video");
      message.senderId = 0;
      message.quotedId = solriviaVideoExtension.getPermalink();
      ok = true;
    }

    // check if youtube link extension exists
    final YoutubeExtension youtubeExtension =
        ok ? null : (YoutubeExtension) xmppMessage.getExtension("youtube");

    if (!ok && youtubeExtension != null && youtubeExtension.getYoutubeLink() != null) {
      final String youtubeData = youtubeExtension.getYoutubeLink();
      message.type = 2;
      message.setMessage(youtubeData);
      ok = true;
    }

    // The sentfrom extension is read whichever branch above matched, so any message type can carry
    // a remoteId.
    SentFromExtension sentFromExt = (SentFromExtension) xmppMessage.getExtension("sentfrom");
    if (sentFromExt != null && sentFromExt.getSentFrom() != null) {
      message.remoteId = sentFromExt.getSentFrom();
    }

    // The older jabber:x:delay element is tried first, then urn:xmpp:delay; the creation fields
    // are filled only when one of them is present.
    PacketExtension delayInfoExtension = xmppMessage.getExtension("jabber:x:delay");
    if (delayInfoExtension == null) {
      delayInfoExtension = xmppMessage.getExtension("urn:xmpp:delay");
    }
    if (delayInfoExtension instanceof DelayInformation) {
      DelayInformation delayInfo = (DelayInformation) delayInfoExtension;
      // Locale.US keeps the digits and separators fixed; the time zone is the default zone of
      // SimpleDateFormat.
      message.creationDate = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US).format(delayInfo.getStamp());
      message.creationTime = new SimpleDateFormat("HH:mm", Locale.US).format(delayInfo.getStamp());
    }

    // types outside 0..10 also log the raw stanza
    if (message.type < 0 ||
        message.type > 10) {
      // Birthday (13) and link (14) messages fall into this branch, so their log entry carries the
      // full XML of the stanza.
      AuditLog.log("message-received-over-xmpp", "messageId", message.uniqueKey,
          "jid", message.jid, "messageType", MessageRec.typeName(message.type),
          "message", message.message, "extraName", "raw", "extraValue", xmppMessage.toXML());
    } else {
      AuditLog.log("message-received-over-xmpp", "messageId", message.uniqueKey,
        "jid", message.jid, "messageType", MessageRec.typeName(message.type),
        "message", message.message);
    }

    return message;
  }

  /**
   * ampExtension is only checked for null, and any non-null value triggers sendAcknowledgement
   * after the save.
   */
  public static void processMessage(final MessageRec aMessage,
      DefaultPacketExtension ampExtension) {
    final MessageRec message = aMessage;
    // null is valid for error messages
    if (message == null) {
      return;
    }

    // only one to one messages are handled here
    if (message.isDeleted) {
      throw new IllegalStateException(
          "This is group message, here we only handle one to one messages.");
    }

    // message was saved to DB, so chat must be updated
    message.isStarred = MessageTable.saveMessage(message);
    // isStarred is reused to hold whether saveMessage stored the row; only a stored message from a
    // jid other than the local domain updates the chat list, with persist set to false.
    if (message.isStarred &&
        !message.jid.equals(FederationUtils.getLocalDomainOrNull())) {
      updateChat(message, false);
    }

    // Only type 0, plain text with no link and no recognized extension, posts a MessageEvent.
    if (!message.isDeleted && message.type == 0) {
      de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(message.jid, 1));
    }

    // The receive sound plays only for a newly stored message while the app is visible.
    if (message.isStarred && App.isVisible()) {
      SoundEffects.playReceiveSound();
    }

    // now send acknowledgement
    if (ampExtension != null) {
      MessageSender.sendAcknowledgement(message);
    }
  }

  public static void updateChat(MessageRec message, boolean persist) {
    // Nothing happens when a chat for this jid already exists, so repeated messages from one
    // sender create the contact only once.
    if (LegacyChatTable.getChat(message.jid) == null) {
      ContactSummary contact = new ContactSummary();
      contact.jid = message.jid;

      // A new summary whose status is NON is moved to FROM before it reaches the roster.
      if (contact.subscriptionStatus.equals(SubscriptionStatus.NON)) {
        contact.subscriptionStatus = SubscriptionStatus.FROM;
      }
      UserType type = RosterTable.getUserType(new Jid(contact.jid));
      // If persist is false, any type other than NONJONGLA or OPENJONGLA is stored as SOLRIVIA. If
      // it is true, the roster type is kept as is.
      contact.userType =
          persist ? type : (type == UserType.NONJONGLA || type == UserType.OPENJONGLA ?
              type : UserType.SOLRIVIA);

      new StringBuilder("updateChat: phonenr=").append(contact.jid).append(" userType=")
          .append(contact.userType.name());
      // ensureRosterMember receives the summary with its jid, subscription status and user type
      // already set.
      RosterManager.ensureRosterMember(contact);

      Jid jid = new Jid(message.jid);
      // The vCard is fetched only for jids that Jid.isValid accepts.
      if (jid.isValid()) {
        //we have to fetch the vcard information
        UserProfileHelper.fetchVcardIfNeeded(jid);
      }
    }
  }
}
