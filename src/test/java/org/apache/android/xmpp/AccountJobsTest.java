package org.apache.android.xmpp;

import static org.apache.android.xmpp.DataSlipsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import app.chat.model.UserRec;

import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.VerificationActivity;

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
    newUser();
    RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    pickCountry(screen, "DEU");
    ((EditText) screen.findViewById(R.id.phoneno)).setText("17012345601");
    screen.findViewById(R.id.register_btn).performClick();
    waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    assertStarted(VerificationActivity.class, shadowOf(screen).getNextStartedActivity());
    String password = ChatServer.accounts().password("4917012345601@im.chat.example");
    assertNotNull(password);
    assertEquals(UserRec.getInstance().password, password);
    assertTrue(Servers.sms.toString(),
        Servers.sms.contains("4917012345601: Your verification code is " + password.substring(0, 4)));
  }

  static void newUser() {
    UserRec user = UserRec.getInstance();
    user.resetProfile();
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
