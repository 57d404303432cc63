package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.model.ResourceInfo;
import app.database.DatabaseHelper;
import app.database.SoundCandyDao;
import app.player.AudioPlayer;
import app.player.SoundCandyFragment;
import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.SoundCandyRecordController;
import jalnetec.CurryEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import server.ChatServer;

/** The jobs of issue 15: voice clips with sound effects, the packs and the shop. */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest extends JobTest {

  @Test
  public void theBundledPacksInstallOnFirstStartAndTheShopsNewerOnesOnConnect() throws Exception {
    freshInstall();
    int fetched = ChatServer.packFetches("squirrel", "1.1");
    User.loggedIn("46702000170", "Ann");
    Device.open(ChatActivity.class, null);
    waitFor(SoundJobsTest::synced);
    for (String pack : new String[] {"squirrel", "yeti", "police", "vanilla"}) {
      assertNotNull(pack, SoundCandyDao.findCandy(pack, "1.0"));
      assertTrue(pack, loaded(SoundCandyRecordController.getInstance()).contains(pack + "__rec"));
      assertTrue(pack, loaded(AudioPlayer.getInstance()).contains(pack + "__play"));
    }
    assertTrue(loaded(AudioPlayer.getInstance()).contains("robot__play"));
    // the shop's squirrel pitches the voice up where the bundled one echoes it
    assertTrue(candies(AudioPlayer.getInstance(), "squirrel__play").contains("PhaseVocoder"));

    // a new process finds the versions it has: nothing is fetched again
    newProcess();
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
    for (int i = 0; i < filters.getChildCount(); i++) {
      ImageView icon = filters.getChildAt(i).findViewById(R.id.sound_candy_filter_image);
      ResourceInfo pack = (ResourceInfo) icon.getTag();
      String label = ((TextView) filters.getChildAt(i).findViewById(R.id.sound_candy_filter_text)).getText().toString();
      assertEquals(pack.readFileFromZip("DISPLAY"), label);
      waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
      labels.add(label);
    }
    assertEquals("Normal", labels.get(0));
    assertTrue(labels.toString(), labels.containsAll(List.of("Yeti", "Police", "Robot")));
  }

  @Test
  public void holdingTheButtonRecordsTheMicrophoneIntoTheClipAndShortOrDraggedOutPressesDoNot() throws Exception {
    Peer bea = Peer.signUp("46702000175", "Bea").online();
    SoundCandyFragment recorder = recorderFor("46702000174", bea);
    View button = recorder.getView().findViewById(R.id.soundcandy_record);
    ShadowLog.clear();
    ShadowAudioRecord.setSource(new Voice());

    hold(button, 1000, false);
    waitFor(() -> recorder.processed);
    float[] clip = pcm(SoundCandyRecordController.getInstance().pcmFile);
    assertTrue("" + clip.length, clip.length > 15000 && clip.length < 60000);
    // the release ends it with a silent block
    for (int i = 0; i < clip.length - 2048; i += 997) {
      assertEquals(Voice.sample(i) / 32768f, clip[i], 1e-4);
    }
    // the recording's processing is reported with its curry
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("filter=vanilla__rec")));

    recorder.getView().findViewById(R.id.soundcandy_cancel).performClick();
    Device.run(100);
    hold(button, 100, false);
    assertEquals(App.context.getString(R.string.sound_candy_help_toast), ShadowToast.getTextOfLatestToast());
    hold(button, 600, true);
    assertEquals(App.context.getString(R.string.sound_candy_cancelled), ShadowToast.getTextOfLatestToast());
  }

  /** Presses the record button for the time given (really, as the app times it), maybe dragging out. */
  static void hold(View button, long millis, boolean dragOut) throws Exception {
    long start = System.currentTimeMillis();
    button.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, 1, 0));
    while (System.currentTimeMillis() - start < millis) {
      Thread.sleep(25);
      Device.run(25);
    }
    float out = dragOut ? -50 : 1;
    long now = System.currentTimeMillis();
    button.dispatchTouchEvent(MotionEvent.obtain(start, now, MotionEvent.ACTION_MOVE, out, out, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(start, now, MotionEvent.ACTION_UP, out, out, 0));
    Device.run(100);
  }

  /** The clip the recorder writes: float samples, big-endian. */
  static float[] pcm(File file) throws Exception {
    FloatBuffer samples = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).asFloatBuffer();
    float[] clip = new float[samples.remaining()];
    samples.get(clip);
    return clip;
  }

  /** A voice into the device's microphone: a 440 Hz tone, as fast as a microphone gives it. */
  static final class Voice implements ShadowAudioRecord.AudioRecordSource {
    private int given;

    static short sample(int i) {
      return (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 22050));
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
      try {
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
    waitFor(SoundJobsTest::synced);
    chat.findViewById(R.id.startPushToTalk).performClick();
    Device.run(100);
    SoundCandyFragment recorder = (SoundCandyFragment) chat.getFragmentManager().findFragmentByTag("soundcandy");
    waitFor(() -> recorder.getView() != null);
    return recorder;
  }

  /**
   * A new install: no pack in the database (this JVM's earlier tests left their rows, not the
   * files they name) and a new process.
   */
  static void freshInstall() throws Exception {
    DatabaseHelper.getWrapper().delete("soundcandy_table", null, null);
    newProcess();
  }

  /** A new process: the pack sync has not run yet in it. */
  static void newProcess() throws Exception {
    for (String flag : new String[] {"initialized", "syncing"}) {
      java.lang.reflect.Field field = SoundCandyManager.class.getDeclaredField(flag);
      field.setAccessible(true);
      field.set(null, false);
    }
    CommunityJobsTest.<List<?>>field(SoundCandyManager.class, SoundCandyManager.getInstance(), "loadedSoundCandies").clear();
  }

  static boolean synced() throws Exception {
    return CommunityJobsTest.<Boolean>field(SoundCandyManager.class, null, "initialized");
  }

  static List<String> loaded(Object engine) throws Exception {
    return CommunityJobsTest.field(app.audio.SoundEngine.class, engine, "loadedFilters");
  }

  /** The candy classes of a loaded curry. */
  static List<String> candies(app.audio.SoundEngine engine, String curry) throws Exception {
    List<String> klasses = new ArrayList<>();
    jalnetec.CurryRegistry<?> registry = CommunityJobsTest.field(app.audio.SoundEngine.class, engine, "inst");
    for (Object entry : registry.get(curry).getStages()) {
      klasses.add(((CurryEntry<?>) entry).candy.getClass().getSimpleName());
    }
    return klasses;
  }
}
