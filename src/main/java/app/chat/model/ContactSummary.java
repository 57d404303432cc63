/*
 * Extends a contact with profile and avatar fields. fromContact copies the shared contact fields
 * into a new summary and leaves every profile field at its default.
 */
package app.chat.model;

public final class ContactSummary extends ContactRec {
	public String avatarUrl = "";
	public String avatarPath = "";
	public String coverUrl = "";
	public boolean visible = true;
	public String region = "";
	public String countryCode = "";
	public String thumbnail = "";
	public String extra = "";
	public String lastSeenDate;
	public String country;
	public String dob;
	public String gender;
	public boolean ageReveal;
	public String bio;
	public String profileName = "";
	public String themeColor;
	public String displayName;

	public String getJid() {
		return jid;
	}

	/**
	 * timeOffset is not copied. status is final, so the summary's status holds its own
	 * construction time, not the source record's.
	 */
	public static ContactSummary fromContact(ContactRec c) {
		ContactSummary s = new ContactSummary();
		s.blocked = c.blocked;
		s.subscriptionStatus = c.subscriptionStatus;
		s.nickName = c.nickName;
		s.username = c.username;
		s.favourite = c.favourite;
		s.muteTimeStamp = c.muteTimeStamp;
		s.online = c.online;
		s.hidden = c.hidden;
		s.isOwner = c.isOwner;
		s.jid = c.jid;
		s.isSelected = c.isSelected;
		s.synchedWithServer = c.synchedWithServer;
		s.userType = c.userType;
		s.inPhonebook = c.inPhonebook;
		return s;
	}
}
