package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;

/**
 * Carbons IQ for a manager: the enable element when newState is true, else the disable element.
 */
final class CarbonsRequest extends IQ
{
    final boolean newState;
    final CarbonsManager outer;

    CarbonsRequest(CarbonsManager outer, boolean newState)
    {
        this.outer = outer;
        this.newState = newState;
    }

    @Override
    public final String getChildElementXML()
    {
        return newState ? "<enable xmlns='urn:xmpp:carbons:2'/>" : "<disable xmlns='urn:xmpp:carbons:2'/>";
    }
}
