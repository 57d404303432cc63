/*
 * Told by MessageHolder.bind first, once a row's shared views are bound.
 */
package app.chat.rows;

import app.chat.model.MessageRec;

public interface MessageBindCallback {
	void onBindCompleted(MessageHolder holder, MessageRec rec);
}
