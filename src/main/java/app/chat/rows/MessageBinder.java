/*
 * Fills a row's content view; MessageHolder.bind calls it last, after callback and listener.
 */
package app.chat.rows;

import android.view.View;

import app.chat.model.MessageRec;

public interface MessageBinder {
	void bindView(MessageRec rec, View view);
}
