package app.chat.rows;

import com.solrivia.app.AppUtils;

final class NotifyObserver implements ei.f_2 {
	final MessageListAdapter adapter;

	NotifyObserver(MessageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void a() {
		throw new IllegalStateException("Should never complete!");
	}

	@Override
	public void a(final Throwable e) {
	}

	@Override
	public void a_(Object messages) {
		AppUtils.postToMainThread(new NotifyRunnable(this));
	}
}
