package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;

/**
 * Fetches up to 150 messages from the message archive.
 */
public final class ArchiveFetchRequest extends IQ
{
    @Override
    public String getChildElementXML() {
        // The 150 limit is fixed. ArchiveFetchAfterRequest fetches the next batch.
        return "<query xmlns='urn:xmpp:mam:tmp'><max>150</max></query>";
    }
}
