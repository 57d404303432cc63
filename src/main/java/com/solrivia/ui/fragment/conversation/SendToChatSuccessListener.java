/*
 * Takes the list collected in SendToChatFragment.onResume, delivered on the main thread, and
 * replaces the adapter's chats with it before redrawing.
 */
package com.solrivia.ui.fragment.conversation;

import rx.functions.Action1;

import adapters.SendToChatAdapter;

import java.util.List;

final class SendToChatSuccessListener implements Action1 {

	final SendToChatFragment fragment;

	SendToChatSuccessListener(final SendToChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void call(final Object result) {
		final List<String> list = (List<String>) result;
		final SendToChatAdapter adapter = fragment.adapter;
		adapter.chats.clear();
		adapter.chats.addAll(list);
		adapter.notifyDataSetChanged();
	}
}
