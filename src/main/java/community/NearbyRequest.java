/*
 * Builds the outgoing nearby-users query. The constructor fixes the sender, the recipient, the GET
 * type and every search value. getChildElementXML then renders them into the query element shown
 * below, leaving out each optional part by its own rule. Values are stored as given and are only
 * escaped when the XML is built.
 */
package community;

import app.chat.model.UserRec;

import com.solrivia.app.AppUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/*
 * Request packet for the community nearby query.
 * 
 * Request example:
 *  <query xmlns='solrivia:community:nearby'>
 *   <location>
 *    <latitude>float</latitude>
 *    <longitude>float</longitude>
 *   </location>
 *   <results>int</results>
 *   <profilename></profilename><!-- optional -->
 *   <gender></gender><!-- optional -->
 *   <minage>int</minage><!-- optional -->
 *   <maxage>int</maxage><!-- optional -->
 *  </query>
 */
public final class NearbyRequest extends IQ {	
	public static final String NAMESPACE = "solrivia:community:nearby";
	public static final String ELEMENT_NAME = "query";
	
	private final String latitude;
	private final String longitude;
	private final String results;
	private final String profilename;
	private final String gender;
	private final int minAge;
	private final int maxAge;

	
	/**
	 * Throws UserRec.JidNotSetException when the current user's JID cannot be read, so no request
	 * is created without a sender. Pass -1 for minAge or maxAge to leave that bound out. Latitude,
	 * longitude and results are strings and are sent without any number check.
	 */
	public NearbyRequest(final String to,
						 final String latitude,
						 final String longitude,
						 final String results,
						 final String profilename,
						 final String gender,
						 final int minAge,
						 final int maxAge) throws UserRec.JidNotSetException {
		super();
		setFrom(UserRec.getInstance().getJid());
		setTo(to);
		setType(Type.GET);
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.results = results;
		this.profilename = profilename;
		this.gender = gender;
		this.minAge = minAge;
		this.maxAge = maxAge;
	}

	@Override
	public final String getChildElementXML() {
		StringBuilder buf = new StringBuilder(512);
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
		
		buf.append("<location>");
		buf.append("<latitude>").append(StringUtils.escapeForXML(latitude)).append("</latitude>");
		buf.append("<longitude>").append(StringUtils.escapeForXML(longitude)).append("</longitude>");
		buf.append("</location>");
		
		buf.append("<results>").append(StringUtils.escapeForXML(results)).append("</results>");
		
		// An empty profile name is still sent, as an empty element, because only null drops it.
		// Gender, by contrast, is dropped whenever AppUtils.isNotEmpty rejects it.
		if (profilename != null) {
			buf.append("<profilename>").append(StringUtils.escapeForXML(profilename)).append("</profilename>");
		}
		
        if (AppUtils.isNotEmpty(gender)) {
			buf.append("<gender>").append(StringUtils.escapeForXML(gender)).append("</gender>");
		}
		
		// -1 marks a missing bound. Example: minAge 18 and maxAge -1 give <minage>18</minage> and
		// no maxage element.
		if (minAge != -1) {
			buf.append("<minage>").append(minAge).append("</minage>");
		}
		
		if (maxAge != -1) {
			buf.append("<maxage>").append(maxAge).append("</maxage>");
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");
		
		return buf.toString();
	}
}
