/*
 * Builds chat messages and sends them, either as an XMPP chat stanza (sendViaSolrivia) or as a
 * social:invite IQ to the local domain (sendOpenSolriviaMessage). sendMessage picks between the
 * two. Media goes through createMediaMessage, which fills in the thumbnail data. A saved media
 * message then goes through uploadMediaAndSend, which uploads the file and then calls sendMessage.
 * Rows are written through MessageTable, and the isEdited flag tells the two send paths whether
 * the row has already been inserted. A media send over the invite path is followed, on a first
 * attempt, by a second message over XMPP that carries the real content.
 */
package com.solrivia.comm.xmpp.managers;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;

import extensions.MessageMetadata;
import extensions.ImageExtension;
import extensions.VideoExtension;

import packets.AcknowledgementPacket;
import packets.ChatMessagePacket;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ThumbnailUtil;
import com.solrivia.ui.util.YoutubeThumbnails;

import analytics.Analytics;
import app.chat.model.ContactRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.database.MessageTable;
import app.database.RosterTable;
import app.diagnostics.AuditLog;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.upload.BucketNames;
import app.upload.S3Uploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Builds outgoing MessageRec objects and sends them over XMPP or through the OpenSolrivia invite.
 * retryCount carries the send state: 1 while pending, 2 once answered and 0 on failure. senderId
 * carries upload progress: 0, 50 or 100.
 */
public final class MessageSender {

    /**
     * Create message with common fields filled with default values
     * @param msgType type of message (text, photo, etc)
     */
    public static MessageRec createMessage(String message, Jid jid, int msgType) {
		new StringBuilder("createMessage: to=").append(jid.toString()).append(" message='").append(message).append("' type=").append(msgType).append(" extra=").append((String) null);

		MessageRec newMessage = new MessageRec();
        newMessage.jid = jid.toString();
        newMessage.isSent = true;
        newMessage.isRead = true;
        newMessage.uniqueKey = Packet.nextID();
        newMessage.deliveryStatus = 0;
        newMessage.previewText = UserRec.getInstance().getPhoneNumber();
        newMessage.remoteId = "Android";
        // youtube messages (type 2) start without a video id
        newMessage.thumbnailPath = msgType != 2 ? "" : null;
        newMessage.attachmentPath = "";
        newMessage.mediaUrl = "";
        newMessage.setMessage(message);

		Matcher matcher = Patterns.WEB_URL.matcher(message);
		boolean url = matcher.find() && matcher.group().matches("^(http|https)://.*$");
		if (url) {
			new StringBuilder("Url found in message: ").append(matcher.group());
		}

		// 14: message containing a link; a YouTube link keeps type 2
		newMessage.type = url && msgType != 2 ? 14 : msgType;

        return newMessage;
    }

    /**
     * Fills mediaUrl and a Base64 JPEG thumbnail for the given type, and stores the thumbnail
     * bytes under the message's uniqueKey. It does not save the row. Any RuntimeException makes it
     * return null, so callers must check for null.
     */
    public static MessageRec createMediaMessage(String fileName, Jid jid, int msgType) {
		new StringBuilder("createMediaMessage: path=").append(fileName).append(" toJid=").append(jid).append(" type=").append(msgType);

        try {
            MessageRec message = createMessage("", jid, msgType);

            Bitmap thumb = null;

            switch (msgType) {
                case 1: // photo
                    // For photos, mediaUrl is the path that compressImage returns, not the file
                    // name passed in.
                    message.mediaUrl = ChatMediaHelper.compressImage(fileName);
                    thumb = ThumbnailUtil.decodeSampledBitmap(message.mediaUrl);
                    message.setMessage("image");
                    break;
                case 4: // video
                    message.mediaUrl = fileName;
                    thumb = ThumbnailUtils.createVideoThumbnail(message.mediaUrl, MediaStore.Images.Thumbnails.MINI_KIND);
                    message.setMessage("video");
                    break;
                // Other types get no thumbnail, so encodedString stays null.
                default:
                    message.mediaUrl = fileName;
                    break;
            }

            String uniqueKey = message.uniqueKey;

            ByteArrayOutputStream bos = null;
            byte[] decodedString = null;
            String encodedString = null;

            if (thumb != null) {
                bos = new ByteArrayOutputStream();
                // Quality 50 keeps the inline Base64 thumbnail small.
                thumb.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                decodedString = bos.toByteArray();

                if (decodedString != null) {
                    ThumbnailUtil.saveThumbnail(uniqueKey, decodedString);
                    // Base64.DEFAULT wraps the output with line breaks.
                    encodedString = Base64.encodeToString(decodedString, Base64.DEFAULT);
                }
            }

            message.thumbnailPath = AppUtils.nullToEmpty(encodedString);

            if (thumb != null) {
                // Safe to recycle here, because the bytes have already been copied out into
                // decodedString.
                thumb.recycle();
            }

            // sendViaSolrivia prefixes this value to the thumbnail with a "THUMBNAIL" separator.
            message.attachmentPath = AppUtils.userAgent();

            message.retryCount = 1;
            message.senderId = 0;

            return message;
        } catch (RuntimeException e) {
            e.toString();
        }

        return null;
    }

