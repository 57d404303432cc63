package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.chat.model.UserRec;
import app.settings.AccountSettingsFragment;
import app.settings.SettingsFragment;
import app.upload.FeatureConfig;
import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import storage.JobExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import server.HttpStandIn;

/**
 * The jobs of issue 14 around media: uploads and downloads through the asset cache, stickers, the
 * remote config and the daily housekeeping.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends JobTest {

  private static final String CONFIG = "/remotectrl/boot/config.json";

  @Test
  public void theRemoteConfigSwitchesAFeatureOffAndTellsOfANewerVersionInTheStore() throws Exception {
    byte[] served = HttpStandIn.get(HttpStandIn.S3_HOST, CONFIG);
    try {
      serveConfig("{\"visiblefeatures\":{\"android\":{\"community\":{\"active\":\"false\"}}},\"storeversion\":{\"android\":1010}}");
      User.loggedIn("46702000150", "Ann");
      UserRec.getInstance().birthday = "1990-02-03";
      ChatActivity chat = Device.open(ChatActivity.class, null);
      waitFor(() -> !App.prefs.getBoolean("communityActive", true) && App.prefs.getInt("store_version", 0) == 1010);

      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      assertEquals(View.GONE, chat.getCurrentFragment().getView().findViewById(R.id.toggle_community).getVisibility());
      chat.onBackNavigate();
      waitFor(() -> chat.getCurrentFragment() instanceof SettingsFragment);
      Device.settle();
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

      newProcess();
      serveConfig("{\"serverstatus\":{\"android\":{\"running\":\"false\"}}}");
      ChatActivity chat = Device.open(ChatActivity.class, null);
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update && ShadowAlertDialog.getLatestAlertDialog() != null);
      assertEquals(chat.getString(R.string.server_down_header),
          shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    } finally {
      HttpStandIn.put(HttpStandIn.S3_HOST, CONFIG, served);
      newProcess();
    }
  }

  @Test
  public void theDailyTaskDropsCachedFilesUnusedFor21DaysButKeepsTheOthers() throws Exception {
    User.loggedIn("46702000152", "Ann");
    long now = System.currentTimeMillis();
    App.prefs.edit().putLong("app_startup_time_previous", now - 2 * DateUtils.DAY_IN_MILLIS).commit();
    File folder = new File(JobExecutor.getInstance().getExternalPath() + "http/zz");
    folder.mkdirs();
    File old = cached(folder, "old", now - 22 * DateUtils.DAY_IN_MILLIS);
    File fresh = cached(folder, "fresh", now);
    File kept = cached(folder, "kept", now - 22 * DateUtils.DAY_IN_MILLIS);
    cached(folder, "kept_keep", now - 22 * DateUtils.DAY_IN_MILLIS);

    Device.open(ChatActivity.class, null);
    waitFor(() -> !old.exists());
    assertTrue(fresh.exists());
    assertTrue(kept.exists());
  }

  private static File cached(File folder, String name, long modified) throws Exception {
    File file = new File(folder, name);
    Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
    file.setLastModified(modified);
    return file;
  }

  private static void serveConfig(String json) {
    HttpStandIn.put(HttpStandIn.S3_HOST, CONFIG, json.getBytes(StandardCharsets.UTF_8));
  }

  /** What a new process of the app starts with: no update found required yet. */
  private static void newProcess() throws Exception {
    Field required = FeatureConfig.class.getDeclaredField("updateRequired");
    required.setAccessible(true);
    required.set(FeatureConfig.getInstance(), false);
  }
}
