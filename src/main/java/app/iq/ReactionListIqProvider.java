/*
 * Collects the reaction elements of an IQ query into a ReactionList. parseIQ steps through events
 * and hands each opening reaction tag to parseReaction, which gathers the user, type and timestamp
 * texts up to the closing reaction tag and appends one Reaction; the walk stops at the closing
 * query tag.
 */
package app.iq;

import packets.ReactionList;

import app.chat.model.Reaction;
import app.chat.model.ReactionType;

import com.solrivia.app.AppUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReactionListIqProvider implements IQProvider {
	/**
	 * Called with the parser on the event right after an opening reaction tag; it leaves the
	 * parser on the matching closing tag, which the caller then steps past.
	 */
	private static void parseReaction(XmlPullParser parser, ReactionList reactionList) throws IOException, XmlPullParserException {
		String user= null;
		String type= null;
		Long timestamp= null;
		
		boolean reactionFinished= false;
		while(!reactionFinished) {
			int eventType= parser.getEventType();
			boolean isUser= false;
			boolean isTimeStamp= false;
			boolean isType= false;

			if(eventType == XmlPullParser.START_TAG) {
				final String name= parser.getName();
				switch(name) {
				case "user":
					isUser= true;
					break;
				case "timestamp":
					isTimeStamp= true;
					break;
				case "type":
					isType= true;
					break;
				}
			}

			parser.next();

			eventType= parser.getEventType();
			if(eventType == XmlPullParser.TEXT) {
				final String text= parser.getText().trim();
				if(isType) {
					type= text;
				}else if(isTimeStamp) {
					// A timestamp text that is not a whole number makes Long.valueOf throw
					// NumberFormatException, which is not caught here and ends the whole parse.
					timestamp= Long.valueOf(text);
				}else if(isUser) {
					user= text;
				}
			}else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("reaction")) {
				// A reaction with no type text is dropped, while a missing user or timestamp just
				// stays null in the Reaction. Unknown types such as "wink" map to NOTHING.
				if(AppUtils.isNotEmpty(type)) {
					final ReactionType reactionType;
					switch(type) {
					case "like":
						reactionType= ReactionType.THUMBS_UP;
						break;
					case "love":
						reactionType= ReactionType.HEART;
						break;
					case "smile":
						reactionType= ReactionType.SMILEY;
						break;
					default:
						reactionType= ReactionType.NOTHING;
						break;
					}
					final Reaction reaction= new Reaction(user, reactionType, timestamp);
					reactionList.reactions.add(reaction);
				}
				reactionFinished= true;
			}
		}
	}

	@Override
	public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		final ReactionList reactionList= new ReactionList();
		
		boolean queryFinished= false;
		while(!queryFinished) {
			boolean isReaction= false;
			int eventType= parser.getEventType();
			if(eventType == XmlPullParser.START_TAG && parser.getName().equals("reaction")) {
				isReaction= true;
			}
			
			parser.next();
			
			if(isReaction) {
				parseReaction(parser, reactionList);
			}else if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("query")) {
				queryFinished= true;
			}
		}
		
		return reactionList;
	}

}
