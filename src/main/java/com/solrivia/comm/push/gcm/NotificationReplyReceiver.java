/*
 * Handles the inline-reply broadcast from a notification: for the reply action, it reads the typed
 * text from the remote-input results, sends it as a message to the jid carried in the intent, and
 * then cancels every notification. It sets the suppression flag before sending, so nothing new is
 * shown while the reply goes out.
 */
package com.solrivia.comm.push.gcm;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.chat.model.MessageRec;
import app.profile.Jid;

import com.solrivia.app.AppUtils;
import com.solrivia.app.PushNotifications;
import com.solrivia.comm.xmpp.managers.MessageSender;

/**
 * Receiver that handles remote inputs (like inline replies) in notifications.
 */
public class NotificationReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("org.apache.android.xmpp.ACTION_REPLY".equals(intent.getAction())) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            // This stays null if the intent has no remote-input results or no "reply_message"
            // entry.
            String replyMessage = null;

            if (remoteInput != null) {
                CharSequence s = remoteInput.getCharSequence("reply_message");
                if (s != null) {
                    replyMessage = s.toString();
                }
            }

            if (AppUtils.isNotBlank(replyMessage)) {
                PushNotifications.suppressAll = true; // Do not show any notifications after this

                // Send the reply
                String destination = intent.getStringExtra("jid");

                // The recipient comes from the intent's "jid" extra, set when the notification was
                // built.
                MessageRec msg = MessageSender.createMessage(replyMessage, new Jid(destination), 0);
                MessageSender.sendMessage(msg, false);

                // Cancel all notifications
                PushNotifications.cancelAllNotifications();
            }
        }
    }
}
