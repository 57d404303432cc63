/*
 * Builds a mute:get query with one item holding the escaped chat jid and muted='true'; the type
 * and recipient are left to the sender.
 */
package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Queries the mute state of a chat.
 */
final class MuteStatusRequest extends IQ
{
    final String jid;

    MuteStatusRequest(String jid) {
        this.jid = jid;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns='solrivia:mute:get'><item jid='" + StringUtils.escapeForXML(this.jid) + "' muted='true'/></query>";
    }
}
