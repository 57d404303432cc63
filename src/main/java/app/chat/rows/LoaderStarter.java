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
		// A new loader for each list: an old one would hand its earlier cursor to the new callbacks,
		// and they would act again on downloads finished before.
		adapter.fragment.getLoaderManager().destroyLoader(0);
		adapter.fragment.getLoaderManager().initLoader(0, null, callbacks);
	}
}
