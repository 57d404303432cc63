/*
 * Robolectric tests that drive the app's push and background jobs from start to finish against the
 * chat server and against peers on their own clients. They cover a new push token, a wake-up push,
 * a changed phone book, an incoming SMS, connectivity broadcasts, the ping alarm, the retention
 * reminder alarm, the launcher badge, and the vCard and channel sync on connect. Each test logs a
 * user in and then triggers the job as Android would: a service started from the manifest, a
 * broadcast, or a fired alarm. It then polls with waitFor until the effect shows on the server, in
 * the app's tables or in the shadowed system services. Several tests put shared static state back
 * in finally blocks so that the tests after them start clean.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.chat.model.UserRec;
import app.chat.model.ChannelRec;
import app.database.ChannelTable;
import app.database.MessageTable;
import app.database.RosterTable;
import app.database.UserProfileTable;
import app.profile.AccountJid;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.app.App;
import com.solrivia.app.retention.RetentionMessageAlarmReceiver;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.fragment.profile.UserProfileFragment;

import connectivity.NetworkChangedEvent;
import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import server.ChatServer;

/** The jobs of push and background work. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends JobTest {

  @Test
  public void aNewPushTokenReachesTheChatServerForTheAccount() throws Exception {
    User.loggedIn("46702000210", "Ann");
    UserRec.getInstance().verified = true;
    // Dropping the instance ID and then asking for a token gives the token that the refresh
    // service must upload, so the wait below passes only once this exact value has reached the
    // server.
    FirebaseInstanceId.getInstance().deleteInstanceId();
    String token = FirebaseInstanceId.getInstance().getToken();
    start("com.google.firebase.INSTANCE_ID_EVENT", new Intent());
    // The server keeps the account's push registration under its JID, with the token under
    // "value". The check is polled because the upload runs off the test thread.
    waitFor(() -> token.equals(ChatServer.accounts().pushRegistration("46702000210@im.chat.example").get("value")));
  }

  @Test
  public void aWakeUpPushConnectsFetchesWhatWaitsAndNotifiesButOneForAnotherAccountIsIgnored() throws Exception {
    Peer bea = Peer.signUp("46702000213", "Bea").online();
    User.loggedIn("46702000212", "Ann");
    Device.open(ChatActivity.class, null);
    Device.settle();
    Device.closeScreens();
    // The connection can be null if the app has not connected yet. Only a live connection is cut.
    if (XmppManager.getInstance().getConnection() != null) {
      Device.disconnect(XmppManager.getInstance().getConnection());
    }
    waitFor(() -> !XmppManager.getInstance().isConnected());
    // The message waits on the server while the app is offline. Its id is how the test later finds
    // it in the message table.
    String id = bea.send("46702000212@im.chat.example", "are you there?");

    // This push names another recipient number, so the app must not act on it. The assertion after
    // the settle proves that no connection was opened for it.
    start("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("recipient", "46702000999")
        .putExtra("jid", bea.jid).putExtra("message", "are you there?"));
    Device.settle();
    assertFalse(XmppManager.getInstance().isConnected());

    // The push for this account must make the app connect, fetch the waiting message by its id and
    // show it.
    start("com.google.firebase.MESSAGING_EVENT", new Intent().putExtra("recipient", "46702000212")
        .putExtra("jid", bea.jid).putExtra("message", "are you there?"));
    waitFor(() -> MessageTable.getMessageByAsmackId(id) != null);
    NotificationManager notifications = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Exactly one notification also shows that the ignored push posted nothing.
    waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
    assertEquals("are you there?", shadowOf(notifications).getAllNotifications().get(0).extras
        .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void aChangedPhoneBookReachesTheFriendsList() throws Exception {
    Peer nia = Peer.signUp("46702000216", "Nia").online();
    // The collector is made before the app logs in, so it keeps every presence that reaches the
    // peer from the start.
    PacketCollector asked = nia.connection.createPacketCollector(new PacketTypeFilter(Presence.class));
    User.loggedIn("46702000215", "Ann");
    Device.open(ChatActivity.class, null);
    Device.settle();
    // The number is in a local dialling format with dashes and spaces. The test passes only if the
    // app maps it to the peer's account and sends it a subscribe request.
    Contacts.numbers.put("Nia from work", "070-200 02 16");
    try {
      // Registering the provider under the contacts authority routes the app's phone-book queries
      // to Contacts. The change notice then plays the event Android raises when the phone book
      // changes.
      Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
      App.context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
      waitFor(() -> {
        // pollResult does not block, so each poll drains what has come so far. Other presence
        // types are skipped until a subscribe appears.
        for (Packet packet; (packet = asked.pollResult()) != null; ) {
          if (((Presence) packet).getType() == Presence.Type.subscribe) {
            return true;
          }
        }
        return false;
      });
    } finally {
      // The map is static, so it is cleared even when the wait fails; otherwise later tests would
      // see this entry.
      Contacts.numbers.clear();
    }
  }

  /** The phone book: its entries by name, as a test puts them. */
  public static final class Contacts extends MessageJobsTest.Gallery {
    /**
     * Static because Robolectric creates the provider instance itself. A concurrent map lets the
     * provider read it on another thread than the one the test writes from.
     */
    static final Map<String, String> numbers = new ConcurrentHashMap<>();

    /**
     * One row per map entry, holding only the requested columns, in the requested order.
     * DISPLAY_NAME gets the key, NUMBER gets the value and any other column gets null. The
     * selection, args and sort order are ignored. For example, the projection {NUMBER,
     * DISPLAY_NAME} yields the row {"070-200 02 16", "Nia from work"}.
     */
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
    // A 3GPP SMS from another sender whose text holds no PIN. Once it has been handled, the
    // verification screen must not move on.
    App.context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
        .putExtra("pdus", new Object[] {Servers.deliverPdu("+46701112233", "see you at 8")}));
    Device.settle();
    assertNull(shadowOf(screen).peekNextStartedActivity());
    // Now the server's SMS with the PIN arrives. The screen must start the next activity.
    Servers.receiveSms();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
  }

  @Test
  public void aConnectivityChangeToANetworkReconnectsAndTellsOfTheChangeButOneToNoneLeavesTheConnectionDown() throws Exception {
    User.loggedIn("46702000219", "Ann");
    Device.open(ChatActivity.class, null);
    NetworkChanges listener = new NetworkChanges();
    EventBus.getDefault().register(listener);
    try {
      // No network is reported before the cut, so the app has nothing to reconnect over. The three
      // seconds of device time then prove the connection stays down.
      wifi(false);
      Device.disconnect(XmppManager.getInstance().getConnection());
      waitFor(() -> !XmppManager.getInstance().isConnected());
      Device.run(3000);
      assertFalse(XmppManager.getInstance().isConnected());
      wifi(true);
      // Both conditions are needed. The reconnect alone does not show that the app posted a
      // NetworkChangedEvent.
      waitFor(() -> XmppManager.getInstance().isConnected() && !listener.seen.isEmpty());
      assertEquals(ConnectivityManager.TYPE_WIFI, listener.seen.get(0).info.getType());
    } finally {
      EventBus.getDefault().unregister(listener);
      // Wi-Fi is turned back on even after a failure, since the connectivity shadow outlives this
      // test.
      wifi(true);
    }
  }

  /** The network changes posted to the app. */
  public static final class NetworkChanges {
    /**
     * Events can be posted from the app's threads while the test reads the list. A copy-on-write
     * list allows both at once.
     */
    final List<NetworkChangedEvent> seen = new CopyOnWriteArrayList<>();

    /**
     * greenrobot EventBus delivers events to public methods named onEvent by their parameter type.
     */
    public void onEvent(NetworkChangedEvent change) {
      seen.add(change);
    }
  }

  /** Wi-Fi connected or no network at all, and the broadcast Android sends on the change. */
  private static void wifi(boolean up) {
    ConnectivityManager connectivity = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, up ? State.CONNECTED : State.DISCONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name Android gives it
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    // Mobile data is always down. With Wi-Fi down as well, the device has no network at all.
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
        DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
    // With no network, the active network is null, the way ConnectivityManager reports it.
    shadowOf(connectivity).setActiveNetworkInfo(up ? wifi : null);
    // The app only learns of the new state through this broadcast.
    App.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Test
  public void thePingAlarmPingsTheServerAndWithTheServerGoneTheConnectionGoesDownAndComesBackWithIt() throws Exception {
    long start = System.currentTimeMillis();
    User.loggedIn("46702000220", "Ann");
    Device.open(ChatActivity.class, null);
    // Comparing against the test's own start time ignores a ping time left by an earlier test.
    waitFor(() -> App.prefs.getLong("ping_time", 0) >= start); // the server answered a ping
    SmackConfiguration.setPacketReplyTimeout(2000); // waits less long for answers that do not come
    try {
      // From here on the server does not answer. The short reply timeout above lets the unanswered
      // ping fail within about two seconds.
      ChatServer.away = true;
      App.prefs.edit().putLong("ping_time", 0).apply(); // the last ping long ago
      waitFor(() -> !XmppManager.getInstance().isConnected());
      // Three more seconds with the server still gone must not bring the connection back.
      Device.run(3000);
      assertFalse(XmppManager.getInstance().isConnected());
      ChatServer.away = false;
      waitFor(() -> XmppManager.getInstance().isConnected());
    } finally {
      ChatServer.away = false;
      // Puts the reply timeout back to 30 s for the tests that follow.
      SmackConfiguration.setPacketReplyTimeout(30000);
    }
  }

  @Test
  public void theHourlyReminderSetAtVerificationPostsTheSystemMessageWhoseButtonOpensTheProfile() throws Exception {
    // An account that already has a friend, so the app picks the "with friends" text of the
    // reminder.
    Peer earlierPhone = Peer.signUp("46702000221", "Ann").online(); // with a friend from before
    earlierPhone.befriend(Peer.signUp("46702000226", "Bea").online());
    // The earlier phone goes offline before the app signs up the same number.
    Device.disconnect(earlierPhone.connection);
    Intent next = AccountJobsTest.signUp("SWE", "702000221");
    AlarmManager alarms = (AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE);
    Device.open(ChatActivity.class, next);
    Device.settle();
    Device.closeScreens(); // the hour after, away from the app
    ShadowAlarmManager.ScheduledAlarm hour = reminder(alarms);
    // The first reminder is due one hour after verification, give or take a minute.
    assertEquals(SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS, hour.triggerAtTime, DateUtils.MINUTE_IN_MILLIS);
    // The registration is moved 61 minutes into the past so that the receiver sees the first hour
    // as over.
    App.prefs.edit().putLong("registered_time", System.currentTimeMillis() - 61 * DateUtils.MINUTE_IN_MILLIS).apply();
    // The friend must be in the roster table before the alarm fires, or the "with friends" text
    // would not apply.
    waitFor(() -> RosterTable.countSolriviaUsers() > 0);

    shadowOf(alarms).fireAlarm(hour);
    String text = App.context.getString(R.string.retention_message_one_hour_with_friends);
    // The reminder arrives as an unread message in the user's own conversation, keyed
    // "retention-message-ONE_HOUR".
    waitFor(() -> MessageTable.getUnreadMessages(AccountJid.getJid()).stream()
        .anyMatch(message -> "retention-message-ONE_HOUR".equals(message.uniqueKey) && text.equals(message.message)));
    NotificationManager notifications = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
        .anyMatch(shown -> text.equals(String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
    waitFor(() -> reminder(alarms) != null && reminder(alarms).triggerAtTime != hour.triggerAtTime); // the day's reminder next
    // The next reminder falls 24 h after registration. Registration is now 61 minutes ago, so it
    // falls 24 h − 61 min = 22 h 59 min from now, which is the 23 h − 1 min checked here.
    assertEquals(SystemClock.elapsedRealtime() + 23 * DateUtils.HOUR_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS,
        reminder(alarms).triggerAtTime, DateUtils.MINUTE_IN_MILLIS);

    ChatActivity chat = Device.open(ChatActivity.class, next);
    ChatJobsTest.openConversation(chat, AccountJid.getJid());
    // The button belongs to the system message in the user's own conversation.
    TextView button = chat.findViewById(R.id.messages_list).findViewById(R.id.button);
    assertEquals(chat.getString(R.string.retention_button_profile), button.getText().toString());
    button.performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof UserProfileFragment);
  }

  /** The alarm set for the next reminder, or null. */
  private static ShadowAlarmManager.ScheduledAlarm reminder(AlarmManager alarms) {
    // Returns the first alarm whose PendingIntent targets RetentionMessageAlarmReceiver. Alarms
    // without a PendingIntent are skipped.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (alarm.operation != null && RetentionMessageAlarmReceiver.class.getName().equals(
          shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
        return alarm;
      }
    }
    return null;
  }

  @Test
  public void anUnreadMessageSetsTheLauncherBadge() throws Exception {
    // A launcher that answers the badge action. The app's badge broadcast goes to the package it
    // resolves to.
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = launcher.resolvePackageName = "com.example.launcher";
    shadowOf(App.context.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    Peer bea = Peer.signUp("46702000224", "Bea").online();
    User.loggedIn("46702000223", "Ann");
    bea.send("46702000223@im.chat.example", "hi Ann");
    waitFor(() -> badge() == 1);
  }

  /** The count the launcher was last given for the app's icon, or -1. */
  private static int badge() {
    // -1 means no badge broadcast was sent. The loop keeps the count of the last such broadcast,
    // so a later update replaces an earlier one.
    int count = -1;
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
        count = sent.getIntExtra("badge_count", -1);
      }
    }
    return count;
  }

  @Test
  public void theHomeScreenSyncsTheChannelsOnceAndReuploadsAFlaggedVcardOnConnect() throws Exception {
    User.loggedIn("46702000225", "Ann");
    String jid = "46702000225@im.chat.example";
    // Waits for the first vCard upload, so that the later change can be told apart from it.
    waitFor(() -> "Ann".equals(AccountJobsTest.vcardField(jid, "profilename")));
    // The name is changed only locally, and vcardStatus is reset, as if the change happened while
    // offline. The preferences below then flag the vCard for re-upload and mark the channels as
    // not synced.
    UserRec.getInstance().name = "Ann Lee"; // a name kept while the connection was down
    UserProfileTable.put(UserProfileTable.ProfileKey.PROFILE_NAME, "Ann Lee");
    UserRec.getInstance().vcardStatus = 0;
    App.prefs.edit().putBoolean("mustReuploadVcard", true).putBoolean("channels_synced", false).apply();
    // With the channel table empty, channels that reappear can only come from the sync on connect.
    for (ChannelRec channel : ChannelTable.getAllChannels()) {
      ChannelTable.deleteChannel(channel.jid);
    }

    Device.open(ChatActivity.class, null);
    waitFor(() -> "Ann Lee".equals(AccountJobsTest.vcardField(jid, "profilename")));
    waitFor(() -> !ChannelTable.getAllChannels().isEmpty());
    // Both flags must be cleared once their jobs are done, so that neither job runs again on the
    // next connect.
    assertFalse(App.prefs.getBoolean("mustReuploadVcard", true));
    assertTrue(App.prefs.getBoolean("channels_synced", false));
  }

  /** Starts the service the manifest declares for an action, with the intent given, as Android does. */
  static void start(String action, Intent intent) throws Exception {
    // Setting the package limits resolution to this app's manifest.
    intent.setAction(action).setPackage(App.context.getPackageName());
    // If the manifest declares no service for the action, declared is null and the next line
    // throws.
    ResolveInfo declared = App.context.getPackageManager().resolveService(intent, 0);
    Class<? extends Service> service = Class.forName(declared.serviceInfo.name).asSubclass(Service.class);
    // Runs the service the way Android does: onCreate, then onStartCommand with flags 0 and start
    // id 1.
    Robolectric.buildService(service, intent).create().startCommand(0, 1);
  }
}
