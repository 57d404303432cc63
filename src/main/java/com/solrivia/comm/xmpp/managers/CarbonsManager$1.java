package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;

/**
 * Carbons IQ for a manager. Its payload is always the disable element, whatever newState holds.
 */
final class CarbonsManager$1 extends IQ
{
    final boolean newState;
    final CarbonsManager outer;

    CarbonsManager$1(CarbonsManager outer, boolean newState)
    {
        this.outer = outer;
        this.newState = newState;
    }

    @Override
    public final String getChildElementXML()
    {
        return "<disable xmlns='urn:xmpp:carbons:2'/>";
    }
}
