/*
 * Hides the soft keyboard through InputHelper whenever the chat list's scroll state changes, while
 * scroll position updates are ignored.
 */
package com.solrivia.ui.util;

import android.widget.AbsListView;

import com.solrivia.ui.activity.ChatActivity;

public final class ChatScrollListener implements AbsListView.OnScrollListener {
	final ChatActivity activity;


	public ChatScrollListener(final ChatActivity activity) {
		this.activity = activity;
	}


	/** {@inheritDoc} */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}


	/** {@inheritDoc} */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// scrollState is not checked, so this also runs when scrolling stops, not only when it
		// starts.
		InputHelper.hideKeyboard(activity);
	}


} // class ChatScrollListener
