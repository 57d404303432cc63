/*
 * Handles a failure of the forward-target query started by SendToChatFragment: it logs the error
 * message to Crashlytics and, if the fragment still has an activity, shows a generic error toast.
 */
package com.solrivia.ui.fragment.conversation;

import rx.functions.Action1;

import com.crashlytics.android.Crashlytics;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ToastHelper;

import org.apache.android.xmpp.R;

final class SendToChatErrorListener implements Action1 {

	final SendToChatFragment fragment;

	SendToChatErrorListener(final SendToChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void call(final Object result) {
		// The raw Action1 is subscribed as the error callback, so the value is a Throwable.
		final Throwable error = (Throwable) result;
		new StringBuilder("Something went wrong - ").append(error.getMessage());
		Crashlytics.log("Something went wrong - " + error.getMessage());
		final ChatActivity activity = (ChatActivity) fragment.getActivity();
		if (activity != null) {
			ToastHelper.showToast(activity, activity.getString(R.string.generic_error), 0).show();
		}
	}
}