    /**
     * Marks the conversation as started before sending. isRetry only affects the OpenSolrivia
     * path.
     */
    public static boolean sendMessage(MessageRec message, boolean isRetry) {
        Jid recipient = new Jid(message.jid);

        SocialContract.ReactionMetadata.setConversationStarted(App.context.getContentResolver(), message.jid, true);

        // OpenSolrivia is used only for one-to-one recipients whose roster type is not SOLRIVIA.
        // Groups and channels always go over XMPP.
        if (App.isOpenSolriviaActive() && !recipient.isGroup() && !recipient.isChannel() && RosterTable.getUserType(recipient) != RosterTable.UserType.SOLRIVIA) {
	        new StringBuilder("sendMessage: send via OpenSolrivia, message=").append(message.toString());
	        return sendOpenSolriviaMessage(recipient, message, isRetry);
        } else {
	        new StringBuilder("sendMessage: send via Solrivia, message=").append(message.toString());
	        return sendViaSolrivia(recipient, message);
        }
    }

    /**
     * Returns false without touching the database if the user's own JID is not set. The AMP rules
     * ask for notification on direct or stored delivery, and the receipts element asks the
     * recipient for a delivery receipt.
     */
    private static boolean sendViaSolrivia(Jid jid, MessageRec message) {
        String from;

        try {
            from = UserRec.getInstance().getJid();
        } catch (UserRec.JidNotSetException e) {
            return false;
        }

	    String extensionsXml = "<amp xmlns='http://jabber.org/protocol/amp'><rule action='notify' condition='deliver' value='direct'/>" +
			    "<rule action='notify' condition='deliver' value='stored'/></amp><request xmlns='urn:xmpp:receipts'/>";

        ChatMessagePacket mi = new ChatMessagePacket();

        boolean addMediaData = false;
        // Only text and link messages use the plain body. Stickers and YouTube carry their text in
        // custom elements, and media types carry their data in an extension.
        switch (message.type) {
            case 3: // sticker
	            extensionsXml += "<sticker xmlns='sticker'>" + AppUtils.escapeXml(message.message) + "</sticker>";
	            break;
            case 0: // text
            case 14: // link
                mi.setBody(message.message);
                break;
            case 1: // photo
            case 4: // video
            case 5: // audio
                addMediaData = true;
                break;
            case 2: // youtube
	            String videoIdString = "";
	            // createMessage leaves thumbnailPath null for YouTube, so the videoid attribute is
	            // added only once a video id has been stored there.
	            if (AppUtils.isNotEmpty(message.thumbnailPath)) {
		            videoIdString = " videoid='" + AppUtils.escapeXml(message.thumbnailPath) + "'";
	            }
	            extensionsXml += "<youtube xmlns='youtube'" + videoIdString + ">" + AppUtils.escapeXml(message.message) + "</youtube>";
	            break;
            default:
	            break;
        }

        if (addMediaData) {

            // For example, an attachmentPath of "UA" and a thumbnail of "abc" give
            // "UATHUMBNAILabc".
            String thumb = message.attachmentPath + "THUMBNAIL" + message.thumbnailPath;

            switch (message.type) {
                case 4:
                    // quotedId holds the remote attachment that uploadMediaAndSend got from the
                    // upload.
                    VideoExtension ext = new VideoExtension(thumb, message.quotedId);
                    mi.addExtension(ext);
                    break;
                case 1:
                    ImageExtension pext = new ImageExtension(thumb, message.quotedId);
                    mi.addExtension(pext);
	                break;
                case 5:
                    // For audio, thumbnailPath holds the packed metadata written by
                    // AudioMessageTask, and each getter pulls one field out of it.
                    MessageMetadata appext = new MessageMetadata(message.attachmentPath,
                                            MessageMetadata.getDurationFromMetadata(message.thumbnailPath),
                                            MessageMetadata.getFilterFromMetadata(message.thumbnailPath),
                                            MessageMetadata.getBytesFromMetadata(message.thumbnailPath),
                                            MessageMetadata.getVersionFromMetadata(message.thumbnailPath),
                                            message.quotedId);
                    mi.addExtension(appext);
                    break;
                default:
	                break;

            }
        }

	    extensionsXml += "<sentfrom xmlns='sentfrom'>Android</sentfrom>";
        mi.setPacketID(message.uniqueKey);
        mi.setSubElement(extensionsXml);
        // Set before the save, so that the stored row shows the message as pending.
        message.retryCount = 1;
        mi.setTo(message.jid);
        // Only group JIDs use groupchat; channels are sent as chat.
        mi.setType(jid.isGroup() ? Message.Type.groupchat : Message.Type.chat);
        mi.setFrom(from);

        // isEdited means the row already exists, because sendOpenSolriviaMessage sets it after
        // saving. This prevents a second insert.
        if (!message.isEdited) {
            MessageTable.saveMessage(message);
        }

        // The YouTube message is queued for the thumbnail loader only after its row has been
        // saved.
        if (message.type == 2) {
	        YoutubeThumbnails.ThumbnailLoader loader = YoutubeThumbnails.loader;
	        if (2 == message.type) {
		        loader.pending.push(message);
		        loader.processNext();
	        }
	    }

	    // no roster entry and no history: make sure the roster entry exists
	    ContactRec.SubscriptionStatus subscription = UserProfileHelper.getSubscription(jid);
	    if (subscription == ContactRec.SubscriptionStatus.NON &&  MessageTable.getUnfinishedMessages(jid).isEmpty()) {
		    UserProfileHelper.ensureRosterEntry(jid);
	    }

        // Blocks until a packet with the same id arrives or the wait ends; no packet gives null,
        // which counts as a failure.
        Packet result = XmppManager.sendAndWaitForResponse(mi);

		// An error bounce with the same id is no delivery.
		if (result != null && result.getError() == null) {
	        logSentMessage(message, "solrivia");
			message.retryCount = 2;
			MessageTable.updateMessageSendStatus(message);
			return true;
		} else {
			message.retryCount = 0;
			MessageTable.updateMessageSendStatus(message);
			return false;
		}
    }

