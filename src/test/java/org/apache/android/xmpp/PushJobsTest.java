package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;

import app.chat.model.UserRec;
import app.database.MessageTable;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.VerificationActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.ChatServer;

/** The jobs of issue 17: push and background work. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends JobTest {

  @Test
  public void aNewPushTokenReachesTheChatServerForTheAccount() throws Exception {
    User.loggedIn("46702000210", "Ann");
    UserRec.getInstance().verified = true;
    FirebaseInstanceId.getInstance().deleteInstanceId();
    String token = FirebaseInstanceId.getInstance().getToken();
    start("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
    waitFor(() -> token.equals(ChatServer.accounts().pushRegistration("46702000210@im.chat.example").get("value")));
  }

  @Test
  public void aWakeUpPushConnectsFetchesWhatWaitsAndNotifiesButOneForAnotherAccountIsIgnored() throws Exception {
    Peer bea = Peer.signUp("46702000213", "Bea").online();
    User.loggedIn("46702000212", "Ann");
    Device.open(ChatActivity.class, null);
    Device.settle();
    Device.closeScreens();
    if (XmppManager.getInstance().getConnection() != null) {
      Device.disconnect(XmppManager.getInstance().getConnection());
    }
    waitFor(() -> !XmppManager.getInstance().isConnected());
    String id = bea.send("46702000212@im.chat.example", "are you there?");

    start("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("recipient", "46702000999")
        .putExtra("jid", bea.jid).putExtra("message", "are you there?"));
    Device.settle();
    assertFalse(XmppManager.getInstance().isConnected());

    start("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("recipient", "46702000212")
        .putExtra("jid", bea.jid).putExtra("message", "are you there?"));
    waitFor(() -> MessageTable.getMessageByAsmackId(id) != null);
    NotificationManager notifications = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
    assertEquals("are you there?", shadowOf(notifications).getAllNotifications().get(0).extras
        .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void aChangedPhoneBookReachesTheFriendsList() throws Exception {
    Peer nia = Peer.signUp("46702000216", "Nia").online();
    PacketCollector asked = nia.connection.createPacketCollector(new PacketTypeFilter(Presence.class));
    User.loggedIn("46702000215", "Ann");
    Device.open(ChatActivity.class, null);
    Device.settle();
    Contacts.numbers.put("Nia from work", "070-200 02 16");
    try {
      Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
      App.context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
      waitFor(() -> {
        for (Packet packet; (packet = asked.pollResult()) != null; ) {
          if (((Presence) packet).getType() == Presence.Type.subscribe) {
            return true;
          }
        }
        return false;
      });
    } finally {
      Contacts.numbers.clear();
    }
  }

  /** The phone book: its entries by name, as a test puts them. */
  public static final class Contacts extends MessageJobsTest.Gallery {
    static final Map<String, String> numbers = new ConcurrentHashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Map.Entry<String, String> entry : numbers.entrySet()) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
          row.add(Phone.DISPLAY_NAME.equals(column) ? entry.getKey() : Phone.NUMBER.equals(column) ? entry.getValue() : null);
        }
      }
      return cursor;
    }
  }

  @Test
  public void anSmsWithThePinGoesOnFromVerificationAndOneWithoutItDoesNot() throws Exception {
    Intent verification = AccountJobsTest.register("SWE", "702000217");
    VerificationActivity screen = Device.open(VerificationActivity.class, verification);
    App.context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
        .putExtra("pdus", new Object[] {Servers.deliverPdu("+46701112233", "see you at 8")}));
    Device.settle();
    assertNull(shadowOf(screen).peekNextStartedActivity());
    Servers.receiveSms();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
  }

  /** Starts the service the manifest declares for an action, with the intent given, as Android does. */
  static void start(String action, Intent intent) throws Exception {
    intent.setAction(action).setPackage(App.context.getPackageName());
    ResolveInfo declared = App.context.getPackageManager().resolveService(intent, 0);
    Class<? extends Service> service = Class.forName(declared.serviceInfo.name).asSubclass(Service.class);
    Robolectric.buildService(service, intent).create().startCommand(0, 1);
  }
}
