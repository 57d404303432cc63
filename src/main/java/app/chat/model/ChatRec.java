package app.chat.model;

import app.database.RosterTable;
import app.profile.Jid;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ChatRec implements Comparable {
	public String jid;
	public int unreadMessages;
	/**
	 * Uses the same pattern that getLastActivityDate parses, so both must change together.
	 */
	public String lastActivityTime = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US).format(new Date());
	public String lastMessage = "";
	public String lastMessageText = "";
	public boolean isMuted = false;
	public String name = "";
	public boolean isVisible = true;
	public boolean isGroup = false;
	public boolean isArchived = false;
	public ContactRec.SubscriptionStatus subscriptionStatus = null;
	private String cachedAvatarPath = null;

	/**
	 * Chats with unread messages sort first. Within each group the newest activity comes first. A
	 * non-ChatRec argument throws ClassCastException.
	 */
	@Override public int compareTo(Object o) {
		ChatRec cr = (ChatRec) o;
		if (cr == null) throw new NullPointerException("Compare with null");

		if (unreadMessages > 0 && cr.unreadMessages == 0) return -1;
		else if (unreadMessages == 0 && cr.unreadMessages > 0) return 1;
		else {
			return cr.getLastActivityDate().compareTo(getLastActivityDate());
		}
	}

	public boolean isPerson() {
		return AppUtils.isNotEmpty(jid) ? new Jid(jid).isPerson() : false;
	}

	/**
	 * Records with the same jid are equal whatever their other fields hold, which matches
	 * hashCode.
	 */
	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof ChatRec) {
			ChatRec chatRec = (ChatRec) o;
			ret = jid.equals(chatRec.jid);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return jid.hashCode();
	}

	@Override public String toString() {
		return "[ChatRec jid=" + jid +
			" name=" + name +
			" subscriptionStatus=" + subscriptionStatus +
			" isGroup=" + isGroup +
			" unreadMessages=" + unreadMessages +
			" isPerson=" + isPerson() +
			"]";
	}

	private Date getLastActivityDate() {
		Date d;

		// A chat with an empty last message counts as active now, so it sorts among the newest.
		if (lastActivityTime == null || lastMessage.trim().isEmpty()) {
			d = new Date();
		} else {

			try {
				d = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", Locale.US).parse(lastActivityTime);
			} catch (ParseException e) {
				// An unparseable time also falls back to now, so sorting never fails on bad data.
				d = new Date();
				Crashlytics.log("failed to parse a date from " + lastActivityTime);
				Crashlytics.logException(e);
				e.toString();
			}

		}
		return d;
	}

	public String getDisplayName() {
		// The roster lookup runs once per record, and "" marks a miss. Only a non-empty roster
		// name overwrites name; otherwise the stored name is returned.
		if (cachedAvatarPath == null) {
			ContactSummary contactSummary = RosterTable.getPerson(jid);
			if (contactSummary == null) {
				cachedAvatarPath = "";
			} else {
				cachedAvatarPath = AppUtils.nullToEmpty(contactSummary.getDisplayName());
			}
			if (AppUtils.isNotEmpty(cachedAvatarPath)) {
				name = cachedAvatarPath;
			}
		}
		return name;
	}
}
