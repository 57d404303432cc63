package app.chat.rows;

import java.util.List;

import rx.Emitter;
import rx.functions.Action1;

final class LoaderStarter implements Action1 {
	final MessageListAdapter adapter;
	final List messages;
	
	LoaderStarter(MessageListAdapter adapter, List messages) {
		this.adapter = adapter;
		this.messages = messages;
	}

	@Override
	public void call(Object o) {
		Emitter subscriber = (Emitter) o;
		CursorCallbacks callbacks = new CursorCallbacks(this, subscriber);
		adapter.fragment.getLoaderManager().initLoader(0, null, callbacks);
	}
}
