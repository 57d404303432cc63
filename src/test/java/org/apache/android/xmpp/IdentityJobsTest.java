/*
 * Drives the identity debug console and the sign-up pager under Robolectric against
 * IdentityService and ChatServer. console opens the console from the debug settings, and tap
 * clicks one of its buttons and settles. Each step is then checked through the console's data
 * label, with shows matching a substring, or through IdentityManager's state. pager starts the
 * sign-up pager from the console and opens the activity that was started. The tests turn the
 * network off and change the locale preference, and restore both in finally blocks.
 */
package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.chat.model.UserRec;
import app.database.UserProfileTable;
import app.settings.DebugSettingsFragment;
import com.solrivia.app.App;
import com.solrivia.app.IdentityManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.IdentityRegistrationActivity;
import com.solrivia.ui.fragment.IdentityDebugFragment;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.ChatServer;
import server.IdentityService;

/** The jobs of the identity console, its sign-up pager and sign-up, against the identity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdentityJobsTest extends JobTest {

  @Test
  public void theConsoleJoinsTheChatAccountLogsInRefreshesVerifiesAnAddressAndShowsWhatCameBack() throws Exception {
    User.loggedIn("46702000227", "Ann");
    IdentityDebugFragment console = console(Device.open(ChatActivity.class, null));
    TextView data = console.getView().findViewById(R.id.identity_data);

    // The legacy registration joins the chat account. The label must then show the user ID, the
    // device ID and the auth token together.
    tap(console, R.id.identity_register_legacy);
    waitFor(() -> IdentityManager.getUserId() != null && shows(data, IdentityManager.getUserId())
        && shows(data, IdentityManager.getDeviceId()) && shows(data, IdentityManager.getInstance().authToken));
    for (int button : new int[] {R.id.identity_login, R.id.identity_refresh_token}) {
      // Captured on each pass, so both the login and the refresh have to replace the token they
      // found.
      String before = IdentityManager.getInstance().authToken;
      tap(console, button);
      waitFor(() -> !before.equals(IdentityManager.getInstance().authToken) && shows(data, IdentityManager.getInstance().authToken));
    }

    EditText email = console.getView().findViewById(R.id.identity_email);
    // "ann" is not an address. After it is set and a mail is sent, the label shows that nothing
    // was sent and that no check took place.
    email.setText("ann");
    tap(console, R.id.identity_set_email);
    tap(console, R.id.identity_send_email);
    waitFor(() -> shows(data, "email: ann\nemail sent: false\nemail checked: null"));
    // With a real address, the mail goes out, but the check stays false until the mailed link has
    // been opened.
    email.setText("ann@mail.example");
    tap(console, R.id.identity_set_email);
    tap(console, R.id.identity_send_email);
    tap(console, R.id.identity_check_email);
    waitFor(() -> shows(data, "email: ann@mail.example\nemail sent: true\nemail checked: false"));
    // Opens the link IdentityService mailed. The 200 response is followed by a check that now
    // reads true.
    HttpURLConnection link = (HttpURLConnection) new URL(IdentityService.mailedLink("ann@mail.example")).openConnection();
    assertEquals(200, link.getResponseCode());
    tap(console, R.id.identity_check_email);
    waitFor(() -> shows(data, "email: ann@mail.example\nemail sent: true\nemail checked: true"));

    // No one signs in, so the label reports that the login was cancelled.
    console.getView().findViewById(R.id.login_button).performClick();
    waitFor(() -> shows(data, "facebook: cancelled"));

    String legacy = IdentityManager.getUserId();
    // With the token cleared, the full registration gives a new user ID and a new XMPP ID, on the
    // same domain but not the phone number's JID.
    IdentityManager.getInstance().authToken = null; // a new process: the tokens were only in memory
    tap(console, R.id.identity_register);
    waitFor(() -> !legacy.equals(IdentityManager.getUserId()) && shows(data, IdentityManager.getUserId()));
    assertTrue(IdentityManager.getXmppId().endsWith("@im.chat.example"));
    assertNotEquals("46702000227@im.chat.example", IdentityManager.getXmppId());

    // a console closed before its request ends
    String before = IdentityManager.getInstance().authToken;
    // The console is dismissed and its transaction run at once. The token must still change, and
    // settling lets the callbacks finish after the fragment is gone.
    console.getView().findViewById(R.id.identity_refresh_token).performClick();
    console.dismissAllowingStateLoss();
    console.getFragmentManager().executePendingTransactions();
    waitFor(() -> !before.equals(IdentityManager.getInstance().authToken));
    Device.settle();
  }

  @Test
  public void thePagerRelaunchesInThePickedLanguageJoinsAndACancelledOrFailedFacebookLoginStaysPut() throws Exception {
    Intent next = AccountJobsTest.signUp("DEU", "15100000228"); // German and English offered
    IdentityRegistrationActivity pager = pager(console(Device.open(ChatActivity.class, next)));
    try {
      // Picks the second offered language.
      RadioButton second = (RadioButton) ((RadioGroup) pager.findViewById(R.id.set_language_radio_group)).getChildAt(1);
      second.performClick();
      // Runs the device for 1500 so the pager's relaunch is started.
      Device.run(1500);
      // The relaunch carries index 1 as the checked button, and the app_locale preference holds
      // that button's language from the same extras.
      Intent relaunch = shadowOf(pager).getNextStartedActivity();
      assertTrue(pager.isFinishing());
      assertEquals(1, relaunch.getIntExtra("INITIALLY_CHECKED", 0));
      assertEquals(relaunch.getStringArrayExtra("RADIO_BUTTONS_TO_DISPLAY")[1], App.prefs.getString("app_locale", null));
      // The relaunched activity is opened from the intent, and the second button comes up checked.
      IdentityRegistrationActivity again = Device.open(IdentityRegistrationActivity.class, relaunch);
      assertTrue(((RadioButton) ((RadioGroup) again.findViewById(R.id.set_language_radio_group)).getChildAt(1)).isChecked());

      // Continue moves to page 1 and join moves to page 2. Both failed logins leave it there and
      // store no token.
      again.findViewById(R.id.set_language_continue).performClick();
      Device.settle();
      assertEquals(1, again.pager.getCurrentItem());
      again.findViewById(R.id.join_now).performClick();
      Device.settle();
      assertEquals(2, again.pager.getCurrentItem());
      again.findViewById(R.id.login_button).performClick(); // nobody signs in: cancelled
      AccountJobsTest.network(false);
      again.findViewById(R.id.login_button).performClick(); // no network: an error
      Device.settle();
      assertEquals(2, again.pager.getCurrentItem());
      assertNull(UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_FACEBOOK_TOKEN));
    } finally {
      // Restores the network and the locale so later tests in this JVM start from defaults.
      AccountJobsTest.network(true);
      App.prefs.edit().remove("app_locale").commit();
    }
  }

  @Test
  public void signUpOnTheProfilePageGivesTheIdentityADeviceLogsInAndOpensTheChatsButAnEmptyNameIsRefused() throws Exception {
    Intent next = AccountJobsTest.signUp("NLD", "620000229"); // a country with no languages of its own to offer
    Device.closeScreens(); // the sign-up screens are gone
    // The JID from the first sign-up is kept to show that the identity sign-up keeps it.
    String jid = UserRec.getInstance().getJid();
    IdentityDebugFragment console = console(Device.open(ChatActivity.class, next));
    tap(console, R.id.identity_register_legacy);
    // The device ID from the legacy registration is kept, to compare with the one the sign-up
    // gives.
    waitFor(() -> IdentityManager.getDeviceId() != null);
    String device = IdentityManager.getDeviceId();
    IdentityRegistrationActivity pager = pager(console);
    // Even this country offers at least one language button.
    assertTrue(((RadioGroup) pager.findViewById(R.id.set_language_radio_group)).getChildCount() > 0);
    pager.adapter.mode = IdentityRegistrationActivity.PagerMode.SECOND_PHASE; // as a Facebook login leads on
    // Four pages make index 3, the profile page, exist. The adapter is told of the change before
    // the pager moves.
    pager.adapter.count = 4;
    pager.adapter.notifyDataSetChanged();
    pager.pager.setCurrentItem(3);
    Device.settle();

    EditText name = pager.findViewById(R.id.name);
    name.setText("");
    // An empty name brings the name_too_few_chars toast and starts no activity.
    pager.findViewById(R.id.confirm).performClick();
    assertEquals(pager.getString(R.string.name_too_few_chars), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(pager).peekNextStartedActivity());

    name.setText("Ann Lee");
    // A valid name starts ChatActivity with a new device ID but the same XMPP ID. The server's
    // password for that JID equals the one the app stores.
    pager.findViewById(R.id.confirm).performClick();
    waitFor(() -> shadowOf(pager).peekNextStartedActivity() != null);
    assertEquals(ChatActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    assertNotEquals(device, IdentityManager.getDeviceId());
    assertEquals(jid, IdentityManager.getXmppId());
    assertEquals(UserRec.getInstance().password, ChatServer.accounts().password(jid));
    // The app then connects and writes the name into its vcard's profilename field.
    waitFor(() -> XmppManager.getInstance().isConnected()
        && "Ann Lee".equals(AccountJobsTest.vcardField(jid, "profilename")));
  }

  /** The identity console, opened from the debug settings as a developer does. */
  private static IdentityDebugFragment console(ChatActivity chat) throws Exception {
    FriendJobsTest.openSettings(chat, R.id.debug_settings, DebugSettingsFragment.class);
    chat.getCurrentFragment().getView().findViewById(R.id.identity_details_item).performClick();
    Device.settle();
    // The console is a dialog fragment found by its tag identity_debugger.
    return (IdentityDebugFragment) chat.getFragmentManager().findFragmentByTag("identity_debugger");
  }

  /** The sign-up pager, started from the console's button. */
  private static IdentityRegistrationActivity pager(IdentityDebugFragment console) throws Exception {
    tap(console, R.id.identity_run_registration_ui);
    // The pager is started through the application context, so the started intent is looked for on
    // the application.
    waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(IdentityRegistrationActivity.class.getName(), started.getComponent().getClassName());
    IdentityRegistrationActivity pager = Device.open(IdentityRegistrationActivity.class, started);
    Device.settle();
    return pager;
  }

  private static void tap(IdentityDebugFragment console, int button) throws Exception {
    console.getView().findViewById(button).performClick();
    Device.settle();
  }

  private static boolean shows(TextView label, String text) {
    // A substring match, so one label can hold several values or lines.
    return label.getText().toString().contains(text);
  }
}
