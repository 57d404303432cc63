/*
 * Ends the adapter's message chain: each emitted list posts a NotifyRunnable to the main thread,
 * errors are ignored and completion throws.
 */
package app.chat.rows;

import com.solrivia.app.AppUtils;

import rx.Observer;

final class NotifyObserver implements Observer {
	final MessageListAdapter adapter;

	NotifyObserver(MessageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCompleted() {
		throw new IllegalStateException("Should never complete!");
	}

	@Override
	public void onError(final Throwable e) {
	}

	@Override
	public void onNext(Object messages) {
		AppUtils.postToMainThread(new NotifyRunnable(this));
	}
}
