package org.apache.android.xmpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.ChatServer;

/**
 * What the device does that Robolectric leaves to the test: it runs the main looper with its clock
 * keeping pace with real time, and starts the services the app starts (one instance per service
 * class, as Android keeps it), while a test waits for the app to get somewhere.
 */
final class Device {

  private static Application app;
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private static final List<Intent> asked = new ArrayList<>();
  private static int startId;

  private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  private Device() {}

  /** Opens a screen with the intent the app starts it with, as Android does. */
  static <T extends Activity> T open(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    return screen.get();
  }

  /**
   * Hands an open screen a new intent as Android hands one to a singleTask screen that the user
   * left for another app: the screen stops, takes the intent, and starts and resumes again.
   */
  static void newIntent(Activity screen, Intent intent) {
    for (ActivityController<? extends Activity> controller : screens) {
      if (controller.get() == screen) {
        controller.pause().stop().newIntent(intent).restart().resume();
      }
    }
  }

  /**
   * Closes the screens a test opened, as leaving them does: they let go of the event bus and
   * their alarms, so nothing of one test acts in the next.
   */
  static void closeScreens() {
    for (ActivityController<? extends Activity> screen : screens) {
      try {
        screen.pause().stop().destroy();
      } catch (RuntimeException alreadyGone) {
        // finished by the app itself
      }
    }
    screens.clear();
  }

  /**
   * Closes an XMPP connection as its owner does. Smack 3.2.1's writer can miss the wake-up that
   * ends it; it then sends no end of stream, the server keeps the socket and the close waits on it
   * for ever. If the close takes 5 s, the server ends that session, as the phone's network going
   * would, and the close goes through.
   */
  static void disconnect(XMPPConnection connection) {
    String user = connection.getUser();
    Thread watchdog = new Thread(() -> {
      try {
        Thread.sleep(5000);
        ChatServer.drop(user);
      } catch (InterruptedException closed) {
        // the close went through
      }
    }, "disconnect-watchdog");
    watchdog.setDaemon(true);
    if (user != null) {
      watchdog.start();
    }
    try {
      connection.disconnect();
    } finally {
      watchdog.interrupt();
    }
  }

  /** Waits up to 20 s for the condition, running the device meanwhile. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 800; i++) {
      if (condition.call()) {
        return;
      }
      Thread.sleep(25);
      run(25);
    }
    fail("condition not met in 20 s");
  }

  /**
   * Runs the device until the work the app started has settled: half a second in which it starts
   * no service, as a user takes in a new screen before touching it.
   */
  static void settle() throws Exception {
    for (int quiet = 0; quiet < 20; ) {
      Thread.sleep(25);
      run(25);
      quiet = asked.isEmpty() ? quiet + 1 : 0;
    }
  }

  /**
   * Runs the main looper for the time given and starts the services the app asked for by the
   * previous call: as on a phone, a service starts a moment after it is asked for, on the main
   * thread.
   */
  static void run(long millis) throws Exception {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    if (app != RuntimeEnvironment.getApplication()) {
      app = RuntimeEnvironment.getApplication();
      services.clear();
      asked.clear();
    }
    for (Intent intent : asked) {
      Class<? extends Service> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> service = services.get(type);
      if (service == null) {
        services.put(type, service = Robolectric.buildService(type).create());
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
    asked.clear();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      asked.add(intent);
    }
  }
}