	/**
	 * Writes an audit entry and an analytics event. The event's params alternate key and value,
	 * e.g. a sticker sent over XMPP to one person gives chat type, single, message type, sticker,
	 * method, solrivia, content id, and the sticker text. Type 14 and any other unlisted type are
	 * labelled "undefined".
	 */
	private static void logSentMessage(MessageRec message, String sendMethod) {
		AuditLog.log("message-queued-for-sending-over-xmpp", "messageId", message.uniqueKey, "recipientJid", message.jid, "messageType", MessageRec.typeName(message.type), "message", message.message);

		String typeLabel;
		switch (message.type) {
			case 0:
				typeLabel = "text";
				break;
			case 1:
				typeLabel = "photo";
				break;
			case 2:
				typeLabel = "youtube";
				break;
			case 3:
				typeLabel = "sticker";
				break;
			case 4:
				typeLabel = "video";
				break;
			case 5:
				typeLabel = "audio";
				break;
			default:
				typeLabel = "undefined";
				break;
		}

		List<String> params = new ArrayList<>();
		params.addAll(Arrays.asList("chat type", getChatType(message.jid), "message type", typeLabel, "method", sendMethod));
		if (message.type == 3) {
			params.add("content id");
			params.add(message.message);
		} else if (message.type == 5) {
			// The duration and filter are read back from the packed thumbnailPath, and each one is
			// added only when it is not empty.
			String duration = MessageMetadata.getDurationFromMetadata(message.thumbnailPath);
			if (AppUtils.isNotEmpty(duration)) {
				params.add("duration");
				params.add(duration);
			}
			String candyName = MessageMetadata.getFilterFromMetadata(message.thumbnailPath);
			if (AppUtils.isNotEmpty(candyName)) {
				params.add("content id");
				params.add(candyName);
			}
		}
		Analytics.logEvent2("sent message", params.toArray((new String[params.size()])));
	}

