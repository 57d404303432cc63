/*
 * Robolectric tests that drive the app's reaction service, content provider, asset queue,
 * dependency levels, channel and message tables, and broadcast receivers, then check what each
 * stored or announced. Before each test, signedInUser puts a phone number and the verified flag on
 * the shared UserRec instance. Work that finishes later is awaited with waitFor, which polls while
 * running the main looper. The SMS test changes app-wide preferences and removes its flag again
 * before asserting.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import app.asset.InputStreamAssetRequest;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import storage.JobExecutor;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.chat.model.ChannelRec;
import app.chat.model.MessageRec;
import app.chat.model.UserRec;
import app.database.ChannelTable;
import app.database.MessageTable;
import app.profile.AccountJid;

import com.solrivia.app.App;
import com.solrivia.app.retention.RetentionItem;
import com.solrivia.app.retention.RetentionMessageAlarmReceiver;
import com.solrivia.provider.AssetUris;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.service.social.ReactionService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import json.JsonObjectWrapper;
import json.LevelComputer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Database and provider writes, the receivers the system starts, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSlipsTest {

  /**
   * OWN is a bare number, while the other two are full addresses; SMS_FRIEND's local part is the
   * SMS sender's number without its leading plus.
   */
  private static final String OWN = "491701234567";
  private static final String FRIEND = "4915112345678@im.chat.example";
  private static final String SMS_FRIEND = "4915100000020@im.chat.example";

  private Context app;
  private ContentResolver resolver;

  @Before
  public void signedInUser() {
    app = RuntimeEnvironment.getApplication();
    resolver = app.getContentResolver();
    UserRec user = UserRec.getInstance();
    user.setPhoneNumber(OWN);
    user.verified = true;
  }

  @Test
  public void firstReactionToSomeoneIsStoredInSentAndSummary() throws Exception {
    Intent send = new Intent("com.solrivia.intent.action.SEND_REACTION")
        .putExtra("com.solrivia.intent.extra.JID", FRIEND)
        .putExtra("com.solrivia.intent.extra.REACTION_TYPE", 2)
        .putExtra("com.solrivia.intent.extra.PROFILE_NAME", "Ann");

    // Flags 0 and start id 1 deliver the SEND_REACTION intent once; the result is polled for below
    // rather than read at once.
    Robolectric.buildService(ReactionService.class, send).create().startCommand(0, 1);

    waitFor(() -> SocialContract.SentReactions.getYourReactionType(resolver, FRIEND) == 2);
    // A single reaction of type 2 must count one under type 2 and none under type 1.
    assertEquals(1, SocialContract.ReactionSummary.getReactionCount(resolver, FRIEND, 2));
    assertEquals(0, SocialContract.ReactionSummary.getReactionCount(resolver, FRIEND, 1));
  }

  @Test
  public void markingAConversationStartedTellsTheMatchBarsView() throws Exception {
    // A one-element array lets the anonymous observer set a flag the test reads, since captured
    // locals must be effectively final.
    boolean[] told = {false};
    // True for descendants means a change on any URI under contentUri sets the flag.
    resolver.registerContentObserver(SocialContract.ReceivedReactionsDetails.contentUri, true,
        new ContentObserver(null) {
          @Override
          public void onChange(boolean selfChange) {
            told[0] = true;
          }
        });
    SocialContract.ReactionMetadata.setConversationStarted(resolver, FRIEND, false);
    // Idling the main looper runs anything posted there before the flag is read.
    ShadowLooper.idleMainLooper();
    assertTrue(told[0]);
  }

  @Test
  public void failedDownloadStaysFailedInTheQueue() throws Exception {
    int closedPort;
    // Port 0 takes a free port; closing the socket at the end of the try leaves a port with
    // nothing listening, so the download cannot connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    ContentValues values = new ContentValues();
    values.put("url", "http://127.0.0.1:" + closedPort + "/sticker.png");
    values.put("type", "sticker");
    resolver.insert(AssetUris.httpUri, values);

    waitFor(() -> {
      try (Cursor queue = resolver.query(AssetUris.queryUri, null, null, null, null)) {
        // Only the first queue row is checked: column 0 must read "failed" and column 1 must hold
        // 100.
        return queue.moveToFirst() && "failed".equals(queue.getString(0)) && queue.getInt(1) == 100;
      }
    });
  }

  @Test
  public void levelsGroupSharedDependenciesAndRejectCycles() throws Exception {
    // a needs b and c, and both need d; d needs nothing and gets the first level, b and c share
    // the next, and a comes last.
    List<HashSet<String>> levels = LevelComputer.computeLevels(candies(
        "{var:'a',nibble:{x:'b',y:'c'}}, {var:'b',nibble:{x:'d'}}, {var:'c',nibble:{x:'d'}}, {var:'d',nibble:{}}"));
    assertEquals(Arrays.asList(set("d"), set("b", "c"), set("a")), levels);

    try {
      // a to b to c to a is a cycle, so computeLevels must throw; fail runs only if it returns.
      LevelComputer.computeLevels(candies(
          "{var:'a',nibble:{x:'b'}}, {var:'b',nibble:{x:'c'}}, {var:'c',nibble:{x:'a'}}"));
      fail("a cycle was given levels");
    } catch (LevelComputer.CycleException expected) {
    }
  }

  private static json.JsonArray candies(String list) throws Exception {
    // org.json's lenient parser takes the unquoted keys and single-quoted strings, and the list is
    // wrapped in an object so JsonObjectWrapper can read it as an array.
    return new JsonObjectWrapper(new JSONObject("{candies:[" + list + "]}")).getArray("candies");
  }

  private static HashSet<String> set(String... vars) {
    return new HashSet<>(Arrays.asList(vars));
  }

  @Test
  public void channelsAndTheSystemAccountAreStored() throws Exception {
    ChannelRec channel = new ChannelRec();
    channel.jid = "news@official.im.chat.example";
    channel.name = "News";
    assertTrue(ChannelTable.insertChannel(channel) > 0);
    assertTrue(ChannelTable.getAllChannels().stream().anyMatch(stored -> channel.jid.equals(stored.jid)));

    // The receiver reads the next item's name from preferences; with ONE_HOUR it should add a
    // message keyed "retention-message-ONE_HOUR" to the system account's chat.
    App.prefs.edit().putString("next_retention_item_name", RetentionItem.ONE_HOUR.name()).apply();
    app.sendBroadcast(new Intent(app, RetentionMessageAlarmReceiver.class));
    ShadowLooper.idleMainLooper();

    waitFor(() -> MessageTable.getChatMessages(AccountJid.getJid(), 0).stream()
        .anyMatch(message -> "retention-message-ONE_HOUR".equals(message.uniqueKey)));
  }

  @Test
  public void smsFromAChatContactIsSavedInItsChat() throws Exception {
    App.prefs.edit().putBoolean("openjonglaActive", true).apply();
    // A saved chat message first gives SMS_FRIEND a chat, so the SMS must join it, making two
    // messages.
    MessageRec earlier = new MessageRec();
    earlier.jid = SMS_FRIEND;
    earlier.uniqueKey = "earlier";
    earlier.setMessage("hello");
    earlier.type = 0;
    MessageTable.saveMessage(earlier);

    Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", new Object[] {Servers.deliverPdu("+4915100000020", "see you at 8")})
        .putExtra("format", "3gpp");
    app.sendBroadcast(sms);
    ShadowLooper.idleMainLooper();

    List<MessageRec> chat = MessageTable.getChatMessages(SMS_FRIEND, 0);
    // the app's preferences live as long as the JVM: the tests after this one chat over XMPP
    App.prefs.edit().remove("openjonglaActive").apply();
    assertEquals(2, chat.size());
    // Either order of the two messages is accepted.
    assertTrue(chat.get(0).message + " / " + chat.get(1).message,
        "see you at 8".equals(chat.get(0).message) || "see you at 8".equals(chat.get(1).message));
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // 200 rounds of 25 ms sleep give the 5 s; the condition is checked before the first sleep, so
    // one already true returns at once.
    for (int i = 0; i < 200; i++) {
      if (condition.call()) {
        return;
      }
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
    fail("condition not met in 5 s");
  }

  @Test
  public void aJobThatFailsLetsGoOfItsWaitersAndItsWorkerSlot() throws Exception {
    // a pack whose stream breaks (as a closed resource does) fails more often than there are slots
    Thread jobs = new Thread(() -> {
      // Twelve breaking streams, then one whole one: a failure that kept its slot or waiters would
      // leave a later submitAndWait blocked.
      for (int i = 0; i < 12; i++) {
        InputStream broken = new InputStream() {
          @Override
          public int read() {
            throw new IllegalStateException("closed");
          }
        };
        JobExecutor.submitAndWait(new InputStreamAssetRequest("broken" + i, broken));
      }
      JobExecutor.submitAndWait(new InputStreamAssetRequest("whole", new ByteArrayInputStream(new byte[] {1})));
    });
    jobs.start();
    // join gives up after 30 s, so isAlive tells a finished run from a blocked one.
    jobs.join(30000);
    assertFalse("a failed job kept its waiters", jobs.isAlive());
  }
}
