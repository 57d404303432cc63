/*
 * Notified by MessageHolder.bind after the bind callback, with holder and record.
 */
package app.chat.rows;

import app.chat.model.MessageRec;

public interface MessageBindListener {
	void onBind(MessageHolder holder, MessageRec rec);
}
