/*
 * Sends one IQ and blocks for the reply carrying the same packet id, returning it cast to the
 * caller's type. No connection, no own jid, or no reply within Smack's reply timeout are all
 * signalled as InterruptedException, while a null request returns null.
 */
package com.solrivia.comm.xmpp.managers;

import app.chat.model.UserRec;

import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public final class IqRequests {

  @SuppressWarnings("unchecked")
  public static <T> T sendIqAndWait(IQ req, String destJid) throws InterruptedException {
    if (req == null) {
      return null;
    }

    XMPPConnection conn = XmppManager.getInstance().getConnection();
    if (conn == null) {
      throw new InterruptedException();
    }
    T result;
    // A fresh id is set before the collector is built, so the filter matches only this request's
    // reply. GET is applied when no type was set.
    req.setPacketID(UUID.randomUUID().toString());
    try {
      req.setFrom(UserRec.getInstance().getJid());
    } catch (UserRec.JidNotSetException e) {
      StringBuilder sb = new StringBuilder("UserRecException: ");
      sb.append(e.toString());
      throw new InterruptedException(e.getMessage());
    }
    req.setTo(destJid);

    if (req.getType() == null) {
      req.setType(IQ.Type.GET);
    }
    PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
    XmppManager.sendIfConnected(req);
    result = (T) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
    // Stop queuing results
    collector.cancel();
    if (result == null) {
      throw new InterruptedException();
    }
    return result;
  }
}
