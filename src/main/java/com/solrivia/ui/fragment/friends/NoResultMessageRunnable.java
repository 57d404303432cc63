/*
 * Shows FindFriendsFragment's failure panel with a message naming the last query and a try-again
 * hint; a SearchTask posts it to the main thread when nothing was found.
 */
package com.solrivia.ui.fragment.friends;

import android.view.View;

import com.solrivia.app.App;

import org.apache.android.xmpp.R;

final class NoResultMessageRunnable implements Runnable {

	final FindFriendsFragment fragment;

	NoResultMessageRunnable(final FindFriendsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.failureText.setText(
				App.context.getString(R.string.friends_search_no_result_message, fragment.lastQuery) + '\n' + App.context.getString(R.string.friends_search_try_again));
		fragment.failureContainer.setVisibility(View.VISIBLE);
	}
}
