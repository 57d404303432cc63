/*
 * Builds a one-off IQ of type SET whose query holds a single remove element with the XML-escaped
 * message id, and reports what XmppManager.sendIfConnected returned.
 */
package com.solrivia.comm.xmpp.managers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Requests to the server-side message archive.
 */
public final class ArchiveRequests {

  private static final String NS_MAM = "urn:xmpp:mam:tmp";

  public static boolean removeArchivedMessage(final String messageid) {
    // <iq type='set' id='a6_005'>
    // <query xmlns='urn:xmpp:mam:tmp'>
    // <remove id='156639085536208469'/>
    // </query>
    // </iq>
    boolean requestSent = false;
    IQ removeRequest = new IQ() {

      @Override
      public String getChildElementXML() {
        return "<query xmlns='" + NS_MAM + "'><remove id='" + StringUtils.escapeForXML(messageid)
            + "'/></query>";
      }
    };
    removeRequest.setType(IQ.Type.SET);
    // No reply is awaited, so true means only that the request went out.
    requestSent = XmppManager.sendIfConnected(removeRequest);
    return requestSent;
  }
}
