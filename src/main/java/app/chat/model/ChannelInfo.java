/*
 * Holds a channel's profile as public mutable fields, defaulting to empty strings except the two
 * bucket fields, which start null; toString prints a subset of them for logging.
 */
package app.chat.model;

public final class ChannelInfo {
	public String avatarBucket;
	public String coverBucket;
	public String jid = "";
	public String title = "";
	public String description = "";
	@Deprecated public String legacyAvatar = "";
	@Deprecated public String legacyCover = "";
	public String notes = "";
	public String weblink = "";
	public boolean regStatus = false;

	/**
	 * Leaves out legacyAvatar, legacyCover and notes, and a null bucket prints as "null".
	 */
	@Override public String toString() {
		return "[ChannelInfo jid=" + jid +
			" title=" + title +
			" description=" + description +
			" avatarBucket=" + avatarBucket +
			" coverBucket=" + coverBucket +
			" regStatus=" + regStatus +
			" weblink=" + weblink +
			"]";
	}
}
