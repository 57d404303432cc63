/*
 * Reads the user elements of an IQ query into a NearbyResponse. For each opening user tag it calls
 * newUser, then calls parseSimpleElement repeatedly, passing each leaf's name and text to the
 * setter for that name until the closing user tag. The outer walk stops at the closing query tag
 * or the end of the document.
 */
package app.iq;

import java.io.IOException;

import community.NearbyResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UserListIqProvider implements IQProvider {

	 /**
	  * Holds a leaf element's name and its raw, untrimmed text; the text stays null when the
	  * element has none.
	  */
	 private static final class ParsedElement {
		 public String name = null;
		 public String text = null;
		
		 ParsedElement(String name) {
			 this.name = name;
		 }
	 }
	  	 
     @Override
     public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		 NearbyResponse nearbyResponse = new NearbyResponse();

		 boolean done = false;
		 int eventType = parser.getEventType();
		 while (eventType != XmlPullParser.END_DOCUMENT && !done) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("user".equals(parser.getName())) {
					nearbyResponse.newUser();
					
					while(true) {
						// The first call starts on the user tag itself, but that tag is replaced
						// by the first child tag before any closing tag, so the user element never
						// comes back as an entry.
						ParsedElement element  = parseSimpleElement(parser);
						if (element == null) {
							// Reached the user end tag after trailing text.
							break;
						}
						String elementName = element.name;
						String text = element.text;
						if (elementName.equals("username")) {
								nearbyResponse.setUsername(text);
							} 
							else if (elementName.equals("domain")) {
								nearbyResponse.setDomain(text);
							}
							else if (elementName.equals("distance")) {
								nearbyResponse.setDistanceWithString(text);
							}
							else if (elementName.equals("last-presence")) {
								nearbyResponse.setLastPresenceWithString(text);
							}
							else if (elementName.equals("profilename")) {
								nearbyResponse.setProfileName(text);
							}
							else if (elementName.equals("avatarthumblink")) {
								nearbyResponse.setProfileImageUrl(text);
							}								
						

						// Moves past the leaf's closing tag; a closing user tag here ends this
						// user, while whitespace or a following tag is left for
						// parseSimpleElement.
						int tag = parser.next();
						boolean endParse = (tag == XmlPullParser.END_TAG && "user".equals(parser.getName()));
						if (endParse) {
							break;
						}
					}  
				}
        		
		   }

		   eventType = parser.next();
		   final boolean endOfFeed = (parser.getEventType() == XmlPullParser.END_TAG) && "query".equals(parser.getName());
		   if (endOfFeed) {
				   done = true;
		   }
		}

		return nearbyResponse;
    }
	  
    /**
     * Returns the last opening tag seen before the first closing tag, with the text that followed
     * it, and leaves the parser on that closing tag. For the events "\n", <distance>, "12",
     * </distance> it returns distance with text "12"; it returns null if a closing tag comes
     * before any opening one.
     */
    private static ParsedElement parseSimpleElement(XmlPullParser parser) throws IOException, XmlPullParserException {
    	int eventType = parser.getEventType();
    	ParsedElement parsedElement = null;
    	while (eventType != XmlPullParser.END_TAG) {           
    		switch (eventType) {
    		case XmlPullParser.START_TAG:
    			final String simpleElementName = parser.getName();
    			parsedElement  = new ParsedElement(simpleElementName);
    			break;

    		case XmlPullParser.TEXT: 
    		{
    			final String simpleElementText = parser.getText();
    			if (parsedElement != null) {
					parsedElement.text = simpleElementText;
    			}
    			break;
    		}
    		default:
    			break;
    		}
    		eventType = parser.next();
    	}
    	return parsedElement;
    }
}