	private static void logOpenSolrivia(MessageRec message) {
		logSentMessage(message, "open solrivia");
	}

    /**
     * Marks progress 50, uploads the local file, and on success marks progress 100, stores the
     * remote result in quotedId and calls sendMessage. Each failure resets progress to 0 and the
     * send state to failed. The return value reports the upload only; the outcome of sendMessage
     * is recorded in retryCount.
     */
    public static boolean uploadMediaAndSend(MessageRec message, boolean isFailedRetry) {
	    new StringBuilder("uploadMediaAndSendMessage message=").append(message).append(" isFailedRetry=").append(isFailedRetry);

        message.senderId = 50;
        MessageTable.updateProgress(message);

        // mediaUrl is the local file that gets uploaded, and attachmentPath is passed as
        // uploadFile's second argument.
        final String attachmentPath = message.mediaUrl;
        final String localPath = message.attachmentPath;

        if (attachmentPath == null) {
	        new StringBuilder("uploadMediaAndSendMessage FAILED (file path missing) message=").append(message);
            message.senderId = 0;
            MessageTable.updateProgress(message);
            message.retryCount = 0;
            MessageTable.updateMessageSendStatus(message);
            return false;
        }

        final File origAttachment = new File(attachmentPath);

        if (!origAttachment.exists()) {
	        new StringBuilder("uploadMediaAndSendMessage FAILED (no such file) message=").append(message);
            message.senderId = 0;
            MessageTable.updateProgress(message);
            message.retryCount = 0;
            MessageTable.updateMessageSendStatus(message);
            return false;
        }

	    new StringBuilder("uploadMediaAndSendMessage transferring to amazon ...").append(message);

        // The call blocks while the upload runs, so this method must not run on the UI thread.
        String remoteAttachment = S3Uploader.uploadFile(attachmentPath,
                localPath,
                BucketNames.getFileBucket(),
                message,
                false);

        // send message
        if (AppUtils.isNotEmpty(remoteAttachment)) {
            message.senderId = 100;
            message.quotedId = remoteAttachment;
            MessageTable.updateProgress(message);
            MessageTable.updatePermalink(message);
            sendMessage(message, isFailedRetry);
        } else {
	        // set upload didn't complete
            message.senderId = 0;
            MessageTable.updateProgress(message);
            message.retryCount = 0;
            MessageTable.updateMessageSendStatus(message);
            return false;
        }

        return true;
    }

	/**
	 * Acknowledges only one-to-one messages, where the JID does not contain "groupchat", whose
	 * previewText is set and does not contain the user's own phone number. If the user's own JID
	 * is not set, nothing is sent.
	 */
	public static void sendAcknowledgement(MessageRec message) {
		String from = message.jid;
		boolean send = !from.contains("groupchat")
				&& AppUtils.isNotEmpty(message.previewText)
				&& !message.previewText.contains(UserRec.getInstance().getPhoneNumber());
		if (send) {
			try {
				XmppManager.sendIfConnected(new AcknowledgementPacket(from, UserRec.getInstance().getJid(), message.uniqueKey).packet);
			} catch (UserRec.JidNotSetException ignored) {
			}
		}
	}

