package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.database.DatabaseHelper;
import app.passcode.PasscodeChangeFragment;
import app.passcode.PasscodeResetFragment;
import app.passcode.PasscodeSetFragment;
import app.chat.model.UserRec;
import app.theme.ChatBackground;
import app.settings.AccountSettingsFragment;
import app.settings.ChatBackgroundFragment;
import app.settings.ContactSettingsFragment;
import app.settings.DebugSettingsFragment;
import app.settings.PushLogFragment;
import app.settings.FaqFragment;
import app.settings.FeedbackFragment;
import app.settings.FeedbackWebFragment;
import app.settings.FontSizeFragment;
import app.settings.LocaleFragment;
import app.settings.NotificationSettingsFragment;
import app.settings.SupportFragment;
import app.settings.ThemeListFragment;
import app.settings.ThemesAndFontsFragment;
import app.settings.VibrationSettings;
import app.settings.UnregisterFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import app.diagnostics.AuditLog;
import com.solrivia.app.App;
import com.solrivia.app.PushNotifications;
import com.solrivia.service.contacts.ContactSyncService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.WelcomeActivity;
import com.solrivia.ui.activity.SplashActivity;
import com.solrivia.ui.fragment.LockFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import storage.JobExecutor;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import server.ChatServer;

/** The jobs of settings, passcode and lock, language, looks, support, unregister, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobTest {

  /**
   * Indexed by digit value: KEYS[d] is the view id of the lock key for digit d. type maps the
   * character '7' to KEYS['7' - '0'], which is KEYS[7], so the order of this array must stay zero
   * to nine.
   */
  private static final int[] KEYS = {R.id.key_zero, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four,
      R.id.key_five, R.id.key_six, R.id.key_seven, R.id.key_eight, R.id.key_nine};

  /**
   * Setting a passcode takes two entries that must match. Changing one first asks for the current
   * code. Turning it off goes through the reset screen, which accepts only the current code.
   */
  @Test
  public void aPasscodeIsSetChangedAndTurnedOffAndAWrongOrMismatchedCodeIsRefused() throws Exception {
    User.loggedIn("46702000190", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.toggle_passcode).performClick();
      // With no code stored, the toggle opens the set screen. The switch comes after the click, so
      // the test waits for it instead of asserting at once.
      waitFor(() -> chat.getCurrentFragment() instanceof PasscodeSetFragment);
      // The first entry is the new code and the second confirms it. 1234 and then 9999 do not
      // match.
      enter(chat, "1234");
      enter(chat, "9999");
      // the mismatch starts over at the new code
      assertEquals(App.context.getString(R.string.passcode_check_fail), ShadowToast.getTextOfLatestToast());
      enter(chat, "4321");
      enter(chat, "4321");
      waitFor(() -> chat.getCurrentFragment() instanceof AccountSettingsFragment);
      // The saved code is read back as the plain digit string under pref_passcode.
      assertEquals("4321", App.prefs.getString("pref_passcode", null));
      assertEquals(App.context.getString(R.string.passcode_enabled), ShadowToast.getTextOfLatestToast());
      assertTrue(((CheckBox) chat.getCurrentFragment().getView().findViewById(R.id.passcode_checkbox)).isChecked());

      chat.getCurrentFragment().getView().findViewById(R.id.change_passcode).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof PasscodeChangeFragment);
      // The change screen wants the current code first, so 1111 is refused with the same
      // check-fail toast.
      enter(chat, "1111");
      assertEquals(App.context.getString(R.string.passcode_check_fail), ShadowToast.getTextOfLatestToast());
      // 4321 passes the check, and then 5678 is entered twice as the new code.
      enter(chat, "4321");
      enter(chat, "5678");
      enter(chat, "5678");
      waitFor(() -> chat.getCurrentFragment() instanceof AccountSettingsFragment);
      assertEquals("5678", App.prefs.getString("pref_passcode", null));

      // Now that a code is stored, the same toggle opens the reset screen instead of the set
      // screen.
      chat.getCurrentFragment().getView().findViewById(R.id.toggle_passcode).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof PasscodeResetFragment);
      // The earlier code 4321 is refused, so the preference must still be there.
      enter(chat, "4321");
      assertTrue(App.prefs.contains("pref_passcode"));
      enter(chat, "5678");
      // Only the current code 5678 turns the lock off. The removal is waited for, not asserted at
      // once.
      waitFor(() -> !App.prefs.contains("pref_passcode"));
      assertEquals(App.context.getString(R.string.passcode_disabled), ShadowToast.getTextOfLatestToast());
    } finally {
      // The lock test shows that a stored pref_passcode makes ChatActivity open on its lock
      // screen, so it is removed even when an assertion fails.
      App.prefs.edit().remove("pref_passcode").commit();
    }
  }

  @Test
  public void theLockAsksForThePasscodeOnStartAndAfterAWhileAwayAndForgettingItWipesTheApp() throws Exception {
    User.loggedIn("46702000191", "Ann");
    // The code is stored before the activity is built, so the lock is shown on the very first
    // start.
    App.prefs.edit().putString("pref_passcode", "2468").commit();
    try {
      // Built with an ActivityController instead of Device.open, so the same instance can later be
      // paused, stopped, started and resumed.
      ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
      ChatActivity chat = screen.get();
      Device.settle();
      assertTrue(chat.getCurrentFragment() instanceof LockFragment);
      // One digit differs from 2468. After the refusal the first circle is no longer activated.
      type(chat, "2460");
      assertEquals(App.context.getString(R.string.passcode_check_fail), ShadowToast.getTextOfLatestToast());
      assertFalse(chat.getCurrentFragment().getView().findViewById(R.id.lock_circle_1).isActivated());
      type(chat, "2468");
      assertFalse(chat.getCurrentFragment() instanceof LockFragment);

      // back after a minute away: locked again, and Back leaves the app
      screen.pause().stop();
      // 61000 ms is just over a minute in the past. It is written after stop(), so it is the value
      // the following start and resume see.
      App.prefs.edit().putLong("ui_invisible_time", System.currentTimeMillis() - 61000).commit();
      screen.start().resume();
      Device.settle();
      assertTrue(chat.getCurrentFragment() instanceof LockFragment);
      // On the lock screen, Back finishes the activity instead of showing the chats behind it.
      chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertTrue(chat.isFinishing());

      // forgotten: the app's data goes and it starts again at the splash screen
      ChatActivity again = Device.open(ChatActivity.class, null);
      Device.settle();
      again.getCurrentFragment().getView().findViewById(R.id.lock_help).performClick();
      // Lets the help click's work run so the LockHelpDialog exists before it is confirmed.
      Device.run(0);
      MessageJobsTest.confirm(again, "LockHelpDialog");
      // Each poll runs the device for 10 more so the wipe can go on, until Robolectric records the
      // kill of this test's own pid.
      waitFor(() -> {
        Device.run(10);
        return ShadowProcess.wasKilled(android.os.Process.myPid());
      });
      assertFalse(App.prefs.contains("pref_passcode"));
      // The restart is checked through the next alarm scheduled on the AlarmManager: its
      // PendingIntent must open SplashActivity.
      ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE))
          .getNextScheduledAlarm();
      assertEquals(SplashActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
      // The user record lost its phone number, so the account is gone from the device.
      assertNull(app.chat.model.UserRec.getInstance().getPhoneNumber());
    } finally {
      App.prefs.edit().remove("pref_passcode").commit();
      // The kill was recorded and the app data wiped, so the static state is reset for later
      // tests.
      newProcess();
    }
  }

  @Test
  public void unregisteringWithAllFourBoxesRemovesTheAccountOnTheServerAndWipesTheApp() throws Exception {
    User.loggedIn("46702000192", "Ann");
    String jid = "46702000192@im.chat.example";
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.unregister).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof UnregisterFragment);
      View screen = chat.getCurrentFragment().getView();
      // Three of the four boxes are ticked first, to show the confirm button stays disabled until
      // the fourth.
      for (int item : new int[] {R.id.unregister_item_1, R.id.unregister_item_2, R.id.unregister_item_3}) {
        screen.findViewById(item).performClick();
      }
      assertFalse(screen.findViewById(R.id.unregister_confirm).isEnabled());
      screen.findViewById(R.id.unregister_item_4).performClick();
      assertTrue(screen.findViewById(R.id.unregister_confirm).isEnabled());
      screen.findViewById(R.id.unregister_confirm).performClick();
      Device.run(0);
      MessageJobsTest.confirm(chat, "UnregisterConfirmDialog");
      // The server no longer knows a password for the account's JID, so it was removed there.
      waitFor(() -> ChatServer.accounts().password(jid) == null);
      waitFor(() -> {
        Device.run(10);
        return ShadowProcess.wasKilled(android.os.Process.myPid());
      });
      assertFalse(App.prefs.contains("unregister_confirmed"));
      // The preferences are printed on failure. Every key is gone, including the
      // unregister_confirmed flag checked just before.
      assertTrue(App.prefs.getAll().toString(), App.prefs.getAll().isEmpty());
    } finally {
      newProcess();
    }
    // started again, the app is a new install: it asks for a number
    Device.closeScreens();
    Intent next = shadowOf(Device.open(WelcomeActivity.class, null)).getNextStartedActivity();
    assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void resettingTheAppWipesItsDataAndRestartsAtTheSplashButKeepsTheAccount() throws Exception {
    User.loggedIn("46702000193", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.clear_app_data).performClick();
      Device.run(0);
      MessageJobsTest.confirm(chat, "ConfirmAppResetDialog");
      waitFor(() -> {
        Device.run(10);
        return ShadowProcess.wasKilled(android.os.Process.myPid());
      });
      assertTrue(App.prefs.getAll().toString(), App.prefs.getAll().isEmpty());
      ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE))
          .getNextScheduledAlarm();
      assertEquals(SplashActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
      assertTrue(ChatServer.accounts().password("46702000193@im.chat.example") != null);
    } finally {
      newProcess();
    }
  }

  @Test
  public void theNotificationSettingsTurnPushSoundAndVibrationOffAndTheyStayOffWhenTheProfileIsSaved() throws Exception {
    User.loggedIn("46702000194", "Ann");
    String jid = "46702000194@im.chat.example";
    // The user is marked verified before the screen opens.
    UserRec.getInstance().verified = true;
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.notification, NotificationSettingsFragment.class);
      View screen = chat.getCurrentFragment().getView();
      assertTrue(((CheckBox) screen.findViewById(R.id.push_enabled)).isChecked());
      screen.findViewById(R.id.push_enabled_row).performClick();
      // Turning push off makes the server's push registration value the empty string.
      waitFor(() -> "".equals(ChatServer.accounts().pushRegistration(jid).get("value")));
      assertFalse(PushNotifications.isPushAllowed());
      screen.findViewById(R.id.push_enabled_row).performClick();
      // Turning push back on registers the Firebase token with the server again.
      String token = FirebaseInstanceId.getInstance().getToken();
      waitFor(() -> token.equals(ChatServer.accounts().pushRegistration(jid).get("value")));

      screen.findViewById(R.id.sound_enabled_row).performClick();
      screen.findViewById(R.id.vibration_enabled_row).performClick();
      assertFalse(PushNotifications.isSoundEnabled());
      assertFalse(VibrationSettings.isVibrationEnabled());
      // a theme picked saves the profile: the settings stay as they were set
      chat.onBackNavigate();
      Device.settle();
      chat.getCurrentFragment().getView().findViewById(R.id.theme_and_font).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof ThemesAndFontsFragment);
      Device.settle();
      chat.getCurrentFragment().getView().findViewById(R.id.select_theme).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof ThemeListFragment);
      ListView themes = chat.getCurrentFragment().getView().findViewById(R.id.themes_list);
      waitFor(() -> themes.getChildCount() > 1);
      themes.getChildAt(1).performClick();
      // Waiting until the vCard on the server carries the new theme colour proves the profile was
      // saved before the two settings are checked again.
      waitFor(() -> "#FFB300".equals(AccountJobsTest.vcardField(jid, "themecolor")));
      assertFalse(PushNotifications.isSoundEnabled());
      assertFalse(VibrationSettings.isVibrationEnabled());
    } finally {
      // Removes the three keys this test switched, so later tests start with push, sound and
      // vibration at their defaults.
      App.prefs.edit().remove("sound").remove("vibration").remove("user_pushAllowed").commit();
    }
  }

  @Test
  public void aChosenLanguageAppliesAndLastsAcrossARestartAndFollowingThePhoneRestoresIt() throws Exception {
    User.loggedIn("46702000196", "Ann");
    // The default locale is kept so it can be restored in finally.
    Locale phone = Locale.getDefault();
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.account, AccountSettingsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.change_locale).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof LocaleFragment);
      Device.settle();
      // Rows are found by their tag, so the test does not depend on their order in the list.
      localeRow(chat, "de").performClick();
      assertEquals("de", App.prefs.getString("app_locale", null));
      assertEquals("de", App.context.getResources().getConfiguration().locale.getLanguage());

      // a new process starts in it
      Device.closeScreens();
      // The resources locale is put back to the phone's before reopening. The "de" seen afterwards
      // must therefore come from the saved app_locale.
      App.context.getResources().getConfiguration().locale = phone;
      ChatActivity again = Device.open(ChatActivity.class, null);
      assertEquals("de", App.context.getResources().getConfiguration().locale.getLanguage());

      FriendJobsTest.openSettings(again, R.id.account, AccountSettingsFragment.class);
      again.getCurrentFragment().getView().findViewById(R.id.change_locale).performClick();
      waitFor(() -> again.getCurrentFragment() instanceof LocaleFragment);
      Device.settle();
      // The "" row follows the phone: the saved choice is removed and the app's locale matches the
      // system resources again.
      localeRow(again, "").performClick();
      assertFalse(App.prefs.contains("app_locale"));
      assertEquals(Resources.getSystem().getConfiguration().locale.getLanguage(),
          App.context.getResources().getConfiguration().locale.getLanguage());
    } finally {
      App.prefs.edit().remove("app_locale").commit();
      // Restores the JVM default as well, since choosing a language may have changed it.
      Locale.setDefault(phone);
    }
  }

  /** The language screen's row of a locale tag ("" follows the phone). */
  static View localeRow(ChatActivity chat, String tag) {
    // Only rows laid out as list children are searched, so a row scrolled out of view is not
    // found.
    ListView list = chat.getCurrentFragment().getView().findViewById(R.id.locales_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      // Matches the row's view tag against the locale tag with equals. A row whose tag is null
      // never matches.
      if (tag.equals(list.getChildAt(i).getTag())) {
        return list.getChildAt(i);
      }
    }
    // Failing here gives a clear test failure when the screen has no row for the tag.
    throw new AssertionError("no row " + tag);
  }

  @Test
  public void theChatFontSizeAndBackgroundHueShowInTheirPreviews() throws Exception {
    User.loggedIn("46702000197", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.theme_and_font, ThemesAndFontsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.select_font).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof FontSizeFragment);
      SeekBar size = chat.getCurrentFragment().getView().findViewById(R.id.seekBar);
      // The slider's top end gives a chat font size of 26.
      size.setProgress(size.getMax());
      assertEquals(26, FontSize.getFontSize());
      View preview = chat.getCurrentFragment().getView().findViewById(R.id.simulator);
      // getTextSize returns pixels, so dividing by scaledDensity turns it back into sp: 26 sp in
      // the preview bubble, within 0.01.
      assertEquals(26f, ((TextView) preview.findViewById(R.id.message_bubble)).getTextSize()
          / App.context.getResources().getDisplayMetrics().scaledDensity, 0.01);
      chat.onBackNavigate();
      Device.settle();

      chat.getCurrentFragment().getView().findViewById(R.id.set_background).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof ChatBackgroundFragment);
      ((SeekBar) chat.getCurrentFragment().getView().findViewById(R.id.seekBar)).setProgress(200);
      assertEquals(200, ChatBackground.getHue());
      View simulator = chat.getCurrentFragment().getView().findViewById(R.id.simulator);
      assertEquals(Color.HSVToColor(new float[] {200, 0.12f, 0.97f}),
          ((ColorDrawable) simulator.getBackground()).getColor());
    } finally {
      // Removes both preferences so later tests see the default font and background.
      App.prefs.edit().remove("font_size").remove("pref_chat_background_color").commit();
    }
  }

  @Test
  public void withThePinkThemeAndTheLargestFontSevenTapsOnTheVersionTurnLoggingOnAndShowTheDebugRow() throws Exception {
    User.loggedIn("46702000203", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      // a new user's grass theme is a palette colour, with its dark variant
      assertEquals(App.context.getResources().getColor(R.color.grass_dark), (int) ThemeHelper.getDarkThemeColor());
      FriendJobsTest.openSettings(chat, R.id.theme_and_font, ThemesAndFontsFragment.class);
      chat.getCurrentFragment().getView().findViewById(R.id.select_font).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof FontSizeFragment);
      SeekBar size = chat.getCurrentFragment().getView().findViewById(R.id.seekBar);
      size.setProgress(size.getMax());
      chat.onBackNavigate();
      Device.settle();
      chat.getCurrentFragment().getView().findViewById(R.id.select_theme).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof ThemeListFragment);
      ListView themes = chat.getCurrentFragment().getView().findViewById(R.id.themes_list);
      // Waits until at least eight rows exist so child 7 can be clicked.
      waitFor(() -> themes.getChildCount() > 7);
      themes.getChildAt(7).performClick(); // Pink
      // Two steps back from the theme list reach the settings screen.
      chat.onBackNavigate();
      chat.onBackNavigate();
      Device.settle();
      // The debug row starts hidden.
      assertEquals(View.GONE, chat.getCurrentFragment().getView().findViewById(R.id.debug_settings).getVisibility());
      View meTab = chat.homeFragment.getPage(3).getView();
      assertFalse(meTab.isShown()); // only the settings screen shows
      // Seven taps on the version row turn extra logging on, which the toast confirms.
      for (int tap = 0; tap < 7; tap++) {
        chat.getCurrentFragment().getView().findViewById(R.id.app_current_version_number_row).performClick();
      }
      assertEquals("Extra logging is enabled", ShadowToast.getTextOfLatestToast());
      chat.onBackNavigate();
      // Leaving settings shows the fourth home page again.
      assertTrue(meTab.isShown());
      // Opening the debug screen from the settings row only succeeds now that the row is shown.
      FriendJobsTest.openSettings(chat, R.id.debug_settings, DebugSettingsFragment.class);
    } finally {
      App.prefs.edit().remove("font_size").remove("enable_debug_logging").commit();
      // Logging is also held by AuditLog, so it is switched off there as well as in the
      // preferences.
      AuditLog.getInstance().enabled = false;
    }
  }

  @Test
  public void supportOpensTheQuestionsAndTheFeedbackFormFromTheStandIn() throws Exception {
    User.loggedIn("46702000198", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    FriendJobsTest.openSettings(chat, R.id.support, SupportFragment.class);
    chat.getCurrentFragment().getView().findViewById(R.id.faq).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof FaqFragment);
    Device.run(0);
    String faq = shadowOf((WebView) chat.getCurrentFragment().getView().findViewById(R.id.webview)).getLastLoadedUrl();
    assertTrue(faq, ChatJobsTest.fetch(faq).contains("How do I send a voice clip?"));
    chat.onBackNavigate();
    Device.settle();
    chat.getCurrentFragment().getView().findViewById(R.id.feedback).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof FeedbackWebFragment);
    Device.run(0);
    String form = shadowOf((WebView) chat.getCurrentFragment().getView().findViewById(R.id.webview)).getLastLoadedUrl();
    assertTrue(form, ChatJobsTest.fetch(form).contains("Tell us what you think"));
  }

  @Test
  public void rateUsOpensTheStoreReviewOrTheFeedbackWhoseMailCarriesTheReasonsPicked() throws Exception {
    User.loggedIn("46702000199", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    chat.homeFragment.showPage(3);
    Device.run(0);
    chat.homeFragment.getPage(3).getView().findViewById(R.id.rate_us).performClick();
    Device.run(0);
    DialogFragment rate = (DialogFragment) chat.getFragmentManager().findFragmentByTag("RateUsDialog");
    // The positive answer opens the store's review page through an ACTION_VIEW intent.
    rate.getDialog().findViewById(R.id.positive).performClick();
    Intent store = shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getDataString(), store.getDataString().endsWith("id=org.apache.android.xmpp&write_review=true"));

    chat.homeFragment.getPage(3).getView().findViewById(R.id.rate_us).performClick();
    Device.run(0);
    ((DialogFragment) chat.getFragmentManager().findFragmentByTag("RateUsDialog")).getDialog()
        .findViewById(R.id.negative).performClick();
    // The negative answer opens the feedback form instead.
    waitFor(() -> chat.getCurrentFragment() instanceof FeedbackFragment);
    Device.settle();
    View feedback = chat.getCurrentFragment().getView();
    // The confirm button stays disabled until a reason is ticked and text is typed.
    assertFalse(feedback.findViewById(R.id.feedback_confirm).isEnabled());
    feedback.findViewById(R.id.feedback_item_2).performClick();
    ((EditText) feedback.findViewById(R.id.feedback_free_form)).setText("more colours please");
    assertTrue(feedback.findViewById(R.id.feedback_confirm).isEnabled());
    feedback.findViewById(R.id.feedback_confirm).performClick();
    // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still take
    // it on the next line.
    waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
    // The started activity is a chooser. The mail intent is the one carried in its EXTRA_INTENT.
    Intent mail = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    String body = mail.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(body, body.contains("more colours please"));
    // The body carries both the free text and the label of the reason ticked.
    assertTrue(body, body.contains(((TextView) feedback.findViewById(R.id.feedback_item_2)).getText()));
  }

  @Test
  public void theDebugSettingsRowsDoWhatTheySay() throws Exception {
    User.loggedIn("46702000200", "Ann");
    // Logging is turned on before the screen opens. The seven-tap test shows the debug row appears
    // only once logging is on.
    AuditLog.getInstance().enabled = true;
    ChatActivity chat = Device.open(ChatActivity.class, null);
    try {
      FriendJobsTest.openSettings(chat, R.id.debug_settings, DebugSettingsFragment.class);
      View rows = chat.getCurrentFragment().getView();
      rows.findViewById(R.id.toggle_network_toasts).performClick();
      assertTrue(App.prefs.getBoolean("network_toasts", false));
      rows.findViewById(R.id.toggle_leakcanary).performClick();
      assertTrue(App.prefs.getBoolean("leak_canary", false));

      // the phone book imported at login is imported again at the next sync
      waitFor(ContactSyncService::hasSynced);
      rows.findViewById(R.id.delete_phonebook_contacts_row).performClick();
      // Confirms the delete in the alert dialog it opens.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Device.run(0);
      assertFalse(ContactSyncService.hasSynced());

      rows.findViewById(R.id.logger_settings_clear_logs).performClick();
      assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
      rows.findViewById(R.id.settings_vacuum_database).performClick();
      // startsWith is used because the toast carries more text after this prefix.
      waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Database vacuumed"));

      rows.findViewById(R.id.logger_settings_send_logs).performClick();
      // Send logs also goes through a chooser. The mail intent with the log files is its
      // EXTRA_INTENT.
      Intent logs = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND_MULTIPLE, logs.getAction());
      assertEquals("android@company.example", logs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
      ArrayList<Uri> streams = logs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      // Two log files are attached.
      assertEquals(2, streams.size());
      for (Uri log : streams) { // kept in the app's cache, for the mail app picked alone
        assertEquals("org.apache.android.xmpp.logs", log.getAuthority());
        // Opening and closing each stream proves the app's provider serves the URI.
        chat.getContentResolver().openInputStream(log).close();
      }
      // The read grant flag lets the mail app picked read those URIs.
      assertTrue((logs.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

      rows.findViewById(R.id.build_details_item).performClick();
      Device.run(0);
      // The build details dialog message is checked for a fixed value, then dismissed with its
      // positive button.
      assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1000"));
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

      rows.findViewById(R.id.inspect_push_log).performClick();
      waitFor(() -> chat.getCurrentFragment() instanceof PushLogFragment);
      chat.onBackNavigate();
      Device.settle();
      chat.getCurrentFragment().getView().findViewById(R.id.identity_details_item).performClick();
      // The identity row shows a fragment under the identity_debugger tag.
      waitFor(() -> chat.getFragmentManager().findFragmentByTag("identity_debugger") != null);
    } finally {
      App.prefs.edit().remove("network_toasts").remove("leak_canary").commit();
      AuditLog.getInstance().enabled = false;
    }
  }

  @Test
  public void theSettingsShowTheVersionAndEachRowOpensItsScreen() throws Exception {
    User.loggedIn("46702000201", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    // Opening one settings screen and going back leaves the test on the main settings screen.
    FriendJobsTest.openSettings(chat, R.id.notification, NotificationSettingsFragment.class);
    chat.onBackNavigate();
    Device.settle();
    TextView version = chat.getCurrentFragment().getView().findViewById(R.id.current_version_number);
    assertTrue(version.getText().toString(), version.getText().toString().contains("1.0.0"));
    // The two arrays are paired by index: clicking rows[i] must open a fragment of class
    // screens[i].
    int[] rows = {R.id.contact, R.id.account, R.id.theme_and_font, R.id.support};
    Class<?>[] screens = {ContactSettingsFragment.class, AccountSettingsFragment.class, ThemesAndFontsFragment.class,
        SupportFragment.class};
    for (int i = 0; i < rows.length; i++) {
      chat.getCurrentFragment().getView().findViewById(rows[i]).performClick();
      // Copied into a local variable so the lambda can capture it.
      Class<?> screen = screens[i];
      waitFor(() -> screen.isInstance(chat.getCurrentFragment()));
      chat.onBackNavigate();
      Device.settle();
    }
  }

  @Test
  public void theInviteGoesToAChooserWithTheStoreLinkAndTheAccountShowsItsNumber() throws Exception {
    User.loggedIn("46702000202", "Ann");
    ChatActivity chat = Device.open(ChatActivity.class, null);
    FriendJobsTest.openSettings(chat, R.id.contact, ContactSettingsFragment.class);
    chat.getCurrentFragment().getView().findViewById(R.id.invite_friends).performClick();
    // The invite goes through a chooser. The shared ACTION_SEND intent is its EXTRA_INTENT and
    // carries the store id and the user's name.
    Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains("id=org.apache.android.xmpp") && text.contains("Ann"));
    chat.onBackNavigate();
    Device.settle();
    chat.getCurrentFragment().getView().findViewById(R.id.account).performClick();
    waitFor(() -> chat.getCurrentFragment() instanceof AccountSettingsFragment);
    String number = ((TextView) chat.getCurrentFragment().getView().findViewById(R.id.phone_number_view)).getText().toString();
    // Non-digits are stripped because the shown number may be formatted. Only the ending is
    // compared.
    assertTrue(number, number.replaceAll("[^0-9]", "").endsWith("46702000202"));
  }

  /** Types a code on the lock screen's keys. */
  static void type(ChatActivity chat, String code) throws Exception {
    // Each character is turned into an index with digit - '0'. A character outside 0 to 9 gives an
    // index outside KEYS and throws.
    for (char digit : code.toCharArray()) {
      chat.getCurrentFragment().getView().findViewById(KEYS[digit - '0']).performClick();
    }
    // The device settles once, after all digits are in.
    Device.settle();
  }

  /** Enters a code on a passcode screen and confirms it from the keyboard. */
  static void enter(ChatActivity chat, String code) throws Exception {
    EditText edit = chat.getCurrentFragment().getView().findViewById(R.id.passcode_edit);
    // The code is placed in the field, then the keyboard's done action submits it, as pressing
    // done on the keyboard would.
    edit.setText(code);
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Device.settle();
  }

  /**
   * The app after its process was killed: a new database, the asset folders its start registers
   * (the wipe removed them) and no record of the kill.
   */
  static void newProcess() throws Exception {
    // Reads JobExecutor's private static storageDirs map by reflection and creates every folder in
    // it again.
    for (String folder : CommunityJobsTest.<java.util.Map<String, String>>field(JobExecutor.class, null, "storageDirs").values()) {
      new java.io.File(folder).mkdirs();
    }
    // Clears DatabaseHelper's static instance and wrapper fields, so the helper held before the
    // wipe is not reused.
    for (String name : new String[] {"instance", "wrapper"}) {
      java.lang.reflect.Field field = DatabaseHelper.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    // Clears the record of killed processes, so the next wasKilled poll starts out false.
    ShadowProcess.clearKilledProcesses();
  }
}
