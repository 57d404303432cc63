package app.chat.rows;

import java.util.List;

final class LoaderStarter implements em.b_2 {
	final MessageListAdapter adapter;
	final List messages;
	
	LoaderStarter(MessageListAdapter adapter, List messages) {
		this.adapter = adapter;
		this.messages = messages;
	}

	@Override
	public void a(Object o) {
		ei.d_2 subscriber = (ei.d_2) o;
		CursorCallbacks callbacks = new CursorCallbacks(this, subscriber);
		adapter.fragment.getLoaderManager().initLoader(0, null, callbacks);
	}
}
