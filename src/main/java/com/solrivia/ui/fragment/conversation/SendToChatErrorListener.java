package com.solrivia.ui.fragment.conversation;

import com.crashlytics.android.a_2;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ToastHelper;

import org.apache.android.xmpp.R;

/**
 * Records the error message. If the fragment is still attached, it shows a generic error toast.
 */
final class SendToChatErrorListener implements em.b_2 {

	final SendToChatFragment fragment;

	SendToChatErrorListener(final SendToChatFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void a(final Object result) {
		final Throwable error = (Throwable) result;
		new StringBuilder("Something went wrong - ").append(error.getMessage());
		a_2.a("Something went wrong - " + error.getMessage());
		final ChatActivity activity = (ChatActivity) fragment.getActivity();
		// The activity is null once detached, and then the toast is skipped.
		if (activity != null) {
			ToastHelper.showToast(activity, activity.getString(R.string.generic_error), 0).show();
		}
	}
}
