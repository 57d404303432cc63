package com.solrivia.comm.push.fcm;

import app.chat.model.UserRec;
import app.diagnostics.AuditLog;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.PushNotifications;
import com.solrivia.comm.xmpp.managers.XmppManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.XMPPException;

/**
 * Receives push messages.
 * Opens the server connection so that any pending stuff can be received.
 */
public class FcmMessageListenerService extends FirebaseMessagingService {
    /**
     * Held only in memory, so it starts over with each new process. Entries are appended only
     * while audit logging is enabled.
     */
    private static String pushLog = "--- beginning of push log (since last app process start)\n";

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        AuditLog.log("google-push-handler", "state", "started");

        Crashlytics.log("Push received");

        // only handle pushes addressed to us
        final boolean isPushToMe = PushNotifications.isForCurrentUser(remoteMessage.getData());
        AuditLog.log("google-push-handler", "extraName", "isPushToMe", "extraValue", Boolean.toString(isPushToMe));

        // Pushes for another user are only audit-logged. No connection is opened for them.
        if (isPushToMe) {
            String payloadAudit = remoteMessage.getData().toString();

            if (AuditLog.getInstance().enabled) {
                // A fixed US locale keeps log timestamps in the same format whatever the device
                // language.
                String date = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.US).format(new Date());
                pushLog += date + ": " + payloadAudit + "\n";
            }

            String msg = (String) remoteMessage.getData().get("message");

            AuditLog.log("google-push-message-received", "senderJid", (String) remoteMessage.getData().get("jid"), "recipientJid", (String) remoteMessage.getData().get("recipient"), "message", msg);

            // keep track of when we last got a notification, the ping manager uses it to decide
            // whether to keep the connection open while we are in the background.
            App.prefs.edit().putLong("last_notification_time", Calendar.getInstance().getTimeInMillis()).apply();

            // A failed connect is ignored, so push handling always completes. The next push or
            // ping can retry.
            try {
                // A connection is only attempted once the user record has a phone number.
                if (AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber())) {
                    XmppManager.getInstance().initConnection(false);
                }
            } catch ( XMPPException e) {
                // ignore
            }
        }
    }

    public static String getPushLog() {
        return pushLog;
    }

}
