/*
 * Runs on the main thread to tell the observer's adapter that its data changed.
 */
package app.chat.rows;

final class NotifyRunnable implements Runnable {
	final NotifyObserver observer;

	NotifyRunnable(NotifyObserver no) {
		observer = no;
	}

	@Override
	public void run() {
		observer.adapter.notifyDataSetChanged();
	}
}
