/*
 * Models one roster contact as mutable public fields whose identity rests only on the jid: equals
 * and hashCode compare nothing else, so records with the same jid match in sets and maps whatever
 * their other fields hold. The display helpers work out their text from the fields on each call,
 * building a fresh Jid from the jid string each time. The nested SubscriptionStatus maps between
 * its constants and the integer codes 1 to 4, and falls back to NON for any other code.
 */
package app.chat.model;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.MuteManager;

import app.database.RosterTable;
import app.profile.Jid;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.android.xmpp.R;

public class ContactRec {
	/**
	 * Each record gets its own formatter. It must stay declared before status, because field
	 * initializers run in textual order and status formats with it.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd, HH:mm", Locale.US);
	public String jid = "";
	public String username = "";
	public boolean hidden = false;
	public RosterTable.UserType userType;
	public boolean online;
	public boolean synchedWithServer;
	public boolean blocked;
	/**
	 * Fixed when the record is constructed and never updated afterwards.
	 */
	public final String status = dateFormat.format(new Date());
	public boolean isSelected;
	public boolean favourite;
	public SubscriptionStatus subscriptionStatus = SubscriptionStatus.NON;
	public String nickName = "";
	public Long muteTimeStamp;
	public MuteManager.MuteDuration timeOffset;
	public boolean isOwner;
	public boolean inPhonebook;

	/**
	 * The jid must be non-null, or equals and hashCode throw NullPointerException. Because the
	 * check uses instanceof, a ContactRec and a subclass instance with the same jid are equal.
	 */
	@Override public boolean equals(Object o) {
		boolean ret;
		if (o instanceof ContactRec) {
			ContactRec r = (ContactRec) o;
			ret = jid.equals(r.jid);
		} else {
			ret = false;
		}
		return ret;
	}

	@Override public int hashCode() {
		return jid.hashCode();
	}

	public final boolean isGroupChat() {
		// Looks for the substring "groupchat" anywhere in the jid; an empty jid gives false
		// without searching.
		return (AppUtils.isNotEmpty(jid)) && (jid.contains("groupchat"));
	}

	public final boolean isPerson() {
		return new Jid(jid).isPerson();
	}

	public final String getJidUser() {
		return new Jid(jid).getUser();
	}

	public final String getNameOrNickname() {
		// Returns null when both username and nickName are empty.
		String ret = null;
		if (AppUtils.isNotEmpty(username)) {
			ret = username;
		} else if (AppUtils.isNotEmpty(nickName)) {
			ret = nickName;
		}

		return ret;
	}

	/**
	 * Order of preference: a username that differs from the jid's default name; then the nickname;
	 * then the username even if it equals the default name; then the unnamed-contact string for
	 * SOLRIVIA users; otherwise the default name. For example, a username equal to the default name
	 * plus the nickname "Ann" gives "Ann".
	 */
	public final String getDisplayName() {
		String ret;

		Jid j = new Jid(jid);

		if (AppUtils.isNotBlank(username) && !username.equals(j.getDefaultName())) {
			ret = username;
		} else if (AppUtils.isNotBlank(nickName)) {
			if (userType != RosterTable.UserType.SOLRIVIA) {
				j.isPerson();
			}
			ret = nickName;
		} else if (AppUtils.isNotBlank(username)) {
			ret = username;
		} else if (userType == RosterTable.UserType.SOLRIVIA) {
			ret = App.context.getString(R.string.unnamed_contact);
		} else {
			ret = j.getDefaultName();
		}

		return ret;
	}

	public final String formatMuteTime() {
		String ret = null;

		// Returns null unless there is a positive timestamp and a mute duration. Otherwise it adds
		// the duration to the mute start and formats the result in the device's default locale and
		// time zone; for example, a one-hour duration shows the moment one hour after
		// muteTimeStamp.
		if ((this.muteTimeStamp != null) && (this.muteTimeStamp > 0) && (this.timeOffset != null)) {
			new StringBuilder().append("Trying to parse date: ").append(this.muteTimeStamp);

			Date date = new Date(this.muteTimeStamp);

			Calendar cal = Calendar.getInstance();
			if (cal != null) {
				cal.setTime(date);
				cal.add(Calendar.MILLISECOND, (int)this.timeOffset.getDurationMillis());

				DateFormat df = SimpleDateFormat.getDateTimeInstance();
				ret = df.format(cal.getTime());
			}

		}

		return ret;
	}

	@Override
	public String toString()
	{
		// getDisplayName may read App.context for SOLRIVIA users, so toString needs the app context
		// in that case.
		return "[ContactRec displayName=" + getDisplayName() +
						" jid=" + jid +
						" username=" + username +
						" userType=" +  (userType == null ? "null" : userType.name()) +
						" online=" + online +
						" synchedWithServer=" + synchedWithServer +
						" blocked=" + blocked +
						" status=" + status +
						" isSelected=" + isSelected +
						" favourite=" + favourite +
						" subscriptionStatus=" + subscriptionStatus +
						" nickName=" + nickName +
						" muteTimeStamp=" + muteTimeStamp +
						" isOwner=" + isOwner +
						" inPhonebook=" + inPhonebook +
						']';
	}

	/*
	 * 1	both: subscription(to) and subscription(from)
	 * 2    to: subscription(to)
	 * 3    from: subscription(from)
	 * 4    non: no subscription
	 */

	public enum SubscriptionStatus {
		BOTH(1),
		TO(2),
		FROM(3),
		NON(4);

		public int code;

		SubscriptionStatus(int code) {
			this.code = code;
		}

		/**
		 * The default branch maps any code outside 1 to 4 to "non".
		 */
		public final String getLabel() {
			String ret;

			switch (code) {
				case 1:
					ret = "both";
					break;
				case 2:
					ret = "to";
					break;
				case 3:
					ret = "from";
					break;
				case 4:
					ret = "non";
					break;
				default:
					new StringBuilder("Illegal subscription status: ").append(code).append(". Returning NON.");
					ret = "non";
					break;
			}

			return ret;
		}

		/**
		 * Reverses code: fromCode(3) gives FROM, and an unknown code such as 0 or 7 gives NON
		 * rather than throwing.
		 */
		public static SubscriptionStatus fromCode(int code) {
			SubscriptionStatus ret;

			switch (code) {
				case 1:
					ret = BOTH;
					break;
				case 2:
					ret = TO;
					break;
				case 3:
					ret = FROM;
					break;
				case 4:
					ret = NON;
					break;
				default:
					new StringBuilder("Illegal subscription status: ").append(code).append(". Returning NON.");

					ret = NON;
					break;
			}

			return ret;
		}
	}


}
