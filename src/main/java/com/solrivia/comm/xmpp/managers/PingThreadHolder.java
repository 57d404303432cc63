/*
 * Sends a single XMPP ping to the local domain on a background thread. If no reply arrives within
 * Smack's reply timeout, it closes the connection. If a reply arrives, it stores the current time
 * under "ping_time" in the app preferences. ensurePingThread is synchronized and starts a thread
 * only when none is alive, so at most one ping is in flight at a time.
 */
package com.solrivia.comm.xmpp.managers;

import com.solrivia.app.App;

import java.util.Calendar;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

final class PingThreadHolder {

	private static PingThread pingThread;

	/**
	 * Calls made while a ping is still running do nothing.
	 */
	static synchronized void ensurePingThread() {
		if (pingThread == null || !pingThread.isAlive()) {
			pingThread = new PingThread();
			pingThread.start();
		}
	}

	private static final class PingThread extends Thread {

		@Override
		public void run() {
			super.run();

			// PING
			UUID uuid = UUID.randomUUID();
			IQ pingIq = new IQ() {
				@Override
				public String getChildElementXML() {
					return "<ping xmlns='urn:xmpp:ping'/>";
				}
			};
			// The random id ensures the collector picks up only the reply to this ping.
			pingIq.setPacketID(uuid.toString());
			pingIq.setTo(FederationUtils.getLocalDomainOrNull());
			pingIq.setType(IQ.Type.GET);

			Packet packet = sendPacketAndWait(pingIq);

			// Null covers a timeout, a missing or disconnected connection, and any exception.
			if (packet == null) {
				XmppManager.getInstance().closeConnection();
			} else {
				new StringBuilder(" ping response").append(packet.toXML());
				App.prefs.edit().putLong("ping_time", Calendar.getInstance().getTimeInMillis()).apply();
			}
		}
	}

	static Packet sendPacketAndWait(Packet packet) {
		try {
			XMPPConnection connection = XmppManager.getInstance().getConnection();

			if (connection != null && connection.isConnected()) {
				// The collector is created before sending so that a fast reply is not missed, and
				// it is cancelled in finally so that it does not stay registered.
				PacketCollector packetCollector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
				try {
					connection.sendPacket(packet);
					Packet response = packetCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					return response;
				} finally {
					packetCollector.cancel();
				}
			}
		} catch (Exception e) {
			e.toString();
		}

		return null;
	}
}
