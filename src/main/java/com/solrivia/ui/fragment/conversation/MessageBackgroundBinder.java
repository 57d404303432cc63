/*
 * Clears the background resource of each bound message view, so a reused row keeps no earlier
 * background.
 */
package com.solrivia.ui.fragment.conversation;

import android.view.View;

import app.chat.model.MessageRec;
import app.chat.rows.MessageBinder;

final class MessageBackgroundBinder implements MessageBinder {
    @Override
    public void bindView(MessageRec messageRec, View view) {
        view.setBackgroundResource(0);
    }
}
