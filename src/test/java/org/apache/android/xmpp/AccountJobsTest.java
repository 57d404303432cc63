package org.apache.android.xmpp;

import static org.apache.android.xmpp.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.chat.model.UserRec;
import app.dialogs.VerificationDialog;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChooseLanguageActivity;
import com.solrivia.ui.activity.InitialProfileActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.activity.WelcomeActivity;
import com.solrivia.ui.util.LocaleUtils;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.ChatServer;

/**
 * The account jobs, from the registration screen on, against the stand-ins of the chat server and
 * the HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

  @Before
  public void standIns() throws Exception {
    Servers.up();
  }

  @Test
  public void registerCreatesTheAccountSendsThePinAndOpensVerification() throws Exception {
    Intent verification = register("DEU", "17012345601");

    assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
    String password = ChatServer.accounts().password("4917012345601@im.chat.example");
    assertEquals(UserRec.getInstance().password, password);
    assertTrue(Servers.sms.toString(),
        Servers.sms.contains("4917012345601: Your verification code is " + password.substring(0, 4)));
  }

  @Test
  public void verifyingWithThePinFromTheSmsLogsInAndOpensTheFirstProfile() throws Exception {
    assertStarted(InitialProfileActivity.class, signUp("SWE", "701234502"));
    assertTrue(UserRec.getInstance().verified);
    assertTrue(XmppManager.getInstance().getConnection().isAuthenticated());
    assertEquals("46701234502@im.chat.example", StringUtils.parseBareAddress(XmppManager.getInstance().getConnection().getUser()));
  }

  @Test
  public void aWrongPinTakesTheFailurePathAndTheScreenStays() throws Exception {
    Intent verification = register("SWE", "701234503");
    VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
    String pin = UserRec.getInstance().password.substring(0, 4);
    EditText code = screen.findViewById(R.id.verification_code);
    code.setText(pin.equals("1111") ? "2222" : "1111");

    waitFor(() -> screen.getFragmentManager().findFragmentByTag("message_dialog") != null);
    assertEquals(screen.getString(R.string.invalid_vcode_header),
        screen.getFragmentManager().findFragmentByTag("message_dialog").getArguments().getString("message"));
    assertEquals("", code.getText().toString());
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertFalse(UserRec.getInstance().verified);
  }

  @Test
  public void didntGetTheCodeCallsSendsTheSmsAgainOrGoesBackToEditTheNumber() throws Exception {
    Intent verification = register("SWE", "701234504");
    VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
    String text = "46701234504: Your verification code is " + UserRec.getInstance().password.substring(0, 4);
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.didnt_get_the_code).getVisibility());

    troubleOption(screen, R.id.call_code);
    waitFor(() -> Servers.calls.contains(text));
    assertEquals(screen.getString(R.string.wait_for_call), screen.waitText.getText().toString());

    troubleOption(screen, R.id.resend_sms);
    waitFor(() -> Servers.sms.lastIndexOf(text) > Servers.sms.indexOf(text));
    assertEquals(screen.getString(R.string.wait_for_sms_v2), screen.waitText.getText().toString());

    troubleOption(screen, R.id.edit_number);
    assertStarted(WelcomeActivity.class, shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
    assertNull(UserRec.getInstance().getPhoneNumber());
  }

  @Test
  public void recommendedLanguagesAreOfferedAfterVerificationThenTheSameRoutingFollows() throws Exception {
    Intent next = signUp("DEU", "17012345606");
    assertStarted(ChooseLanguageActivity.class, next);
    ChooseLanguageActivity languages = Robolectric.buildActivity(ChooseLanguageActivity.class, next).setup().get();
    RadioGroup choices = languages.findViewById(R.id.set_language_radio_group);
    RadioButton german = null;
    for (int i = 0; i < choices.getChildCount(); i++) {
      if ("Deutsch".equals(((RadioButton) choices.getChildAt(i)).getText().toString())) {
        german = (RadioButton) choices.getChildAt(i);
      }
    }
    german.performClick();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("de", LocaleUtils.getSavedLocale());
    Intent relaunch = shadowOf(languages).getNextStartedActivity();
    assertStarted(ChooseLanguageActivity.class, relaunch);

    languages = Robolectric.buildActivity(ChooseLanguageActivity.class, relaunch).setup().get();
    languages.findViewById(R.id.set_language_continue).performClick();
    Intent profile = shadowOf(languages).getNextStartedActivity();
    assertStarted(InitialProfileActivity.class, profile);
    assertTrue(profile.getBooleanExtra("HAS_SEEN_CHOOSE_LANGAUGE_IN_REGISTRATION_FLOW", false));
  }

  /** Opens "didn't get the code" and taps one of its options. */
  private static void troubleOption(VerificationActivity screen, int option) throws Exception {
    screen.findViewById(R.id.didnt_get_the_code).performClick();
    ShadowLooper.idleMainLooper();
    VerificationDialog dialog = (VerificationDialog) screen.getFragmentManager().findFragmentByTag("verificationActivityDialog");
    dialog.getDialog().findViewById(option).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Registers and verifies with the PIN from the SMS; returns the intent verification starts. */
  static Intent signUp(String iso3, String national) throws Exception {
    Intent verification = register(iso3, national);
    VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
    Servers.receiveSms();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    return shadowOf(screen).getNextStartedActivity();
  }

  /**
   * Registers a new user as the app leads one there, from the router to the registration screen;
   * returns the intent registration starts.
   */
  static Intent register(String iso3, String national) throws Exception {
    newUser();
    Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    Intent registration = shadowOf(welcome).getNextStartedActivity();
    assertStarted(RegistrationActivity.class, registration);
    RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
    pickCountry(screen, iso3);
    ((EditText) screen.findViewById(R.id.phoneno)).setText(national);
    screen.findViewById(R.id.register_btn).performClick();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    return shadowOf(screen).getNextStartedActivity();
  }

  /** A device without an account: no profile, the sync state of a new install, no connection. */
  static void newUser() {
    UserRec user = UserRec.getInstance();
    user.resetProfile();
    user.vcardStatus = 1;
    XMPPConnection connection = XmppManager.getInstance().getConnection();
    if (connection != null) {
      connection.disconnect();
    }
  }

  static void pickCountry(Activity screen, String iso3) {
    Spinner country = screen.findViewById(R.id.country_code);
    for (int i = 0; i < country.getCount(); i++) {
      if (country.getItemAtPosition(i).toString().startsWith(iso3)) {
        country.setSelection(i);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  static void assertStarted(Class<?> expected, Intent intent) {
    assertNotNull("nothing started", intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }
}