    /**
     * A JID that is both a group and a channel reports "group".
     */
    public static String getChatType(String jidString) {
        Jid jid = new Jid(jidString);
        return jid.isGroup() ? "group" : (jid.isChannel() ? "channel" : "single");
    }

	/**
	 * Sends the message as a social:invite IQ. The row is saved once here, and isEdited then stops
	 * sendViaSolrivia from inserting it again.
	 */
	public static boolean sendOpenSolriviaMessage(final Jid jid, final MessageRec message, boolean isFailedRetry) {
		String from;
		try {
			from = UserRec.getInstance().getJid();
		} catch (UserRec.JidNotSetException e) {
			return false;
		}

		// Stays 0 for text, link and YouTube messages, which is what prevents the follow-up XMPP
		// send below.
		int originalType = 0;
		if (!message.isEdited) {
			new StringBuilder("sendOpenSolriviaMessageImmediately: insert in db ").append(message);
			MessageTable.saveMessage(message);
			message.isEdited = true;
		}

		String originalMessage = message.message;
		new StringBuilder("user gender is female: ").append(UserProfileHelper.isFemale());

		// media messages get a placeholder body and are sent as text (type 0)
		switch (message.type) {
			case 5: // audio
				// The placeholder text is chosen by the user's gender, from separate female and
				// male string resources.
				message.setMessage(UserProfileHelper.isFemale() ? App.context.getString(R.string.oj_sent_ptt_female) :
						App.context.getString(R.string.oj_sent_ptt_male));
				originalType = message.type;
				message.type = 0;
				break;
			case 4: // video
				message.setMessage(UserProfileHelper.isFemale() ? App.context.getString(R.string.oj_sent_video_female) :
						App.context.getString(R.string.oj_sent_video_male));
				originalType = message.type;
				message.type = 0;
				break;
			case 1: // photo
				message.setMessage(UserProfileHelper.isFemale() ? App.context.getString(R.string.oj_sent_image_female) :
						App.context.getString(R.string.oj_sent_image_male));
				originalType = message.type;
				message.type = 0;
				break;
			case 3: // sticker
				message.setMessage(UserProfileHelper.isFemale() ? App.context.getString(R.string.oj_sent_sticker_female) :
						App.context.getString(R.string.oj_sent_sticker_male));
				originalType = message.type;
				message.type = 0;
				break;
		}

		// The IQ's type attribute keeps the original type (1 for a photo), while the body carries
		// the placeholder text.
		final int messageType = originalType;
		// Taken now: the IQ is serialized on Smack's writer thread, after the original text may
		// already be back in message.message below.
		final String inviteText = message.message;

		IQ messageIq = new IQ() {
			@Override
			public String getChildElementXML() {
				// inviteText is the placeholder for media types.
				return "<query xmlns=\"social:invite\"><msg type=\"" + MessageRec.typeName(messageType) + "\">" + AppUtils.escapeXml(inviteText) + "</msg><invite to=\"" + AppUtils.escapeXml(jid.toString()) + "\"/></query>";
			}
		};
		messageIq.setType(IQ.Type.SET);
		messageIq.setPacketID(message.uniqueKey);
		messageIq.setFrom(from);
		// Sent to the local domain; the recipient goes in the invite element.
		messageIq.setTo(FederationUtils.getLocalDomainOrNull());

		// sendIfConnected returning false ends the method with false, and the row keeps the state
		// it was saved with.
		if (XmppManager.sendIfConnected(messageIq)) {
			logOpenSolrivia(message);
			// No response is awaited here, unlike sendViaSolrivia.
			message.retryCount = 2;
			MessageTable.updateMessageSendStatus(message);

			// Solrivia flow
			if (!isFailedRetry && messageType != 0) {
				// solrivia peer: send actual message
				message.uniqueKey = Packet.nextID();
				message.isEdited = false;
				message.setMessage(originalMessage);
				message.type = messageType;
				message.retryCount = 0;
				sendViaSolrivia(jid, message); // the original message will save on the message table
				new StringBuilder("sendInternalSolriviaMessage ").append(message);
			}

			return true;
		}

		return false;
	}
}
