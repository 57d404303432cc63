/*
 * Drives the app's media jobs under Robolectric against HttpStandIn and ChatServer. Through
 * HttpStandIn, tests serve a remote config, count downloads and read uploads. Peers send image and
 * sticker content, and a gallery pick or a synthetic cache folder stands as input. Tests that
 * change served bytes, prefs, network state or static flags restore them in finally blocks.
 * reconnectNewProcess and newProcess reset static state so a later connection or launch behaves as
 * a fresh one.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.chat.model.UserRec;
import app.database.DatabaseHelper;
import app.database.MessageTable;
import app.database.StickerDao;
import app.database.VcardTable;
import app.profile.Jid;
import app.settings.AccountSettingsFragment;
import app.sound.StickerSoundPlayer;
import app.sticker.StickerDialog;
import app.settings.SettingsFragment;
import app.upload.BucketNames;
import app.upload.FeatureConfig;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.model.util.sticker.StickerManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.StickerUtils;
import de.greenrobot.event.EventBus;
import events.UploadProgressEvent;
import extensions.ImageExtension;
import storage.JobExecutor;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import server.ChatServer;
import server.HttpStandIn;

/**
 * The jobs around media: uploads and downloads through the asset cache, stickers, the
 * remote config and the daily housekeeping.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends JobTest {

  /**
   * Path of the remote config on the S3 host.
   */
  private static final String CONFIG = "/remotectrl/boot/config.json";

  @Test
  public void theRemoteConfigSwitchesAFeatureOffAndTellsOfANewerVersionInTheStore() throws Exception {
    // The served bytes are saved so the finally block can put them back for later tests.
    byte[] served = HttpStandIn.get(HttpStandIn.S3_HOST, CONFIG);
    try {
      // The config turns the community feature off and gives a store version of 1010. The app
      // stores both in its prefs.
      serveConfig("{\"visiblefeatures\":{\"android\":{\"community\":{\"active\":\"false\"}}},\"storeversion\":{\"android\":1010}}");
      User.loggedIn("46702000150", "Ann");
      UserRec.getInstance().birthday = "1990-02-03";
      ChatActivity chat = Device.open(ChatActivity.class, null);
      waitFor(() -> !App.prefs.getBoolean("communityActive", true) && App.prefs.getInt("store_version", 0) == 1010);

      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      // With the feature off, the community toggle is gone from the account settings.
      assertEquals(View.GONE, chat.getCurrentFragment().getView().findViewById(R.id.toggle_community).getVisibility());
      chat.onBackNavigate();
      waitFor(() -> chat.getCurrentFragment() instanceof SettingsFragment);
      Device.settle();
      // The newer-version row shows, and its number contains "1.0.1". Tapping it starts an
      // activity whose data points at the app store.
      View update = chat.getCurrentFragment().getView().findViewById(R.id.app_latest_version_number_row);
      assertTrue(update.isShown());
      assertTrue(((TextView) chat.getCurrentFragment().getView().findViewById(R.id.latest_version_number))
          .getText().toString().contains("1.0.1"));
      update.performClick();
      assertTrue(shadowOf(chat).getNextStartedActivity().getDataString().contains("play.google.com"));
    } finally {
      HttpStandIn.put(HttpStandIn.S3_HOST, CONFIG, served);
      App.prefs.edit().putBoolean("communityActive", true).remove("store_version").commit();
    }
  }

  @Test
  public void theRemoteConfigForcesAnUpdateOrTellsTheServiceIsDown() throws Exception {
    byte[] served = HttpStandIn.get(HttpStandIn.S3_HOST, CONFIG);
    try {
      // A minimum version of 2000 brings the forced-update dialog. Its positive button opens the
      // store and finishes the activity.
      serveConfig("{\"minversion\":{\"android\":{\"minversion\":\"2000\"}}}");
      User.loggedIn("46702000151", "Ann");
      ChatActivity old = Device.open(ChatActivity.class, null);
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
      AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(old.getString(R.string.force_update_header), shadowOf(update).getTitle().toString());
      update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Device.run(0);
      Intent store = shadowOf(old).getNextStartedActivity();
      assertTrue(store.getDataString().contains("play.google.com"));
      assertTrue(old.isFinishing());

      // Clears updateRequired, so the next launch is not blocked by the previous one's result.
      newProcess();
      serveConfig("{\"serverstatus\":{\"android\":{\"running\":\"false\"}}}");
      ChatActivity chat = Device.open(ChatActivity.class, null);
      // Waits for a dialog other than the update dialog: the server-down one.
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update && ShadowAlertDialog.getLatestAlertDialog() != null);
      assertEquals(chat.getString(R.string.server_down_header),
          shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    } finally {
      HttpStandIn.put(HttpStandIn.S3_HOST, CONFIG, served);
      newProcess();
    }
  }

  @Test
  public void aPhotoDownloadsOnceIsTakenFromTheCacheAgainShowsItsThumbnailAndAMissingOneFails() throws Exception {
    Peer bea = Peer.signUp("46702000154", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000153", bea);
    // The image permalink is the file bucket's URL on the S3 host, and key is the object's path
    // within it. The route counts each download.
    String prefix = "https://" + HttpStandIn.S3_HOST + "/" + BucketNames.getFileBucket() + "/";
    String key = "Android/46702000154/1765900000000";
    byte[] photo = Files.readAllBytes(MessageJobsTest.picture("bea2.jpg", 320, 240).toPath());
    AtomicInteger downloads = new AtomicInteger();
    HttpStandIn.route(HttpStandIn.S3_HOST, "/" + BucketNames.getFileBucket() + "/" + key, exchange -> {
      downloads.incrementAndGet();
      HttpStandIn.respond(exchange, 200, photo);
    });
    // The inline thumbnail follows the key in the image element as the marker THUMBNAIL plus
    // Base64 JPEG bytes.
    String thumbnail = "THUMBNAIL" + Base64.getEncoder().encodeToString(
        Files.readAllBytes(MessageJobsTest.picture("thumb2.jpg", 32, 24).toPath()));
    ListView list = chat.findViewById(R.id.messages_list);

    // Two messages carry the same permalink. Each row first shows the thumbnail as a bitmap, and a
    // tap opens the photo file. downloads stays at 1 both times, so the second photo comes from
    // the cache.
    for (String id : new String[] {bea.sendContent("46702000153@im.chat.example",
        "<image xmlns='image' permalink='" + prefix + key + "'>" + key + thumbnail + "</image>"),
        bea.sendContent("46702000153@im.chat.example", "<image xmlns='image' permalink='" + prefix + key + "'>" + key + thumbnail + "</image>")}) {
      waitFor(() -> UiSlipsTest.rowOf(list, id) != null);
      waitFor(() -> ((ImageView) UiSlipsTest.rowOf(list, id).findViewById(R.id.message_content_image_thumbnail)).getDrawable() instanceof BitmapDrawable);
      // Clears earlier started activities so the peek sees only what this tap started.
      shadowOf(chat).clearNextStartedActivities();
      UiSlipsTest.rowOf(list, id).performClick();
      waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
      assertArrayEquals(photo, Files.readAllBytes(new File(shadowOf(chat).getNextStartedActivity().getData().getPath()).toPath()));
      assertEquals(1, downloads.get());
    }

    // The key with "0" appended has no route, so the tap shows the internet-problem toast, leaves
    // mediaUrl empty and starts nothing.
    String missing = bea.sendContent("46702000153@im.chat.example",
        "<image xmlns='image' permalink='" + prefix + key + "0'>" + key + "0" + thumbnail + "</image>");
    waitFor(() -> UiSlipsTest.rowOf(list, missing) != null);
    shadowOf(chat).clearNextStartedActivities();
    UiSlipsTest.rowOf(list, missing).performClick();
    waitFor(() -> chat.getString(R.string.internet_problem_message).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("", MessageTable.getMessageByAsmackId(missing).mediaUrl);
    assertEquals(null, shadowOf(chat).peekNextStartedActivity());
  }

  @Test
  public void aContactsAvatarAndCoverShowFromTheStandInAndOneWithoutACoverKeepsTheStockOne() throws Exception {
    Peer mia = Peer.signUp("46702000155", "Mia").online();
    Peer ned = Peer.signUp("46702000156", "Ned").online();
    byte[] photo = Files.readAllBytes(MessageJobsTest.picture("mia.jpg", 300, 300).toPath());
    // The bucket name comes from mia's JID. Each picture is put under bucket/number/kind.jpg, and
    // the card points both its thumb and big fields at it.
    String bucket = BucketNames.getBucketNameForJid(new Jid(mia.jid));
    VCard card = new VCard();
    card.load(mia.connection);
    card.setField("bucketname", bucket); // as the app writes its user's card
    for (String kind : new String[] {"avatar", "cover"}) {
      HttpStandIn.put(HttpStandIn.S3_HOST, "/" + bucket + "/46702000155/" + kind + ".jpg", photo);
      card.setField(kind + "thumb", "46702000155/" + kind + ".jpg");
      card.setField(kind + "big", "46702000155/" + kind + ".jpg");
    }
    // The card is saved before the friend list loads, so the app reads it when it fetches mia's
    // vcard.
    card.save(mia.connection);
    ChatActivity chat = FriendJobsTest.annWithFriends("46702000157", mia, ned);
    waitFor(() -> VcardTable.getAvatarInfo(mia.jid) != null);

    FriendJobsTest.openFriendProfile(chat, mia.jid);
    View profile = chat.getCurrentFragment().getView();
    waitFor(() -> ((ImageView) profile.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable
        && ((ImageView) profile.findViewById(R.id.cover_image)).getDrawable() instanceof BitmapDrawable);
    chat.onBackNavigate();
    Device.settle();
    FriendJobsTest.openFriendProfile(chat, ned.jid);
    Device.settle();
    // ned's card has no picture fields, and his cover_image holds no drawable.
    assertEquals(null, ((ImageView) chat.getCurrentFragment().getView().findViewById(R.id.cover_image)).getDrawable());
  }

  @Test
  public void aStickerSyncOnConnectBringsItsPackIntoTheOpenPickerAndAnUnchangedPackIsNotFetchedAgain() throws Exception {
    // The shapes pack's library file. The route serves the same bytes and counts every fetch.
    String lib = "/stickereurope/shapes/v2/shapes.json";
    byte[] served = HttpStandIn.get(HttpStandIn.S3_HOST, lib);
    AtomicInteger fetched = new AtomicInteger();
    HttpStandIn.route(HttpStandIn.S3_HOST, lib, exchange -> {
      fetched.incrementAndGet();
      HttpStandIn.respond(exchange, 200, served);
    });
    Peer bea = Peer.signUp("46702000159", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000158", bea);
    Device.settle();
    DatabaseHelper.getWrapper().execSql("DELETE FROM stickers_libv2_table"); // a phone with no pack yet
    chat.findViewById(R.id.activate_stickers).performClick();
    Device.run(0);
    DialogFragment picker = (DialogFragment) chat.getFragmentManager().findFragmentByTag("stickerpicker");
    ExpandableListView packs = picker.getDialog().findViewById(R.id.list);
    Device.settle();
    // The picker shows no pack while the table is empty.
    assertEquals(0, packs.getExpandableListAdapter().getGroupCount());
    int before = fetched.get();

    // After a reconnect that must sync, the pack appears in the open picker and the library is
    // fetched once.
    reconnectNewProcess("46702000158@im.chat.example");
    waitFor(() -> packs.getExpandableListAdapter().getGroupCount() == 1);
    assertEquals(before + 1, fetched.get());

    // A second reconnect completes the sync without fetching again, because the pack is unchanged.
    reconnectNewProcess("46702000158@im.chat.example");
    waitFor(() -> stickersSynced());
    assertEquals(before + 1, fetched.get());
  }

  @Test
  public void aTappedStickerPlaysFullScreenWithItsSoundAndATapSwitchesToItsSecondAnimation() throws Exception {
    Peer bea = Peer.signUp("46702000161", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000160", bea);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // what the speaker plays
    // Waits until the sticker record shapes_0 has a nonzero maxValue, before the sticker is sent.
    waitFor(() -> StickerDao.getSticker("shapes_0").maxValue != 0);
    String id = bea.sendContent("46702000160@im.chat.example", "<sticker xmlns='sticker'>shapes_0</sticker>");
    ListView list = chat.findViewById(R.id.messages_list);
    // The sticker's file must be cached before the tap, so the dialog can play it.
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null
        && StickerUtils.stickerFile(StickerDao.getSticker("shapes_0")).isCached());

    UiSlipsTest.rowOf(list, id).performClick();
    waitFor(() -> chat.getFragmentManager().findFragmentByTag("sticker_dialog") != null);
    StickerDialog dialog = (StickerDialog) chat.getFragmentManager().findFragmentByTag("sticker_dialog");
    ImageView dancing = dialog.getDialog().findViewById(R.id.DancingSticker);
    // The dialog's animation field is read by reflection as its sound player.
    StickerSoundPlayer sound = CommunityJobsTest.field(StickerDialog.class, dialog, "animation");
    // The first animation has 4 frames and plays with sound. A tap switches to the second, which
    // has 2 frames.
    waitFor(() -> frames(dancing) == 4 && sound.isPlaying());
    dancing.performClick();
    waitFor(() -> frames(dancing) == 2 && sound.isPlaying());
  }

  @Test
  public void aPhotoBeingSentShowsItsProgressInTheRowUntilItLandsUnderItsKey() throws Exception {
    Peer bea = Peer.signUp("46702000163", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000162", bea);
    HoldUpload hold = new HoldUpload();
    // hold is registered on EventBus before the pick, so the upload stalls at its first progress
    // report.
    EventBus.getDefault().register(hold);
    try {
      chat.findViewById(R.id.attachments_icon).performClick();
      Device.run(0);
      chat.getFragmentManager().findFragmentByTag("media_option").getView().findViewById(R.id.gallery_idean).performClick();
      // The gallery pick is answered with a 640 by 480 picture through receiveResult.
      Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
      shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
          new Intent().setData(Uri.fromFile(MessageJobsTest.picture("sending.jpg", 640, 480))));
      ListView list = chat.findViewById(R.id.messages_list);
      waitFor(() -> hold.reported > 0);
      // The first stored message of the chat with bea is the photo. Its uniqueKey finds its row,
      // whose progress view must show while the upload is held.
      String key = MessageTable.getChatMessages(bea.jid, 0).get(0).uniqueKey;
      waitFor(() -> UiSlipsTest.rowOf(list, key) != null
          && UiSlipsTest.rowOf(list, key).findViewById(R.id.transferProgress).isShown());
      // Releases the upload. bea then receives the image, and the bytes at its permalink decode to
      // the full 640 width.
      hold.seen.countDown();

      ImageExtension sent = (ImageExtension) ChatJobsTest.receive(bea).getExtension("image", "image");
      byte[] uploaded = HttpStandIn.get(HttpStandIn.S3_HOST, sent.getPermalink().substring(("https://" + HttpStandIn.S3_HOST).length()));
      assertEquals(640, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
      waitFor(() -> !UiSlipsTest.rowOf(list, key).findViewById(R.id.transferProgress).isShown());
    } finally {
      // Counts down again so a failed run never leaves the uploader waiting. Counting down past
      // zero has no effect.
      hold.seen.countDown();
      EventBus.getDefault().unregister(hold);
    }
  }

  /** Holds an upload at its first progress report until the test has seen the row. */
  public static final class HoldUpload {
    final CountDownLatch seen = new CountDownLatch(1);
    /**
     * volatile because the upload's thread writes it and the test thread reads it.
     */
    volatile int reported;

    public void onEvent(UploadProgressEvent progress) throws InterruptedException {
      // Only the first positive report is held. The wait is capped at 20 seconds.
      if (progress.progress > 0 && reported == 0) {
        reported = progress.progress;
        seen.await(20, TimeUnit.SECONDS);
      }
    }
  }

  @Test
  public void theDailyTaskDropsCachedFilesUnusedFor21DaysButKeepsTheOthers() throws Exception {
    User.loggedIn("46702000152", "Ann");
    long now = System.currentTimeMillis();
    // Sets the previous start two days back, so opening the app runs the daily task that removes
    // old below.
    App.prefs.edit().putLong("app_startup_time_previous", now - 2 * DateUtils.DAY_IN_MILLIS).commit();
    File folder = new File(JobExecutor.getInstance().getExternalPath() + "http/zz");
    folder.mkdirs();
    // old and kept are both 22 days old, past the 21-day limit. Only old goes, and the one
    // difference in the setup is the file kept_keep written beside kept.
    File old = cached(folder, "old", now - 22 * DateUtils.DAY_IN_MILLIS);
    File fresh = cached(folder, "fresh", now);
    File kept = cached(folder, "kept", now - 22 * DateUtils.DAY_IN_MILLIS);
    cached(folder, "kept_keep", now - 22 * DateUtils.DAY_IN_MILLIS);

    Device.open(ChatActivity.class, null);
    waitFor(() -> !old.exists());
    assertTrue(fresh.exists());
    assertTrue(kept.exists());
  }

  /** The connection drops and comes back, in a process that has not synced its stickers yet. */
  private static void reconnectNewProcess(String user) throws Exception {
    AccountJobsTest.network(false);
    ChatServer.drop(user);
    waitFor(() -> XmppManager.getInstance().getConnection() == null); // the app heard of the loss
    Field synced = StickerManager.class.getDeclaredField("syncCompleted");
    synced.setAccessible(true);
    synced.set(null, false);
    AccountJobsTest.network(true);
    waitFor(() -> XmppManager.getInstance().isConnected());
  }

  private static boolean stickersSynced() throws Exception {
    return CommunityJobsTest.<Boolean>field(StickerManager.class, null, "syncCompleted");
  }

  /**
   * Gives 0 when the drawable is not an AnimationDrawable.
   */
  private static int frames(ImageView view) {
    return view.getDrawable() instanceof AnimationDrawable ? ((AnimationDrawable) view.getDrawable()).getNumberOfFrames() : 0;
  }

  private static File cached(File folder, String name, long modified) throws Exception {
    File file = new File(folder, name);
    Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
    // Sets the time after the write, because writing the file updates it to now.
    file.setLastModified(modified);
    return file;
  }

  private static void serveConfig(String json) {
    HttpStandIn.put(HttpStandIn.S3_HOST, CONFIG, json.getBytes(StandardCharsets.UTF_8));
  }

  /** What a new process of the app starts with: no update found required yet. */
  private static void newProcess() throws Exception {
    // Resets the FeatureConfig singleton's updateRequired flag by reflection.
    Field required = FeatureConfig.class.getDeclaredField("updateRequired");
    required.setAccessible(true);
    required.set(FeatureConfig.getInstance(), false);
  }
}
