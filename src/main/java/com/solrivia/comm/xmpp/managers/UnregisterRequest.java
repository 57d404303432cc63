/*
 * IQ asking the server to cancel this account's in-band registration.
 */
package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;

public final class UnregisterRequest extends IQ
{

	@Override
	public String getChildElementXML()
	{
		return "<query xmlns='jabber:iq:register'><remove/></query>";
	}
}
