package com.solrivia.comm.xmpp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.AuditLog;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.util.Calendar;

/**
 * Broadcast receiver that handles the socket ping alarm.
 */
public class PingManager extends BroadcastReceiver {

	private static volatile boolean pingRunning = false;
	private static final Object pingLock = new Object();
	/**
	 * Only records whether the repeating alarm is active. Each broadcast is handled by whatever
	 * receiver object the system delivers it to.
	 */
	private volatile static PingManager instance = null;
	
	public static synchronized void startPingAlarm() {
		if (instance == null) {
			instance = new PingManager();

			BroadcastRepeater.startBroadcast(new Intent(App.context, PingManager.class), App.context);
			AuditLog.log("ping-alarm-started");
		}
	}
		
	public static synchronized void stopPingAlarm() {
		if (instance != null) {
			BroadcastRepeater.stopBroadcast();
			AuditLog.log("ping-alarm-stopped");
			instance = null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.execute2(new Runnable() {
			@Override
			public final void run() {
				
				// Only ping if not already running ping
				synchronized (pingLock) {
					if (pingRunning) return;
					else pingRunning = true;
				}

				try {
                    // make sure the ping thread runs if the last ping is over 30 seconds old
                    long lastPingAttempt = secondsSince(App.prefs.getLong("ping_time", 40));
                    if (lastPingAttempt < 0 || lastPingAttempt > 30) {
                        PingThreadHolder.ensurePingThread();
                    }


                    if (App.isVisible()) {
						XmppManager.getInstance().checkConnection();

					} else {
						long uiInvisibleTime = App.prefs.getLong("ui_invisible_time", 0);
						long invisibleSeconds = 0;
						// A stored 0 means the time was never set, which counts as 0 seconds, so no
						// threshold below can be met.
						if (uiInvisibleTime != 0)
							invisibleSeconds = secondsSince(uiInvisibleTime);

                        // last notification time is updated when receiving a push
						long lastNotificationTime = App.prefs.getLong("last_notification_time", 0);
						long notificationSeconds = 0;
						if (lastNotificationTime != 0)
							notificationSeconds = secondsSince(lastNotificationTime);

                        // been in background for over five minutes and no push notifications for five minutes. Lets just stop the ping loop.
                        if (isBackgroundedLongEnough(invisibleSeconds, notificationSeconds)) {
                            stopPingAlarm();
                        }
                        // if not visible, not backgrounded for long enough, been invisible for two minutes and no push notifications for two minutes either.
                        // lets close the connection.
                        boolean closeSocketThreshold = !App.isVisible() && !isBackgroundedLongEnough(invisibleSeconds, notificationSeconds) &&
                                invisibleSeconds > 60*2 && notificationSeconds > 60*2;

						if (closeSocketThreshold) {
							if (!App.isVisible()) {
								if (XmppManager.getInstance().isConnected()) {
									// Written before closing, so the flag is already set by the time
									// the connection goes down.
									App.prefs.edit().putBoolean("ispushrunning", true).apply();
									XmppManager.getInstance().closeConnection();
								}
							}
						}
					}
				} finally {
					synchronized (pingLock) {
						pingRunning = false;
					}
				}
			}
		});
	}

    private static boolean isBackgroundedLongEnough(long invisibleSeconds, long notificationSeconds) {
        return !App.isVisible() && invisibleSeconds > 60*5 && notificationSeconds > 60*5;
    }
	
	private static long secondsSince(long startTime) {
		// Milliseconds are converted to seconds with integer division, which truncates. For
		// example, 1999 ms counts as 1 s.
		return (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;
	}

}
