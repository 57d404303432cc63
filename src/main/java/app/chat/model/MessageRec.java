/*
 * Holds one chat message as a serializable, cloneable value whose identity is its uniqueKey, the
 * only field equals and hashCode use. setMessage caps the text length, and the creation time and
 * date are stamped when the record is built. typeName and MessageFlags map numeric types to names
 * and list the known type constants.
 */
package app.chat.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MessageRec implements Serializable, Cloneable {
	public int id;
	public String jid;
	public boolean isStarred;
	public boolean isRead;
	public boolean isSent;
	public boolean isFlagged;
	public boolean isEdited = false, isIncoming = false;
	/** A group message (its jid is a group chat's). */
	public boolean isDeleted;
	public String message = "";
	public int type = -1;
	/**
	 * Defaults to "", so two records whose key was never set are equal.
	 */
	public String uniqueKey = "";
	public int retryCount = 4;
	public String attachmentPath = "";
	public String thumbnailPath = "";
	public String mediaUrl = "";
	public String quotedId = null;
	public String previewText = "";
	public String caption = "";
	/**
	 * Both stamps use the US locale and the device's time zone at construction.
	 */
	public String creationTime = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
	public String creationDate = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US).format(new Date());
	public String remoteId = "";
	public int senderId;
	public int deliveryStatus;
	public int sequence = -1;
	public int errorCode = -1;
	private static int maxMessageLength = 10000;
	private static final String[] typeNames = {"chat", "image", "youtube", "sticker", "video", "audio", "left_group",
		"joined_group", "group_image", "group_name", "group_cover", "web_link"};

	/**
	 * Input of 10000 characters or more keeps the first 9997 and appends "...", so the stored text
	 * is exactly 10000 characters; a 12000-character string, for example, becomes 9997 characters
	 * plus the ellipsis.
	 */
	public void setMessage(String msg) {
		// null or empty input leaves the current message unchanged
		if (msg == null || msg.isEmpty())
			return;
		else if (msg.length() >= maxMessageLength)
			this.message = msg.substring(0, maxMessageLength - 3) + "...";
		else this.message = msg;
	}

	/**
	 * Indexes typeNames from zero: 0 gives "chat", 11 gives "web_link", and 12 or -1 give
	 * "undefined".
	 */
	public static String typeName(int msgType) {
		return msgType >= 0 && msgType < typeNames.length ? typeNames[msgType] : "undefined";
	}

	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof MessageRec) {
			MessageRec m = (MessageRec) o;
			ret = uniqueKey.equals(m.uniqueKey);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return uniqueKey.hashCode();
	}

	/**
	 * Makes a field-by-field copy; every field is a primitive or an immutable String, so the copy
	 * shares no mutable state.
	 */
	@Override public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public MessageRec() {
	}

	@Override public String toString() {
		return "[MessageRec id=" + id + " type=" + type + " msg=\"" + message + "\" jid=" + jid + " creationDate=" + creationDate + " creationTime=" + creationTime + "]";
	}

	public static final class MessageFlags {
		public static final int CHAT = 1, IMAGE = 2, YOUTUBE = 3, STICKER = 4, VIDEO = 5, AUDIO = 6, LEFT_GROUP = 7, JOINED_GROUP = 8,
			GROUP_IMAGE = 9, GROUP_NAME = 10, GROUP_COVER = 11, WEB_LINK = 12;
		public static final int TYPE_13 = 13;
    public static final int TYPE_14 = 14;
    public static final int TYPE_15 = 15;
    public static final int TYPE_16 = 16;
    public static final int TYPE_17 = 17;

    protected MessageFlags() {
		}

		/**
		 * Returns a fresh copy so callers cannot change the shared allValues array, which lists
		 * the constants 1 through 17 in order.
		 */
		public static int[] getAllValues() {
			return allValues.clone();
		}

		private static final int[] allValues = new int[]{CHAT, IMAGE, YOUTUBE, STICKER, VIDEO, AUDIO, LEFT_GROUP, JOINED_GROUP,
			GROUP_IMAGE, GROUP_NAME, GROUP_COVER, WEB_LINK,
      TYPE_13, TYPE_14, TYPE_15, TYPE_16, TYPE_17};
	}
}
