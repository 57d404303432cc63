/*
 * Keeps the local roster's blocked flags in step with XMPP blocking traffic. Three IQ providers
 * walk incoming blocklist, block and unblock payloads and write each listed JID's flag to
 * RosterTable. unblock sends a set request asking the server to lift a block. The providers return
 * no IQ object, so their only effect is the table update.
 */
package com.solrivia.comm.xmpp.managers;

import java.io.IOException;
import java.util.UUID;

import analytics.Analytics;
import app.database.RosterTable;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BlockingManager
{
    /**
     * Handles a full blocklist: each item JID found is flagged as blocked, and JIDs that are not
     * listed are left unchanged here.
     */
    static final class BlocklistIQProvider implements IQProvider
    {
        @Override
        public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // The namespace is read once, from the element the parser is on when parsing starts;
            // if it is not the blocking namespace, items are skipped but the loop still runs to
            // the closing tag.
            final String blocklistNs = parser.getNamespace();
            
            // Mark every listed item as blocked until the closing blocklist tag
            for (boolean done = false; !done; )
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && blocklistNs.equals("urn:xmpp:blocking"))
                {
                    if (parser.getName().equals("item"))
                    {
                        String updatedJid = parser.getAttributeValue("","jid");
                        
                        RosterTable.setBlocked(updatedJid, true);
                    }
                }
                
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("blocklist"))
                {
                    // Stopping at the matching end tag leaves the parser on this payload's own
                    // closing element.
                    done = true;
                }
            }
            
            // Returning null hands no packet object back to the caller.
            return null;
        }
    }
    
    /**
     * Same walk as the blocklist provider, applied to a block payload and ending at its closing
     * block tag.
     */
    static final class BlockIQProvider implements IQProvider
    {
        @Override
        public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            final String blockNs = parser.getNamespace();
            
            // Mark every listed item as blocked until the closing block tag
            for (boolean done = false; !done; )
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && blockNs.equals("urn:xmpp:blocking"))
                {
                    if (parser.getName().equals("item"))
                    {
                        String updatedJid = parser.getAttributeValue("", "jid");
                        
                        RosterTable.setBlocked(updatedJid, true);
                    }
                }
                
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("block"))
                {
                    done = true;
                }
            }
            
            return null;
        }
    }
        
    /**
     * Same walk again, but it clears the flag for each item and ends at the closing unblock tag.
     */
    static final class UnblockIQProvider implements IQProvider
    {
        @Override
        public final IQ parseIQ(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            final String unblockNs = parser.getNamespace();
            
            // Mark every listed item as unblocked until the closing unblock tag
            for (boolean done = false; !done; )
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && unblockNs.equals("urn:xmpp:blocking"))
                {
                    if (parser.getName().equals("item"))
                    {
                        String updatedJid = parser.getAttributeValue("","jid");
                        
                        RosterTable.setBlocked(updatedJid, false);
                    }
                }
                
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("unblock"))
                {
                    done = true;
                }
            }
            
            return null;
        }
    }
    
    /**
     * Returns whether XmppManager.sendIfConnected accepted the packet, not whether the server
     * granted the unblock; this method leaves the roster flag alone.
     */
    public static boolean unblock(final String jid)
    {
        UUID key = UUID.randomUUID();
        IQ blockPacket = new IQ() 
        { 
            @Override public String getChildElementXML()
            {
                // The JID is XML-escaped so quotes or angle brackets in it cannot break the
                // single-quoted attribute.
                return "<unblock xmlns='urn:xmpp:blocking'><item jid='" + StringUtils.escapeForXML(jid) + "'/></unblock>";
            }
        };
        
        blockPacket.setPacketID(key.toString());
        blockPacket.setType(IQ.Type.SET);
        
        boolean success = XmppManager.sendIfConnected(blockPacket);
        if (success)
        {
            // The contact type is friend when the JID already exists in RosterTable, otherwise
            // other.
            Analytics.logEvent2("unblock contact", "contact type", (RosterTable.contactExists(jid) ? "friend" : "other"));
            RosterManager.sendProfileRequest(jid);
        }
        
        return success;
    }
}
