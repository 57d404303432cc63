/*
 * Fills a message row's status text. Received messages and group messages show their formatted
 * creation time, while sent one-to-one messages show a delivery state picked by retryCount.
 */
package com.solrivia.ui.fragment.conversation;

import app.chat.model.MessageRec;
import app.chat.rows.MessageBindCallback;
import app.chat.rows.MessageHolder;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import org.apache.android.xmpp.R;

final class MessageStatusBinder implements MessageBindCallback {
    @Override
    public void onBindCompleted(MessageHolder holder, MessageRec message) {
        // Group status comes from the message's JID, so sent group messages also get the time.
        if (!message.isSent || new Jid(message.jid).isGroup()) {
            if (holder.statusText != null) {
                holder.statusText.setText(AppUtils.formatTime(message.creationDate, ""));
            }
        } else {
            int stringResourceId = 0;
            // retryCount 0 to 3 maps to not sent, sending, sent and delivered; any other value
            // leaves stringResourceId at 0 and the text unchanged.
            switch (message.retryCount) {
                case 0:
                    stringResourceId = R.string.not_sent;
                    break;
                case 1:
                    stringResourceId = R.string.sending;
                    break;
                case 2:
                    stringResourceId = R.string.sent;
                    break;
                case 3:
                    stringResourceId = R.string.delivered;
                    break;
            }

            if (stringResourceId != 0 && holder.statusText != null) {
                holder.statusText.setText(App.context.getString(stringResourceId));
            }
        }
    }
}
