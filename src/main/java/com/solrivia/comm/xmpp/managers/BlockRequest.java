/*
 * Builds an XMPP blocking-command IQ whose child element asks the server to block one jid, escaped
 * so it fits in the item attribute.
 */
package com.solrivia.comm.xmpp.managers;

import app.profile.Jid;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class BlockRequest extends IQ
{
    final Jid jid;
    
    public BlockRequest(Jid jid)
    {
        this.jid = jid;
    }
    
    @Override
    public final String getChildElementXML()
    {
        return "<block xmlns='urn:xmpp:blocking'><item jid='" + StringUtils.escapeForXML(jid.toString()) + "'/></block>";
    }
}
