package org.apache.android.xmpp;

import com.solrivia.comm.xmpp.managers.FederationUtils;

import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Another user in a test: an account on the chat-server stand-in, driven by a plain Smack 3.2.1
 * client that sends the stanzas the app sends.
 */
final class Peer {

  static final String PASSWORD = "peer password";

  final String number;
  final String jid;
  final XMPPConnection connection;

  private Peer(String number, XMPPConnection connection) {
    this.number = number;
    this.jid = number + "@" + FederationUtils.getDomainForPhone(number);
    this.connection = connection;
  }

  /** Registers the number on its domain (as the app does, in band) and logs in. */
  static Peer signUp(String number) throws Exception {
    String domain = FederationUtils.getDomainForPhone(number);
    ConnectionConfiguration config = new ConnectionConfiguration(domain, 443, domain);
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    config.setSendPresence(false);
    XMPPConnection connection = new XMPPConnection(config);
    connection.connect();
    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("request", "sms");
    attributes.put("device", "android");
    connection.getAccountManager().createAccount(number, PASSWORD, attributes);
    connection.login(number, PASSWORD, "peer");
    return new Peer(number, connection);
  }
}
