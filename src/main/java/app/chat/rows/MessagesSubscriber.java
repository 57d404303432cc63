/*
 * Runs when the adapter's message observable is subscribed: it stores the emitter on the adapter
 * for later pushes and emits the current list.
 */
package app.chat.rows;

import rx.Emitter;
import rx.functions.Action1;

final class MessagesSubscriber implements Action1 {
	final MessageListAdapter adapter;

	MessagesSubscriber(MessageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void call(Object o) {
		Emitter subscriber = (Emitter) o;
		adapter.messagesSubscriber = subscriber;
		subscriber.onNext(adapter.messages);
	}
}
