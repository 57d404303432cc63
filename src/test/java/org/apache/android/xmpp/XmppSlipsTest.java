/*
 * Feeds XMPP stanzas written as XML strings through parse, which relies on Smack's
 * PacketParserUtils and the providers the app registers, into the app's packet listeners, then
 * checks what lands in the database or in the parsed objects. One test instead records the IQs
 * CarbonsManager sends. The setup marks the shared UserRec as a verified user with number OWN and
 * calls XmppManager's private static configure by reflection, so the providers are registered
 * without a live connection. RecordingConnection collects sent packets into a list the test owns
 * and answers no request.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.chat.model.UserVcard;
import app.database.MessageTable;
import app.database.VcardTable;

import com.solrivia.comm.xmpp.managers.CarbonsManager;
import com.solrivia.comm.xmpp.managers.MuteManager;
import com.solrivia.comm.xmpp.managers.XmppManager;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import shop.Product;
import shop.ProductCatalog;
import xmpp.handlers.ArchivedMessageListener;
import xmpp.handlers.InboundMessageListener;
import xmpp.handlers.MutePacketListener;

/**
 * Stanzas as the server sends them, parsed by the providers the app registers for its connection
 * and handed to the app's packet listeners; and the IQs the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppSlipsTest {

  /**
   * OWN is the bare number of the signed-in user, which stanzas address as OWN@domain; FRIEND is a
   * full contact JID.
   */
  private static final String OWN = "491701234567";
  private static final String FRIEND = "4915112345678@im.chat.example";

  @Before
  public void signedInUserAndProviders() throws Exception {
    UserRec user = UserRec.getInstance();
    user.setPhoneNumber(OWN);
    user.verified = true;
    // The providers XmppManager registers for every new connection.
    Method configure = XmppManager.class.getDeclaredMethod("configure");
    // configure is private and static, hence setAccessible and an invoke with a null receiver.
    configure.setAccessible(true);
    configure.invoke(null);
  }

  @Test
  public void carbonsRequestSendsEnableOrDisableAsAsked() {
    final List<Packet> sent = new ArrayList<>();
    Connection connection = new RecordingConnection(sent);
    new ServiceDiscoveryManager(connection);
    int timeout = SmackConfiguration.getPacketReplyTimeout();
    SmackConfiguration.setPacketReplyTimeout(10); // no server answers; the tests after keep theirs
    // Each call waits for a reply that never comes; the short timeout keeps that wait brief, and
    // the finally block restores the old value even if a call throws.
    try {
      CarbonsManager.getInstance(connection).sendCarbonsEnablePacket(true);
      CarbonsManager.getInstance(connection).sendCarbonsEnablePacket(false);
    } finally {
      SmackConfiguration.setPacketReplyTimeout(timeout);
    }

    // Both requests are sent, in call order: the first is a set IQ carrying the enable element,
    // the second carries disable.
    assertEquals(2, sent.size());
    assertTrue(sent.get(0).toXML(), sent.get(0).toXML().contains("<enable xmlns='urn:xmpp:carbons:2'/>"));
    assertTrue(sent.get(0).toXML().contains("type=\"set\""));
    assertTrue(sent.get(1).toXML(), sent.get(1).toXML().contains("<disable xmlns='urn:xmpp:carbons:2'/>"));
  }

  @Test
  public void muteFromThePushServiceStoresTheNearestDuration() throws Exception {
    // Three contacts, one per duration case, each with a vcard row inserted before it is muted.
    for (String jid : new String[] {"4915100000001@im.chat.example", "4915100000002@im.chat.example",
        "4915100000003@im.chat.example"}) {
      UserVcard vcard = new UserVcard();
      vcard.jid = jid;
      VcardTable.insertVcard(vcard);
    }
    // Expected mapping: half an hour ahead gives one hour, five hours gives eight hours, and
    // seventy-two hours gives one week.
    long hour = 3600000L;
    assertEquals(MuteManager.MuteDuration.INTERVAL_ONE_HOUR, mute("4915100000001@im.chat.example", hour / 2));
    assertEquals(MuteManager.MuteDuration.INTERVAL_EIGHT_HOURS, mute("4915100000002@im.chat.example", 5 * hour));
    assertEquals(MuteManager.MuteDuration.INTERVAL_ONE_WEEK, mute("4915100000003@im.chat.example", 72 * hour));
  }

  private static MuteManager.MuteDuration mute(String jid, long fromNow) throws Exception {
    // The time attribute is written in UTC with second precision, so the expected end is the
    // formatted time parsed back, which drops the milliseconds of until.
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date until = new Date(System.currentTimeMillis() + fromNow);
    Packet iq = parse("<iq type='set' id='m1' from='push.im.chat.example' to='" + OWN
        + "@im.chat.example/a'><query xmlns='solrivia:mute'><item jid='" + jid + "' time='"
        + utc.format(until) + "'/></query></iq>");

    // The listener reads the item's jid and end time and stores a mute setting whose start is the
    // end minus the chosen duration; e.g. five hours ahead gives an eight hour duration, so the
    // start is eight hours before that end.
    new MutePacketListener().processPacket(iq);

    MuteManager.MuteSetting setting = VcardTable.getMuteEntry(jid);
    assertEquals(utc.parse(utc.format(until)).getTime() - setting.duration.getDurationMillis(),
        setting.startTime);
    return setting.duration;
  }

  @Test
  public void archivedAndCarbonMessagesWithoutStatusAreStored() throws Exception {
    // An archive result wraps the original message in a forwarded element with a delay stamp; the
    // stored row must take the inner id and body and the sender's bare JID, not the archive
    // server's from.
    new ArchivedMessageListener().processPacket(parse("<message type='normal' from='im.chat.example' to='"
        + OWN + "@im.chat.example/a'><result xmlns='urn:xmpp:mam:tmp' id='arc1'>"
        + "<forwarded xmlns='urn:xmpp:forward:0'><delay xmlns='urn:xmpp:delay' stamp='2020-01-01T10:00:00Z'/>"
        + "<message id='archived-1' type='chat' from='" + FRIEND + "/x' to='" + OWN
        + "@im.chat.example'><body>from the archive</body></message></forwarded></result></message>"));

    // A carbon of a message sent from another resource of the same account: the stored row is
    // keyed by the inner message id, takes the inner to as its jid and is marked sent.
    new InboundMessageListener().processPacket(parse("<message type='chat' id='c1' from='" + OWN
        + "@im.chat.example' to='" + OWN + "@im.chat.example/a'><sent xmlns='urn:xmpp:carbons:2'>"
        + "<forwarded xmlns='urn:xmpp:forward:0'><message id='carbon-1' type='chat' from='" + OWN
        + "@im.chat.example/b' to='" + FRIEND + "'><body>sent elsewhere</body></message>"
        + "</forwarded></sent></message>"));

    // Neither stanza carries a delivery status, and both must still be stored, looked up by their
    // inner message ids.
    MessageRec archived = MessageTable.getMessageByAsmackId("archived-1");
    assertEquals("from the archive", archived.message);
    assertEquals(FRIEND, archived.jid);
    MessageRec carbon = MessageTable.getMessageByAsmackId("carbon-1");
    assertEquals("sent elsewhere", carbon.message);
    assertEquals(FRIEND, carbon.jid);
    assertTrue(carbon.isSent);
  }

  @Test
  public void shopCatalogKeepsEveryVersionOfEachProduct() throws Exception {
    // SoundCandyManager names the versions element after the bundled version.
    Product.versionElement = "v1_0";
    // The versions sit under an element named by Product.versionElement, so it is set before
    // parsing; robot's items arrive as 1.0, 2.0, 1.5 and come back sorted as 1.0, 1.5, 2.0, while
    // products keep document order.
    ProductCatalog catalog = (ProductCatalog) parse("<iq type='result' id='p1' from='shop.im.chat.example'>"
        + "<query xmlns='solrivia:shop:product-catalog' category='soundcandy'><bucket>b</bucket>"
        + "<product><name>robot</name><v1_0><item>1.0</item><item>2.0</item><item>1.5</item></v1_0></product>"
        + "<product><name>echo</name><v1_0><item>3</item></v1_0></product></query></iq>");

    assertEquals(2, catalog.products.size());
    Product robot = (Product) catalog.products.get(0);
    assertEquals("robot", robot.name);
    assertEquals(Arrays.asList("1.0", "1.5", "2.0"), new ArrayList<>(robot.versions));
    assertEquals("echo", catalog.products.get(1).name);
    assertEquals(Arrays.asList("3"), new ArrayList<>(((Product) catalog.products.get(1)).versions));
  }

  /**
   * Builds a namespace-aware pull parser and steps onto the root element; message elements go to
   * parseMessage and anything else to parseIQ, which fills extensions through the registered
   * providers. UiSlipsTest also uses this to build its packets.
   */
  static Packet parse(String xml) throws Exception {
    XmlPullParser parser = Xml.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new StringReader(xml));
    parser.next();
    return "message".equals(parser.getName()) ? PacketParserUtils.parseMessage(parser)
        : PacketParserUtils.parseIQ(parser, null);
  }

  /** A connection that keeps what the app sends; no server answers. */
  private static final class RecordingConnection extends Connection {
    /**
     * The list belongs to the test, so it can read every packet that sendPacket added.
     */
    private final List<Packet> sent;

    RecordingConnection(List<Packet> sent) {
      super(new ConnectionConfiguration("im.chat.example"));
      this.sent = sent;
    }

    /**
     * sendPacket only records; the connection reports itself connected and authenticated so
     * managers send through it, while connect, login and disconnect do nothing and getRoster
     * returns null.
     */
    @Override public void sendPacket(Packet packet) { sent.add(packet); }
    @Override public String getUser() { return OWN + "@im.chat.example/a"; }
    @Override public String getConnectionID() { return "c"; }
    @Override public boolean isConnected() { return true; }
    @Override public boolean isAuthenticated() { return true; }
    @Override public boolean isAnonymous() { return false; }
    @Override public boolean isSecureConnection() { return true; }
    @Override public boolean isUsingCompression() { return false; }
    @Override public void connect() { }
    @Override public void login(String user, String password, String resource) { }
    @Override public void loginAnonymously() { }
    @Override public Roster getRoster() { return null; }
    @Override public void disconnect(Presence presence) { }
  }
}
