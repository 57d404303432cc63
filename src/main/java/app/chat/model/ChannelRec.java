/*
 * Extends a contact record with channel fields, so equality and hashing still come only from the
 * inherited jid.
 */
package app.chat.model;

public final class ChannelRec extends ContactRec {
	public String name;
	public String topic = "";
	public String rules = "";
	public String language;
	public String region;
	public String category;
	public String website;
	public boolean isAdmin;
}
