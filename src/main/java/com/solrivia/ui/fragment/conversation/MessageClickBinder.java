/*
 * Attaches tap and long-press handlers to a message row, reading the row's MessageRec from the
 * view tag when the click happens. A tap records the message key on the adapter and hands the
 * message to the action handler, and a long press opens the actions menu for some types.
 */
package com.solrivia.ui.fragment.conversation;

import android.view.View;

import app.chat.model.MessageRec;
import app.chat.rows.MessageListAdapter;
import app.chat.rows.ViewDecorator;

import com.solrivia.ui.util.MessageActions;

final class MessageClickBinder implements ViewDecorator {
    @Override
    public void decorate(final View view, final MessageListAdapter adapter) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read inside the handler rather than while decorating, because the
                    // row may be bound to another message later.
                    final MessageRec msgRec = (MessageRec) view.getTag();
                    //log
                    new StringBuilder()
                            .append("Message clicked: ")
                            .append(msgRec.uniqueKey);
                    // The tapped key is stored on the adapter before the action handler runs.
                    adapter.dummyMessageId = msgRec.uniqueKey;
                    MessageActions.handleMessageAction(adapter.fragment, msgRec);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MessageRec messageRecItem = (MessageRec) view.getTag();
                    if (messageRecItem != null) {
                        // long-press actions only for these message types
                        if (messageRecItem.type < 6
                                || messageRecItem.type == 14) {
                            MessageActions.showMessageActions(adapter.activity, messageRecItem);
                        }
                    }
                    // Returns true in every case, so the long press is consumed and no plain click
                    // follows it.
                    return true;
                }
            });
        }
    }
}
