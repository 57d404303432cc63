/*
 * Handles one push message per call on the IntentService worker thread. It tracks each stage with
 * Analytics and, when analytics is enabled, appends the raw extras to a process-wide log. For a
 * gcm message addressed to this user's jid, it records the arrival time and starts an XMPP
 * reconnect if AppTasks reports one is needed. The intent is then passed to
 * GcmBroadcastReceiver.release, except when a debuggable build rethrows a runtime exception.
 * getPushLog exposes the accumulated log.
 */
package com.solrivia.comm.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import analytics.Analytics;
import diagnostics.Diagnostics;
import messaging.GcmUtils;
import user.UserProfile;

import com.solrivia.app.App;
import com.solrivia.app.AppTasks;
import com.solrivia.comm.xmpp.managers.XmppConnectionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.XMPPException;

public class GcmIntentService extends IntentService {

	/**
	 * Shared by every instance and only ever appended to, so it grows for the life of the process;
	 * its first line is a fixed header.
	 */
	private static String pushLog = "--- beginning of push log (since last app process start)\n";

	public GcmIntentService() {
		super("GcmIntentService"); // name of the worker thread
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Analytics.track("google-push-handler", "state", "started");
			Bundle extras = intent.getExtras();
			GcmUtils.prepare(this);
			String messageType = GcmUtils.getMessageType(intent);
			if (extras.isEmpty()) {
				Analytics.track("google-push-handler", "extraName", "extras", "extraValue", "empty");
			} else {
				Analytics.track("google-push-handler", "extraName", "extras", "extraValue", "non-empty");
				Analytics.track("google-push-handler", "extraName", "gcmMessageType", "extraValue", messageType);
				String extrasString = extras.toString();
				if (Analytics.getConfig().enabled) {
					// The US locale and medium styles keep the timestamp format the same on every
					// device.
					String dateTimeString = SimpleDateFormat
							.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US)
							.format(new Date());
					pushLog += dateTimeString + ": " + extrasString + "\n";
				}
				// Only gcm messages are checked for a recipient; any other type is just tracked
				// with its whole bundle.
				if ("gcm".equals(messageType)) {
					String recipient = extras.getString("recipient");

					String myJid = UserProfile.getInstance().getJid();

					// The recipient must be our jid, optionally followed by a resource. If either
					// value is null, the push is treated as not for us.
					boolean pushToMe = (recipient != null && myJid != null
							&& (recipient.equals(myJid) || recipient.startsWith(myJid + "/")));

					Analytics.track("google-push-handler",
							"extraName", "isPushToMe",
							"extraValue", Boolean.toString(pushToMe)
					);

					if (pushToMe) {
						String message = extras.getString("message");
						Analytics.track("google-push-message-received",
								"senderJid", extras.getString("jid"),
								"recipientJid", extras.getString("recipient"),
								"message", message
						);
						StringBuilder sb = new StringBuilder();
						sb.append("Received: ");
						sb.append(extras.toString());
						Diagnostics.log("Push received");

						// Stores the arrival time in epoch milliseconds under
						// last_notification_time; apply writes it asynchronously.
						App.preferences.edit().putLong("last_notification_time", Calendar.getInstance().getTimeInMillis()).apply();

						// Begin connecting
						try {
							// A reconnect starts only when AppTasks reports one is needed for the
							// current jid; an XMPPException is logged and not rethrown, so release
							// below still runs.
							if (AppTasks.needsReconnect(UserProfile.getInstance().getJid())) {
								XmppConnectionManager.getInstance().initConnection(false);
							}
						} catch (XMPPException e) {
							Diagnostics.log(new StringBuilder().append("onPushReceived: ").append(e.toString()).toString());
						}
					}
				} else {
					Analytics.track("google-push-handler", "extraName", "bundle", "extraValue", extras.toString());
				}
			}
			Analytics.track("google-push-handler", "state", "ended");
		} catch (RuntimeException e) {
			e.toString();
			if (App.isDebuggable()) {
				throw e;
			}
		}
		GcmBroadcastReceiver.release(intent);
	}

	/** Return part of push log that has been captured so far since last app process start */
	public static String getPushLog() {
		return pushLog;
	}
}
