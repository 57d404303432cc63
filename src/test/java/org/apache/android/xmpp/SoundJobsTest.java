/*
 * Robolectric tests that drive the app's voice-clip features from outside: pack install and sync,
 * the recorder's row of packs, recording from a shadowed microphone, playback of the processed
 * clip to a shadowed speaker, sending the clip as an MP3 audio message, and the chat chimes. Most
 * tests go through recorderFor, which calls freshInstall and so newProcess, leaving no pack rows,
 * idle engines and cleared sync flags before the recorder opens. review then picks a pack, holds
 * the record button over a Voice source and returns the raw clip. Tests compare that clip, sample
 * by sample, with what a Speaker listener captured, using the effect's formula.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.SoundEngine;
import app.chat.model.ResourceInfo;
import app.database.DatabaseHelper;
import app.database.MessageTable;
import app.database.SoundCandyDao;
import app.player.AudioPlayer;
import app.upload.BucketNames;
import app.player.SoundCandyFragment;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.SoundCandyRecordController;
import de.greenrobot.event.EventBus;
import extensions.MessageMetadata;
import jalnetec.CurryEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.jivesoftware.smack.packet.Message;
import server.ChatServer;
import server.HttpStandIn;

/** The jobs of voice clips with sound effects, the packs and the shop. */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest extends JobTest {

  @Test
  public void theBundledPacksInstallOnFirstStartAndTheShopsNewerOnesOnConnect() throws Exception {
    // Clears the pack rows and sync state first, so the sync below must install the bundled packs
    // instead of finding them from an earlier test.
    freshInstall();
    // The count taken before the sync is the baseline; the last assertion expects exactly one
    // fetch of squirrel 1.1 beyond it, made by this first sync.
    int fetched = ChatServer.packFetches("squirrel", "1.1");
    User.loggedIn("46702000170", "Ann");
    Device.open(ChatActivity.class, null);
    waitFor(SoundJobsTest::synced);
    // Each of these packs must have a database row at version 1.0 and both of its curries loaded:
    // the "__rec" one in the recorder's engine and the "__play" one in the player's.
    for (String pack : new String[] {"squirrel", "yeti", "police", "vanilla"}) {
      assertNotNull(pack, SoundCandyDao.findCandy(pack, "1.0"));
      assertTrue(pack, loaded(SoundCandyRecordController.getInstance()).contains(pack + "__rec"));
      assertTrue(pack, loaded(AudioPlayer.getInstance()).contains(pack + "__play"));
    }
    // robot is only checked in the player's engine, not in the recorder or the database.
    assertTrue(loaded(AudioPlayer.getInstance()).contains("robot__play"));
    // the shop's squirrel pitches the voice up where the bundled one echoes it
    assertTrue(candies(AudioPlayer.getInstance(), "squirrel__play").contains("PhaseVocoder"));

    // a new process finds the versions it has: nothing is fetched again
    newProcess();
    // newProcess cleared the flags and the loaded list but kept the database rows, so this sync
    // sees the stored versions; a count still at baseline plus one shows nothing was downloaded
    // again.
    SoundCandyManager.getInstance().sync(App.context);
    waitFor(SoundJobsTest::synced);
    assertEquals(fetched + 1, ChatServer.packFetches("squirrel", "1.1"));
  }

  @Test
  public void theRecorderShowsTheInstalledPacksVanillaFirstWithTheirLabelsAndIcons() throws Exception {
    Peer bea = Peer.signUp("46702000173", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000172", bea);
    LinearLayout filters = recorder.getView().findViewById(R.id.filters);
    List<String> labels = new ArrayList<>();
    // Each child of the row carries its pack as the icon's tag, and its label must equal the
    // DISPLAY entry read from that pack's zip.
    for (int i = 0; i < filters.getChildCount(); i++) {
      ImageView icon = filters.getChildAt(i).findViewById(R.id.sound_candy_filter_image);
      ResourceInfo pack = (ResourceInfo) icon.getTag();
      String label = ((TextView) filters.getChildAt(i).findViewById(R.id.sound_candy_filter_text)).getText().toString();
      assertEquals(pack.readFileFromZip("DISPLAY"), label);
      // The icon need not be set when the row is built, so this waits for a bitmap instead of
      // asserting at once.
      waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
      labels.add(label);
    }
    // "Normal" must come first; the other labels only have to be present, in any order.
    assertEquals("Normal", labels.get(0));
    assertTrue(labels.toString(), labels.containsAll(List.of("Yeti", "Police", "Robot")));
  }

  @Test
  public void holdingTheButtonRecordsTheMicrophoneIntoTheClipAndShortOrDraggedOutPressesDoNot() throws Exception {
    Peer bea = Peer.signUp("46702000175", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000174", bea);
    View button = recorder.getView().findViewById(R.id.soundcandy_record);
    // Clears the log so the filter=vanilla__rec check below can only match lines from this
    // recording.
    ShadowLog.clear();
    ShadowAudioRecord.setSource(new Voice());

    hold(button, 1000, false);
    waitFor(() -> recorder.processed);
    float[] clip = pcm(SoundCandyRecordController.getInstance().pcmFile);
    // A one-second hold at 22050 samples a second gives about 22050 samples; 15000 to 60000 leaves
    // room for the real-clock hold and the microphone's block sizes.
    assertTrue("" + clip.length, clip.length > 15000 && clip.length < 60000);
    // the release ends it with a silent block
    for (int i = 0; i < clip.length - 2048; i += 997) {
      // Every 997th sample must equal the Voice tone moved from 16-bit to float, so vanilla
      // recording passes the microphone through; the peak is 12000/32768, about 0.366.
      assertEquals(Voice.sample(i) / 32768f, clip[i], 1e-4);
    }
    // the recording's processing is reported with its curry
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("filter=vanilla__rec")));

    recorder.getView().findViewById(R.id.soundcandy_cancel).performClick();
    Device.run(100);
    // A 100 ms hold must show the help toast instead of recording.
    hold(button, 100, false);
    assertEquals(App.context.getString(R.string.sound_candy_help_toast), ShadowToast.getTextOfLatestToast());
    // A 600 ms hold released at (-50, -50), outside the button, must show the cancelled toast.
    hold(button, 600, true);
    assertEquals(App.context.getString(R.string.sound_candy_cancelled), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theSelectedEffectPlaysTheClipToTheSpeakerAndItsTapsPauseAndReplay() throws Exception {
    Peer bea = Peer.signUp("46702000177", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000176", bea);
    Speaker speaker = new Speaker();
    float[] clip = review(recorder, "Police");
    // police echoes: 0.8 of the voice and its echoes 120 ms (0.6) and 240 ms (0.3) later, at 0.8
    waitFor(() -> speaker.samples.size() >= clip.length);
    // Starting at 6000 keeps k - 5292 in range: at 22050 Hz, 120 ms is 2646 samples and 240 ms is
    // 5292; stopping 2048 short skips the silent block.
    for (int k = 6000; k < clip.length - 2048; k += 1009) {
      float echoed = 0.8f * (0.8f * clip[k] + 0.6f * clip[k - 2646] + 0.3f * clip[k - 5292]);
      // Speaker samples are 16-bit, so dividing by 32768 puts them on the clip's float scale.
      assertEquals(echoed, speaker.samples.get(k) / 32768f, 2e-3);
    }

    // played to its end: a tap replays the clip's MP3, the next pauses it, the next goes on
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ImageView selected = CommunityJobsTest.field(SoundCandyFragment.class, recorder, "selectedFilterView");
    // Waits for the fragment's stopPending flag, so the first tap meets the played-to-end state.
    waitFor(() -> CommunityJobsTest.<Boolean>field(SoundCandyFragment.class, recorder, "stopPending"));
    selected.performClick();
    // The MP3 must already be written when the replay starts from it.
    assertTrue(recorder.player.mp3File.length() > 0);
    ShadowMediaPlayer replay = shadowOf(CommunityJobsTest.<MediaPlayer>field(
        AudioPlayer.MediaHolder.class, recorder.player.holder, "mediaPlayer"));
    // The replay's source is the MP3's canonical path, so replay plays the encoded file rather
    // than reprocessing the raw clip.
    assertEquals(DataSource.toDataSource(recorder.player.mp3File.getCanonicalPath()), replay.getDataSource());
    // The provider above gives every source a 1000 ms length, which lets the shadowed player
    // start.
    assertEquals(ShadowMediaPlayer.State.STARTED, replay.getState());
    selected.performClick();
    assertEquals(ShadowMediaPlayer.State.PAUSED, replay.getState());
    selected.performClick();
    assertEquals(ShadowMediaPlayer.State.STARTED, replay.getState());
  }

  @Test
  public void anotherEffectPickedDuringTheReviewProcessesTheClipAgainAndPlaysIt() throws Exception {
    Peer bea = Peer.signUp("46702000179", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000178", bea);
    Speaker speaker = new Speaker();
    float[] clip = review(recorder, "Normal");
    // vanilla leaves the voice as it is
    waitFor(() -> speaker.samples.size() >= clip.length);
    // Vanilla must pass every checked sample through within 1e-4, from the very first one.
    for (int k = 0; k < clip.length; k += 1009) {
      assertEquals(clip[k], speaker.samples.get(k) / 32768f, 1e-4);
    }

    // Clears the capture so the next comparison sees only the playback with the new pack.
    speaker.samples.clear();
    // Picking another pack during review must process and play the same clip again, without a new
    // recording.
    pick(recorder, "Yeti");
    // yeti overdrives: 20 dB on the voice, softly clipped
    waitFor(() -> speaker.samples.size() >= clip.length);
    for (int k = 0; k < clip.length; k += 1009) {
      float x = Math.max(-1.5f, Math.min(1.5f, 10 * clip[k]));
      // 20 dB is a gain of 10; x is clamped to ±1.5 and shaped by x - 4x³/27, which maps 1.5 to
      // 1.5 - 0.5 = 1.0; e.g. clip 0.05 gives x 0.5 and 0.5 - 0.0185 ≈ 0.481.
      assertEquals(x - 4 * x * x * x / 27, speaker.samples.get(k) / 32768f, 2e-3);
    }
  }

  @Test
  public void aSentClipGoesToThePeerAsAnMp3AudioMessageAndACancelledOneDoesNot() throws Exception {
    Peer bea = Peer.signUp("46702000181", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000180", bea);
    review(recorder, "Police");
    // the device's media framework reads the MP3's length
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(recorder.player.mp3File.getAbsolutePath()),
        MediaMetadataRetriever.METADATA_KEY_DURATION, "1150");
    recorder.getView().findViewById(R.id.soundcandy_send).performClick();
    Message sent = ChatJobsTest.receive(bea);
    MessageMetadata audio = (MessageMetadata) sent.getExtension("audio", "audio");
    // The 1150 ms registered above must show up as duration="1.15" seconds, next to the play
    // curry's name.
    assertTrue(sent.toXML(), sent.toXML().contains(" duration=\"1.15\" filter=\"police__play\""));
    assertTrue(sent.toXML(), sent.toXML().contains(" version=\"1.0\""));
    byte[] uploaded = HttpStandIn.get(HttpStandIn.S3_HOST, audio.getPermalink().substring(("https://" + HttpStandIn.S3_HOST).length()));
    String kept = MessageTable.getMessageByAsmackId(sent.getPacketID()).mediaUrl;
    assertArrayEquals(Files.readAllBytes(new File(kept).toPath()), uploaded);
    // The first byte and the top three bits of the second must all be set, 0xFFE0, which is an
    // MPEG audio frame sync, so the upload is MP3 data.
    assertEquals(0xFFE0, ((uploaded[0] & 0xFF) << 8 | uploaded[1] & 0xE0));

    review(recorder, "Normal");
    recorder.getView().findViewById(R.id.soundcandy_cancel).performClick();
    Device.run(100);
    // After cancelling, the record button is visible again and nothing reaches the peer within two
    // seconds.
    assertEquals(View.VISIBLE, recorder.getView().findViewById(R.id.soundcandy_record).getVisibility());
    assertEquals(null, bea.nextWithin(2000));
  }

  @Test
  public void theSendAndReceiveChimesPlayWithSoundOnTheReceiveOneAtMostOnceASecond() throws Exception {
    Peer bea = Peer.signUp("46702000183", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000182", bea);
    // Records the data source of each player the shadow sets up, in order, each with a 300 ms
    // length.
    List<DataSource> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      heard.add(source);
      return new ShadowMediaPlayer.MediaInfo(300, 0);
    });
    DataSource send = chime(R.raw.send);
    DataSource receive = chime(R.raw.receive);
    App.prefs.edit().putBoolean("sound", true).commit();

    ((EditText) chat.findViewById(R.id.conversation_input)).setText("hi");
    chat.findViewById(R.id.send).performClick();
    // Sending plays only the send chime.
    assertEquals(List.of(send), heard);
    ChatJobsTest.receive(bea);

    String first = bea.send("46702000182@im.chat.example", "one");
    String second = bea.send("46702000182@im.chat.example", "two");
    waitFor(() -> MessageTable.getMessageByAsmackId(first) != null && MessageTable.getMessageByAsmackId(second) != null);
    // Two messages arrive within a second but add only one receive chime.
    assertEquals(List.of(send, receive), heard);
    // Waits past that second so the third message chimes again.
    Thread.sleep(1100);
    String third = bea.send("46702000182@im.chat.example", "three");
    waitFor(() -> MessageTable.getMessageByAsmackId(third) != null);
    assertEquals(List.of(send, receive, receive), heard);

    // silent with the sound setting off, and with the ringer off
    App.prefs.edit().putBoolean("sound", false).commit();
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("quiet");
    // With the sound setting off, sending stays silent.
    chat.findViewById(R.id.send).performClick();
    App.prefs.edit().putBoolean("sound", true).commit();
    ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("still quiet");
    // With the setting back on but the ringer silent, still no chime.
    chat.findViewById(R.id.send).performClick();
    // Three is the count from before the two sends, so neither added a chime.
    assertEquals(3, heard.size());
    ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
  }

  @Test
  public void aVoiceClipTappedWithTheRingerOffDoesNotPlayButAsksForSound() throws Exception {
    Peer bea = Peer.signUp("46702000185", "Bea").online();
    ChatActivity chat = ChatJobsTest.annChattingWith("46702000184", bea);
    MessageJobsTest.Heard heard = new MessageJobsTest.Heard();
    EventBus.getDefault().register(heard);
    // The permalink carries this full path, while the message body keeps only the part from
    // "Android" on.
    String path = "/" + BucketNames.getFileBucket() + "/Android/46702000185/1765800000002";
    // Stores 4000 bytes under that path, matching the bytes='4000' the message declares.
    HttpStandIn.put(HttpStandIn.S3_HOST, path, new byte[4000]);
    String id = bea.sendContent("46702000184@im.chat.example", "<audio xmlns='audio' duration='1.00' filter='vanilla'"
        + " bytes='4000' version='1.0' permalink='https://" + HttpStandIn.S3_HOST + path + "'>" + path.substring(path.indexOf("Android")) + "</audio>");
    ListView list = chat.findViewById(R.id.messages_list);
    waitFor(() -> UiSlipsTest.rowOf(list, id) != null);
    AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
    // Vibrate counts as ringer off: the tap must toast turn_sound_on instead of playing.
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    try {
      UiSlipsTest.rowOf(list, id).performClick();
      waitFor(() -> ShadowToast.showedToast(App.context.getString(R.string.turn_sound_on)));
      Device.settle();
      // The listener registered on the bus must have heard no playback position.
      assertTrue(heard.positions.toString(), heard.positions.isEmpty());
    } finally {
      // Unregisters and restores the normal ringer even when an assertion fails, so later tests
      // still hear sounds.
      EventBus.getDefault().unregister(heard);
      audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
  }

  /** What a chime's player plays: the raw resource. */
  static DataSource chime(int raw) {
    // Chimes are compared by this URI, built from the package name and the raw resource id.
    return DataSource.toDataSource("android.resource://" + App.context.getPackageName() + "/" + raw);
  }

  /** Picks the pack with this label in the recorder's row. */
  static void pick(SoundCandyFragment recorder, String label) throws Exception {
    LinearLayout filters = recorder.getView().findViewById(R.id.filters);
    for (int i = 0; i < filters.getChildCount(); i++) {
      TextView text = filters.getChildAt(i).findViewById(R.id.sound_candy_filter_text);
      // Labels must match exactly; the first match is clicked, and with no match the
      // AssertionError below fails the test.
      if (text.getText().toString().equals(label)) {
        filters.getChildAt(i).findViewById(R.id.sound_candy_filter_image).performClick();
        Device.run(100);
        return;
      }
    }
    throw new AssertionError("no pack " + label);
  }

  /** Records a second of voice with the pack picked and waits until it is processed; the clip. */
  static float[] review(SoundCandyFragment recorder, String pack) throws Exception {
    // Picking before recording makes the clip processed with that pack; a new Voice restarts the
    // tone at sample 0, so Voice.sample(i) lines up with clip[i].
    pick(recorder, pack);
    ShadowAudioRecord.setSource(new Voice());
    hold(recorder.getView().findViewById(R.id.soundcandy_record), 1000, false);
    waitFor(() -> recorder.processed);
    return pcm(SoundCandyRecordController.getInstance().pcmFile);
  }

  /** What the device's speaker plays: its 16-bit samples, in order. */
  static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Synchronized so the test's size checks and reads see samples while the listener appends
     * them.
     */
    final List<Short> samples = java.util.Collections.synchronizedList(new ArrayList<>());

    Speaker() {
      // Resets the shadow before adding this listener, so only this Speaker collects.
      ShadowAudioTrack.resetTest();
      ShadowAudioTrack.addAudioDataListener(this);
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
      // Written bytes are read as little-endian 16-bit samples; e.g. bytes 0x10 0x27 give 10000.
      ShortBuffer written = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      while (written.hasRemaining()) {
        samples.add(written.get());
      }
    }
  }

  /** Presses the record button for the time given (really, as the app times it), maybe dragging out. */
  static void hold(View button, long millis, boolean dragOut) throws Exception {
    // Uses the real clock because the app times the press itself; each round sleeps 25 ms and runs
    // the device 25 ms so the main looper keeps pace.
    long start = System.currentTimeMillis();
    button.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, 1, 0));
    while (System.currentTimeMillis() - start < millis) {
      Thread.sleep(25);
      Device.run(25);
    }
    // Dragging out releases at (-50, -50), outside the button; otherwise the finger stays at (1,
    // 1), where it went down.
    float out = dragOut ? -50 : 1;
    long now = System.currentTimeMillis();
    // A move before the up puts the finger where it is released.
    button.dispatchTouchEvent(MotionEvent.obtain(start, now, MotionEvent.ACTION_MOVE, out, out, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(start, now, MotionEvent.ACTION_UP, out, out, 0));
    Device.run(100);
  }

  /** The clip the recorder writes: float samples, big-endian. */
  static float[] pcm(File file) throws Exception {
    // ByteBuffer reads big-endian by default, matching the clip format; four bytes make one
    // sample, and leftover bytes are ignored.
    FloatBuffer samples = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).asFloatBuffer();
    float[] clip = new float[samples.remaining()];
    samples.get(clip);
    return clip;
  }

  /** A voice into the device's microphone: a 440 Hz tone, as fast as a microphone gives it. */
  static final class Voice implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Counts samples handed out over all reads, so the tone goes on across blocks.
     */
    private int given;

    static short sample(int i) {
      return (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 22050));
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
      try {
        // Sleeps as long as the samples would take at 22050 Hz, e.g. 2048 samples about 92 ms; if
        // interrupted it gives no samples.
        Thread.sleep(size * 1000L / 22050);
      } catch (InterruptedException e) {
        return 0;
      }
      for (int i = 0; i < size; i++) {
        buffer[offset + i] = sample(given++);
      }
      return size;
    }
  }

  /** Ann's conversation with a peer, the recorder opened from its push-to-talk button. */
  static SoundCandyFragment recorderFor(String number, Peer peer) throws Exception {
    freshInstall();
    ChatActivity chat = ChatJobsTest.annChattingWith(number, peer);
    // Waits for the pack sync so the recorder's row lists the installed packs.
    waitFor(SoundJobsTest::synced);
    chat.findViewById(R.id.startPushToTalk).performClick();
    Device.run(100);
    SoundCandyFragment recorder = (SoundCandyFragment) chat.getFragmentManager().findFragmentByTag("soundcandy");
    // The fragment is found by its "soundcandy" tag before its view exists, so this waits for the
    // view.
    waitFor(() -> recorder.getView() != null);
    return recorder;
  }

  /**
   * A new install: no pack in the database (this JVM's earlier tests left their rows, not the
   * files they name) and a new process.
   */
  static void freshInstall() throws Exception {
    // Deletes every pack row; the pack files stay on disk.
    DatabaseHelper.getWrapper().delete("soundcandy_table", null, null);
    newProcess();
  }

  /** A new process: the pack sync has not run yet in it, and its engines have nothing staged. */
  static void newProcess() throws Exception {
    // Stops and then unstages each engine's registry, so neither keeps a curry staged.
    for (SoundEngine engine : new SoundEngine[] {SoundCandyRecordController.getInstance(), AudioPlayer.getInstance()}) {
      jalnetec.CurryRegistry<?> registry = CommunityJobsTest.field(SoundEngine.class, engine, "inst");
      registry.stop();
      registry.unstage();
    }
    for (String flag : new String[] {"initialized", "syncing"}) {
      java.lang.reflect.Field field = SoundCandyManager.class.getDeclaredField(flag);
      field.setAccessible(true);
      // The flags are static, hence the null target; both go back to false so the next sync starts
      // over.
      field.set(null, false);
    }
    // Emptying the loaded list makes the manager load the packs again.
    CommunityJobsTest.<List<?>>field(SoundCandyManager.class, SoundCandyManager.getInstance(), "loadedSoundCandies").clear();
  }

  static boolean synced() throws Exception {
    // Read as a static field, with no instance.
    return CommunityJobsTest.<Boolean>field(SoundCandyManager.class, null, "initialized");
  }

  static List<String> loaded(Object engine) throws Exception {
    return CommunityJobsTest.field(SoundEngine.class, engine, "loadedFilters");
  }

  /** The candy classes of a loaded curry. */
  static List<String> candies(SoundEngine engine, String curry) throws Exception {
    List<String> klasses = new ArrayList<>();
    jalnetec.CurryRegistry<?> registry = CommunityJobsTest.field(SoundEngine.class, engine, "inst");
    // Lists the stages of the named curry in order, as the simple class names of their candies.
    for (Object entry : registry.get(curry).getStages()) {
      klasses.add(((CurryEntry<?>) entry).candy.getClass().getSimpleName());
    }
    return klasses;
  }
}
