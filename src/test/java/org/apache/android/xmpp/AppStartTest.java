/*
 * Robolectric tests of the app's start path: the Application's onCreate, the splash screen's
 * timing and touch handling, the welcome screen's routing by account and SIM state, and the chat
 * screen's home tabs. Screens are opened with Device.open. What each screen started is read back
 * from its shadow's next started intent. Account state lives in the process-wide UserRec singleton
 * and the App.prefs store, so each test sets the fields it depends on before it opens a screen.
 */
package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.http.HttpResponseCache;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.chat.model.UserRec;
import app.database.DatabaseHelper;

import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.ChooseLanguageActivity;
import com.solrivia.ui.activity.RegistrationActivity;
import com.solrivia.ui.activity.SplashActivity;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.activity.WelcomeActivity;
import com.solrivia.ui.fragment.MainPagerFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the app as the manifest joins it: the Application, the splash, the router and the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /** Closes the screens the test opened, so that nothing of it acts in the tests after it. */
  @After
  public void closeScreens() {
    Device.closeScreens();
  }

  @Test
  public void appOnCreateSetsUpPreferencesDatabaseVersionsCacheAndObservers() {
    // Robolectric has already run the Application's onCreate before the test body, so the test
    // only reads the state onCreate left behind.
    App app = (App) RuntimeEnvironment.getApplication();

    assertSame(app.getApplicationContext(), App.context);
    // Both stored version keys must equal the running versionCode; -1 is the fallback that would
    // show a key was never written.
    assertEquals(App.versionCode, App.prefs.getInt("app_version_previous", -1));
    assertEquals(App.versionCode, App.prefs.getInt("app_version_first_install", -1));
    // A process-wide HTTP response cache must have been installed; getInstalled returns null when
    // none is.
    assertNotNull(HttpResponseCache.getInstalled());
    // At least one observer on the contacts URI shows that onCreate hooked into address book
    // changes.
    assertFalse(shadowOf(app.getContentResolver())
        .getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
    // Read through the app's own database: its helper is a process-wide singleton, so an earlier
    // test in this JVM may have opened it in that test's data directory.
    try (Cursor tables = DatabaseHelper.getWrapper().query("sqlite_master", new String[] {"name"},
        "type = 'table' AND name IN ('vcard_table_2', 'group_members_table')", null, null, null)) {
      // Both named tables must exist in the schema; a count of 0 or 1 means creation left one out.
      assertEquals(2, tables.getCount());
    }
  }

  @Test
  public void splashShowsOnceADayThenForwardsToWelcome() {
    // Clearing the stored splash time makes the splash act as on its first show of the day; each
    // of the three runs below starts from that state.
    App.prefs.edit().remove("app_previous_splash_time").apply();
    SplashActivity first = Device.open(SplashActivity.class, null);
    // One child under the content view means the splash inflated its layout; the last run, within
    // the same day, expects 0.
    assertEquals(1, content(first).getChildCount());
    // Nothing has started yet, because the forward waits on a delayed main-looper task that the
    // 2-second idle below lets run.
    assertNull(shadowOf(first).getNextStartedActivity());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertStarted(WelcomeActivity.class, shadowOf(first).getNextStartedActivity());

    App.prefs.edit().remove("app_previous_splash_time").apply();
    SplashActivity tapped = Device.open(SplashActivity.class, null);
    // A touch forwards at once, without waiting for the delay.
    tapped.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertStarted(WelcomeActivity.class, shadowOf(tapped).getNextStartedActivity());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    // After the delay has passed no second start appears, so the touch path keeps the delayed
    // forward from opening the welcome screen again.
    assertNull(shadowOf(tapped).getNextStartedActivity());

    App.prefs.edit().remove("app_previous_splash_time").apply();
    // Built by hand rather than through Device.open so the test can drive pause, stop and destroy
    // itself.
    ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
    left.get().onBackPressed();
    left.pause().stop().destroy();
    // Even once the delay has elapsed, a splash left with back and destroyed starts nothing.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertNull(shadowOf(left.get()).getNextStartedActivity());

    // The splash time is not cleared here, so this open falls within the same day: no layout (0
    // children) and an immediate forward.
    SplashActivity later = Device.open(SplashActivity.class, null);
    assertEquals(0, content(later).getChildCount());
    assertStarted(WelcomeActivity.class, shadowOf(later).getNextStartedActivity());
  }

  @Test
  public void welcomeRoutesByAccountStateAndSimCountry() {
    // UserRec is a process-wide singleton, so every field the routing reads is set here instead of
    // relying on what earlier tests left.
    UserRec user = UserRec.getInstance();
    user.phoneNumber = null;
    user.password = null;
    user.verified = false;
    user.countryCode = null;
    // With no number, password or country stored, the welcome screen routes to registration.
    assertStarted(RegistrationActivity.class, route());

    user.countryCode = null;
    TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.TELEPHONY_SERVICE);
    // With the SIM ready and reporting "de", the welcome screen fills the missing country itself,
    // upper-cased, and routes to language choice instead.
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    shadowOf(telephony).setSimCountryIso("de");
    assertStarted(ChooseLanguageActivity.class, route());
    assertEquals("DE", user.countryCode);

    // With a country, number and password stored but verified still false, the route is
    // verification.
    user.countryCode = "XX";
    user.phoneNumber = "491701234567";
    user.password = "secret";
    assertStarted(VerificationActivity.class, route());

    // Setting verified alone sends the same account straight to the chat screen.
    user.verified = true;
    assertStarted(ChatActivity.class, route());
  }

  @Test
  public void chatActivityShowsTheHomeTabsForAVerifiedUser() {
    UserRec user = UserRec.getInstance();
    user.phoneNumber = "491701234567";
    user.password = "secret";
    user.verified = true;
    user.countryCode = "XX";

    ChatActivity chat = Device.open(ChatActivity.class, null);
    // Runs queued main-looper work so posted fragment transactions and view setup are done before
    // the checks.
    ShadowLooper.idleMainLooper();

    assertTrue(chat.getFragmentManager().findFragmentById(R.id.backstack_container)
        instanceof MainPagerFragment);
    android.support.v4.view.ViewPager pager = findPager(content(chat));
    assertNotNull(pager);
    // The home pager holds four pages.
    assertEquals(4, pager.getAdapter().getCount());
  }

  /**
   * Opens a fresh welcome screen and returns the intent it started, or null; each call reads
   * UserRec as it stands at that moment.
   */
  private static Intent route() {
    Activity welcome = Device.open(WelcomeActivity.class, null);
    return shadowOf(welcome).getNextStartedActivity();
  }

  /**
   * Compares by class name only, so extras and flags are not checked; a null intent fails with
   * "nothing started" before getComponent could throw.
   */
  private static void assertStarted(Class<?> expected, Intent intent) {
    assertNotNull("nothing started", intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }

  private static ViewGroup content(Activity activity) {
    return activity.findViewById(android.R.id.content);
  }

  /**
   * Depth-first search of the view tree for the first ViewPager, or null if there is none. A child
   * that is itself a pager is returned without searching inside it.
   */
  private static android.support.v4.view.ViewPager findPager(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i) instanceof android.support.v4.view.ViewPager) {
        return (android.support.v4.view.ViewPager) group.getChildAt(i);
      }
      if (group.getChildAt(i) instanceof ViewGroup) {
        android.support.v4.view.ViewPager found = findPager((ViewGroup) group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
