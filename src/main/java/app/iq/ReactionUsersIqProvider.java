/*
 * Builds a ReactionUsers list with one Reaction per user element of an IQ query. parseIQ finds
 * user tags and reads their jid attribute; parseUser gathers that user's reaction children into a
 * single Reaction; parseReaction reads each child's count and sent texts and stores them by
 * reaction type. Self-closing tags with a jid add a Reaction that holds only the jid.
 */
package app.iq;

import packets.ReactionUsers;

import app.chat.model.Reaction;
import app.chat.model.ReactionType;

import com.solrivia.app.AppUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReactionUsersIqProvider implements IQProvider {
	/**
	 * Entered on the event just after an opening reaction tag and returns on its closing tag. A
	 * reaction without a count is ignored entirely, sent value included.
	 */
	private static void parseReaction(XmlPullParser parser, Reaction reaction, String type) throws IOException, XmlPullParserException {
		boolean finished= false;
		Integer count= null;
		Long timestamp= null;
		
		while(!finished) {
			int eventType= parser.getEventType();
			boolean isCount= false;
			boolean isSent= false;
			
			if(eventType == XmlPullParser.START_TAG) {
				final String name= parser.getName();
				if(name.equals("count")) {
					isCount= true;
				}else if(name.equals("sent")) {
					isSent= true;
				}
			}
			
			parser.next();
			
			eventType= parser.getEventType();
			if(eventType == XmlPullParser.TEXT) {
				if(isCount) {
					count= Integer.valueOf(parser.getText().trim());
				}else if(isSent) {
					timestamp= Long.valueOf(parser.getText().trim());
					// a sent value of 1 is replaced by the current time
					if(timestamp == 1) {
						timestamp= System.currentTimeMillis();
					}
				}
			}else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("reaction")) {
				if(count != null && AppUtils.isNotEmpty(type)) {
					ReactionType reactionType= null;
					
					// A type other than like, smile or love sets no count and leaves reactionType
					// null.
					switch(type) {
					case "like":
						reactionType= ReactionType.THUMBS_UP;
						reaction.thumbsUpCount= count;
						break;
					case "smile":
						reactionType= ReactionType.SMILEY;
						reaction.smileyCount= count;
						break;
					case "love":
						reactionType= ReactionType.HEART;
						reaction.heartCount= count;
						break;
					}
					
					// Each reaction with a sent value overwrites latest, so after several
					// reactions it holds the last one in document order, not the largest time.
					if(timestamp != null) {
						final Reaction.ReactionTimestamp reactionTimestamp= new Reaction.ReactionTimestamp(reactionType, timestamp);
						reaction.latest= reactionTimestamp;
					}
				}
				finished= true;
			}
		}
	}
	
	/**
	 * All reaction children of one user update the same Reaction, which is added once at the
	 * closing user tag; children without a type attribute are stepped through and skipped.
	 */
	private static void parseUser(XmlPullParser parser, ReactionUsers reactionUsers, String jid) throws IOException, XmlPullParserException {
		final Reaction reaction= new Reaction(jid);
		
		boolean finished= false;
		while(!finished) {
			boolean isReaction= false;
			int eventType= parser.getEventType();
			String type= null;
			if(eventType == XmlPullParser.START_TAG && parser.getName().equals("reaction")) {
				isReaction= true;
				type= parser.getAttributeValue(null, "type");
			}
			
			parser.next();
			
			if(isReaction && AppUtils.isNotEmpty(type)) {
				parseReaction(parser, reaction, type);
			}else if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("user")) {
				finished= true;
			}
		}
		
		reactionUsers.reactions.add(reaction);
	}
	
	@Override
	public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
		final ReactionUsers reactionUsers= new ReactionUsers();
		
		boolean queryFinished= false;
		while(!queryFinished) {
			boolean isUser= false;
			int eventType= parser.getEventType();
			boolean emptyUser= false;
			String jid= null;
			
			// This check comes first and ignores the tag name, so any self-closing tag with a
			// non-empty jid adds a bare Reaction. For a self-closing query with no jid, the next
			// event is its own closing tag, and the loop ends.
			if(eventType == XmlPullParser.START_TAG && parser.isEmptyElementTag()) {
				jid= parser.getAttributeValue(null, "jid");
				emptyUser= true;
			}else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("user")) {
				jid= parser.getAttributeValue(null, "jid");
				isUser= true;
			}
			
			parser.next();
			
			if(isUser && AppUtils.isNotEmpty(jid)) {
				parseUser(parser, reactionUsers, jid);
			}else if(emptyUser && AppUtils.isNotEmpty(jid)) {
				reactionUsers.reactions.add(new Reaction(jid));
			}else if(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("query")) {
				queryFinished= true;
			}
		}
		
		return reactionUsers;
	}

}
