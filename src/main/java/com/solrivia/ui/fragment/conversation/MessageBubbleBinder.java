package com.solrivia.ui.fragment.conversation;

import android.view.View;

import app.chat.model.MessageRec;
import app.chat.rows.MessageBinder;

/** Puts the chat bubble behind a row's content: theme-tinted for sent messages, white for received ones. */
final class MessageBubbleBinder implements MessageBinder {
    @Override
    public void bindView(MessageRec messageRec, View view) {
        view.setBackground(messageRec.isSent ? ConversationFragment.getDefaultBubbleDrawable()
                : ConversationFragment.getWhiteBubbleDrawable());
    }
}
