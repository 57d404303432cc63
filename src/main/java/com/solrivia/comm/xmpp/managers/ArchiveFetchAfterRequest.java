/*
 * Puts its message id, XML-escaped, into the after_id attribute of an archive query capped by a
 * max element; the type and recipient are left to the sender.
 */
package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Fetches up to 150 archived messages following the given message id.
 */
public final class ArchiveFetchAfterRequest extends IQ
{
    final String messageId;

    public ArchiveFetchAfterRequest(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns='urn:xmpp:mam:tmp' after_id='" + StringUtils.escapeForXML(messageId)
                + "'><max>150</max></query>";
    }
}
