/*
 * Collects the users from a parsed nearby reply. The parser calls newUser for each entry and then
 * the setters, which all write to the most recently created user. The results are read back
 * through getUsers, which returns the live list. The packet is never sent, so its child XML is
 * empty.
 */
package community;

import com.solrivia.app.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;

/*
 * Response packet for the community nearby query, holding the users found.
 */
public final class NearbyResponse extends IQ {
	public static final String NAMESPACE = "solrivia:community:nearby";
	public static final String ELEMENT_NAME = "query";
	
	private static final String TAG = "CommunityNearbyRespPack";
	
	private final List<User> users = new ArrayList<User>();
	private User user;

	
    @Override
	public final String getChildElementXML() { // never send. only received.
		return "";
	}

	// Callbacks from the XML parsing:
		
	public final void newUser() {
		user = new User();
		users.add(user);
	}
	
	public final void setUsername(final String username) {
		user.username = username;
	}
	
	public final void setDomain(final String domain) {
		user.domain = domain;
	}
	
	/**
	 * Parses the time as UTC. On a ParseException, lastPresence keeps its earlier value, which is
	 * null for a new user.
	 */
	public final void setLastPresenceWithString(final String str) {
		try {
			DateFormat df = new SimpleDateFormat("yyyyy-MM-dd HH:mm:ss", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = df.parse(str);
			user.lastPresence = Calendar.getInstance();
			user.lastPresence.setTime(date);	
		}
		catch(ParseException e) {
			new StringBuilder("Failed to parse last presence: ").append(e);
		}
	}
	
	/**
	 * Both profile setters store an empty string for any value that AppUtils.isNotEmpty rejects,
	 * so once set, these fields are never null.
	 */
	public final void setProfileName(final String profileName) {
		user.profileName = AppUtils.isNotEmpty(profileName)?profileName:"";
	}
	
	public final void setProfileImageUrl(final String profileImageUrl) {
		user.profileImageUrl = AppUtils.isNotEmpty(profileImageUrl)?profileImageUrl:"";
	}
	
	/**
	 * Float.parseFloat throws NumberFormatException on non-numeric text and NullPointerException
	 * on null. Unlike the date setter, this one does not catch its error.
	 */
	public final void setDistanceWithString(final String distanceStr) {
		user.distance = Float.parseFloat(distanceStr);
	}
	
	public final List<User> getUsers() {
		return users;
	}
	
	public static final class User {
		public String username = null;
		public String domain = null;
		public Calendar lastPresence = null;
		public Float distance = null;
		public String profileName = null;
		public String profileImageUrl = null;
	}
}
