/*
 * Resends one broadcast Intent every two seconds on a background thread until stopBroadcast clears
 * the shared running flag and interrupts that thread. LOCK serializes calls to both methods.
 */
package com.solrivia.comm.xmpp.managers;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public final class BroadcastRepeater {
  private static final Object LOCK = new Object();
  volatile static boolean running = false;
  private volatile static Thread thread = null;

  static void startBroadcast(final Intent intent, final Context context) {
    synchronized (LOCK) {
      running = true;
      // A start while a repeater is alive only sets running again, and that thread keeps sending
      // the intent it was first given.
      if (thread == null) {
        thread = new Thread(new Runnable() {
          @Override
          public void run() {
            while (running) {
              try {
                context.sendBroadcast(intent);
              } catch (Exception e) {
                // A failed send is logged and the loop goes on.
                Crashlytics.logException(e);
              }

              try {
                Thread.sleep(2000);
              } catch (InterruptedException e) {
                break;
              }
            }
          }
        });
        thread.start();
      }
    }
  }

  static void stopBroadcast() {
    // Interrupting ends the repeater's current sleep, so the caller never waits for it and a
    // start that follows makes a new repeater.
    synchronized (LOCK) {
      running = false;
      if (thread != null) {
        thread.interrupt();
        thread = null;
      }
    }
  }
}
