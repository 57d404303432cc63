/*
 * Turns an IQ payload into one of several request packets, chosen by the namespace of the element
 * the parser is on when parsing starts. The loop walks events until the first opening tag that
 * fits that namespace, then returns at once. Register, unregister, list-registered and migrate
 * requests carry no parsed content, list and get requests take items read by FeedParser, and mute,
 * mute-get and unmute requests take one PrefRec read from an item element by the two helpers. If
 * FeedParser reports the end of the feed first, null is returned.
 */
package app.iq;

import app.chat.model.PrefRec;

import packets.MigrateSubscriptionRequest;
import packets.ListRegisteredRequest;
import packets.MuteGetRequest;
import packets.MuteRequest;
import packets.OfficialGetRequest;
import packets.OfficialListRequest;
import packets.OfficialRegisterRequest;
import packets.OfficialUnregisterRequest;
import packets.UnmuteRequest;

import com.solrivia.ui.util.FeedParser;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OfficialIqProvider implements IQProvider {
        private final static String STR_ITEM = "item";
        private final static String TAG= "OfficialIqProvider";
	 	 
     @Override
     public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
             boolean done = false;
		  
             // The namespace is read once, before any advance, and stays fixed for the whole loop,
             // so later tags in other namespaces do not change which request is built.
             String namespace= parser.getNamespace();
             while (!done) {
                     int eventType = parser.getEventType();
                     IQ iq= null;
                     if (eventType == XmlPullParser.START_TAG) {
							if ("solrivia:official:register".equals(namespace)) {
								iq= new OfficialRegisterRequest();
								return iq;
							}
							else if ("solrivia:official:list".equals(namespace)) {
								iq= new OfficialListRequest(FeedParser.parseItems(parser));
								return iq;
							}
                            else if("solrivia:official:unregister".equals(namespace)) {
                                    iq= new OfficialUnregisterRequest();
                                    return iq;
                            }
                            else if("solrivia:official:get".equals(namespace) && parser.getName().equals(STR_ITEM)) {
                                    iq= new OfficialGetRequest(FeedParser.parseItem(parser));
                                    return iq;
                            }
                            else if(namespace.equals("solrivia:mute")) {
                            	iq= new MuteRequest(parseSetMutePacket(parser));
                            	return iq;
                            }
                            else if(namespace.equals("solrivia:mute:get")) {
                            	iq= new MuteGetRequest(parseSetMutePacket(parser));
                            	return iq;
                            }
                            else if(namespace.equals("solrivia:unmute")) {
                            	iq= new UnmuteRequest(parseUnMutePacket(parser));
                            	return iq;
                            }
                            else if(namespace.equals("solrivia:official:list-registered")) {
                            	iq = new ListRegisteredRequest();
                            	return iq;
                            }
                            else if(namespace.equals("solrivia:official:master:migrate:subscription")) {
                            	iq = new MigrateSubscriptionRequest();
                            	return iq;
                            }
                            
                            // An opening tag that matched no branch is stepped over so the loop
                            // keeps moving.
                            parser.next();
                     }
                     else if (FeedParser.isEndOfFeed(parser)) {
                             done = true;
                     }
                     else {
                             parser.next();
                     }
                     
             }	
             // Reached only when the feed ends first, for example with a namespace that none of
             // the branches knows.
             return null;
     }	
	
	 /**
	  * Steps forward before looking, so the event the parser is on at the call is skipped. Each
	  * opening item tag replaces the record with one built from its muted, jid and time
	  * attributes, and the loop ends at the first closing item tag, returning that record.
	  */
	 private static PrefRec parseSetMutePacket(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name= null;
		PrefRec item= null;
		
		 while (true) {
			 int eventType= parser.next();
			 name= parser.getName();
			 if (eventType == XmlPullParser.START_TAG) {
				if (name.equals(STR_ITEM)) {	
					item= new PrefRec();
					item.enabled = parser.getAttributeValue("", "muted");
					item.key = parser.getAttributeValue("", "jid");
					item.value = parser.getAttributeValue("", "time");
				}
			}else if(eventType == XmlPullParser.END_TAG && name.equals(STR_ITEM)) {
					break;
			} 
		}
		return item;
	}
	
    /**
     * Works like parseSetMutePacket, but it stores the string "false" as the enabled value, reads
     * only the jid attribute and does not assign value.
     */
    private static PrefRec parseUnMutePacket(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name= null;
        PrefRec item= null;
        
         while (true) {
                 int eventType= parser.next();
                 name= parser.getName();
                 if (eventType == XmlPullParser.START_TAG) {
                        if (name.equals(STR_ITEM)) {	
                                item= new PrefRec();
                                item.enabled= "false";
                                item.key= parser.getAttributeValue("", "jid");
                        }
                }else if(eventType == XmlPullParser.END_TAG && name.equals(STR_ITEM)) {
                        break;
                } 
        }
        return item;
}
}
