/*
 * Fills a message_bubble preview layout with sample values: a delivered label, today's date in the
 * default date format, and the current font size and chat background. updateTextSize and
 * updateBackground reread those global settings, so callers invoke them after a setting changes to
 * refresh the preview.
 */
package com.solrivia.ui.util;

import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.android.xmpp.R;

import app.theme.ChatBackground;

/**
 * Contains the view labels from the
 * message_bubble and displays an example of the message text you'll see.
 */
public final class MessageBubble
{
    private final View itemView;
    private final TextView messageText;

    public MessageBubble(final View itemView)
    {
        super();
        this.itemView = itemView;
        this.messageText = (TextView) this.itemView.findViewById(R.id.message_bubble);

        final TextView label = (TextView) this.itemView.findViewById(R.id.received_status);
        label.setText(R.string.delivered);
        updateTextSize();

        ((TextView) this.itemView.findViewById(R.id.date_separator))
          .setText(SimpleDateFormat.getDateInstance().format(new Date()));
        updateBackground();
    }

    public final void updateTextSize()
    {
        messageText.setTextSize(FontSize.getFontSize());
    }

    public final void updateBackground()
    {
        itemView.setBackgroundColor(ChatBackground.getColor());
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public final void setMessageText(final int respId)
    {
        this.messageText.setText(respId);
    }
}
