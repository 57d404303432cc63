package org.apache.android.xmpp;

import com.solrivia.comm.xmpp.managers.FederationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

import packets.AcknowledgementPacket;
import packets.ChatMessagePacket;

/**
 * Another user in a test: an account on the chat-server stand-in, driven by a plain Smack 3.2.1
 * client that sends the stanzas the app sends.
 */
final class Peer {

  static final String PASSWORD = "peer password";
  /** What comes with a message besides its content. */
  private static final List<String> NOT_CONTENT = Arrays.asList("urn:xmpp:receipts",
      "http://jabber.org/protocol/chatstates", "http://jabber.org/protocol/amp", "sentfrom");

  final String number;
  final String jid;
  final XMPPConnection connection;
  /** The chat messages that reached this peer, in order. */
  private final PacketCollector inbox;

  private Peer(String number, XMPPConnection connection) {
    this.number = number;
    this.jid = number + "@" + FederationUtils.getDomainForPhone(number);
    this.connection = connection;
    this.inbox = connection.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
  }

  /** Tells the server this peer is online, so messages reach it directly. */
  Peer online() {
    connection.sendPacket(new Presence(Presence.Type.available));
    return this;
  }

  /**
   * Makes this peer and another friends as the app does: each asks to see the other's presence and
   * each says yes once the question has come, so both have the other with subscription "both".
   */
  void befriend(Peer other) throws Exception {
    // Smack would say yes to a request at once by itself; here each says yes below, once the
    // asker's roster shows the request. The stand-in (Vysper) relays a request before it pushes the
    // asker's changed roster item, and writes each push from the thread that made the change, so
    // the push of an answer given at once could come first and leave the asker's roster a step
    // behind for good.
    connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
    other.connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
    for (Peer[] pair : new Peer[][] {{this, other}, {other, this}}) {
      PacketCollector asked = pair[1].connection.createPacketCollector(new PacketTypeFilter(Presence.class));
      Presence subscribe = new Presence(Presence.Type.subscribe);
      subscribe.setTo(pair[1].jid);
      pair[0].connection.sendPacket(subscribe);
      for (Packet packet; (packet = asked.nextResult(10000)) != null; ) {
        if (((Presence) packet).getType() == Presence.Type.subscribe) {
          break;
        }
      }
      asked.cancel();
      pair[0].awaitEntry(pair[1].jid, entry -> entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
      Presence subscribed = new Presence(Presence.Type.subscribed);
      subscribed.setTo(pair[0].jid);
      pair[1].connection.sendPacket(subscribed);
      pair[0].awaitEntry(pair[1].jid, entry -> entry.getType() == RosterPacket.ItemType.to
          || entry.getType() == RosterPacket.ItemType.both);
    }
    for (int i = 0; i < 400; i++) { // 20 s, as long as the tests wait for the app
      RosterEntry mine = connection.getRoster().getEntry(other.jid);
      RosterEntry theirs = other.connection.getRoster().getEntry(jid);
      if (mine != null && theirs != null && mine.getType() == RosterPacket.ItemType.both
          && theirs.getType() == RosterPacket.ItemType.both) {
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        other.connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError(jid + " and " + other.jid + " did not become friends");
  }

  /** Waits up to 20 s until this peer's roster holds the JID in the state given. */
  private void awaitEntry(String jid, Predicate<RosterEntry> state) throws InterruptedException {
    for (int i = 0; i < 400 && (connection.getRoster().getEntry(jid) == null
        || !state.test(connection.getRoster().getEntry(jid))); i++) {
      Thread.sleep(50);
    }
  }

  /** Sends a text as the app sends one: with a receipt request and the sending platform. */
  String send(String to, String text) {
    return send(to, text, "");
  }

  /**
   * Sends a message whose content is an element (a sticker, a photo, a voice clip...) as the app
   * does: no body.
   */
  String sendContent(String to, String element) {
    return send(to, null, element);
  }

  private String send(String to, String text, String element) {
    ChatMessagePacket message = new ChatMessagePacket();
    message.setTo(to);
    message.setType(Message.Type.chat);
    message.setBody(text);
    message.setSubElement(element + "<request xmlns='urn:xmpp:receipts'/><sentfrom xmlns='sentfrom'>Android</sentfrom>");
    connection.sendPacket(message);
    return message.getPacketID();
  }

  /** The receipt the app sends for a message it got: under the message's own id. */
  void receipt(Message got) {
    connection.sendPacket(new AcknowledgementPacket(got.getFrom(), jid, got.getPacketID()).packet);
  }

  /** The chat state the app shows ("composing" or "paused"). */
  void chatState(String to, String state) {
    ChatMessagePacket message = new ChatMessagePacket();
    message.setTo(to);
    message.setType(Message.Type.chat);
    message.setSubElement("<" + state + " xmlns='http://jabber.org/protocol/chatstates'/>");
    connection.sendPacket(message);
  }

  /** The next chat message with content that reaches this peer, within 20 s. */
  Message next() {
    Message message = nextWithin(20000);
    if (message == null) {
      throw new AssertionError("no message reached " + jid);
    }
    return message;
  }

  /** The next chat message with content that reaches this peer within the time, or null. */
  Message nextWithin(long millis) {
    for (Packet packet; (packet = inbox.nextResult(millis)) != null; ) {
      Message message = (Message) packet;
      if (message.getBody() != null || message.getExtensions().stream()
          .anyMatch(extension -> !NOT_CONTENT.contains(extension.getNamespace()))) {
        return message;
      }
    }
    return null;
  }

  /** Logs in to an account that exists, as another phone of its owner (another resource). */
  static Peer login(String number, String password) throws Exception {
    XMPPConnection connection = connect(FederationUtils.getDomainForPhone(number));
    connection.login(number, password, "other-phone");
    return new Peer(number, connection);
  }

  private static XMPPConnection connect(String domain) throws Exception {
    ConnectionConfiguration config = new ConnectionConfiguration(domain, 443, domain);
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    config.setSendPresence(false);
    XMPPConnection connection = new XMPPConnection(config);
    connection.connect();
    return connection;
  }

  /**
   * Registers the number on its domain (as the app does, in band), logs in and sets the profile
   * name in its vCard, as every user of the app has one.
   */
  static Peer signUp(String number, String name) throws Exception {
    XMPPConnection connection = connect(FederationUtils.getDomainForPhone(number));
    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("request", "sms");
    attributes.put("device", "android");
    connection.getAccountManager().createAccount(number, PASSWORD, attributes);
    connection.login(number, PASSWORD, "peer");
    VCard card = new VCard();
    card.setField("profilename", name);
    card.save(connection);
    return new Peer(number, connection);
  }
}
