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
import android.widget.EditText;
import android.widget.Spinner;

import app.chat.model.UserRec;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.InitialProfileActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.VerificationActivity;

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
    Intent verification = register("SWE", "701234502");
    VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
    Servers.receiveSms();

    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    assertStarted(InitialProfileActivity.class, shadowOf(screen).getNextStartedActivity());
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

  /** Registers a new user through the registration screen; returns the intent it starts. */
  static Intent register(String iso3, String national) throws Exception {
    newUser();
    RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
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
