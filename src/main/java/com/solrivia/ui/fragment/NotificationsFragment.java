/*
 * Lists received reactions, newest first, in a ListView fed by a CursorLoader over the social
 * provider; tapping a row opens the profile named by the row view's tag. On detach, all received
 * reactions are marked seen before the adapter and list are dropped.
 */
package com.solrivia.ui.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import adapters.NotificationAdapter;

import com.solrivia.app.App;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.InputHelper;

import org.apache.android.xmpp.R;

public final class NotificationsFragment extends SearchableFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private Context context;
	private ListView listView;
	private NotificationAdapter adapter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context, not the activity, backs the loader and the seen-marking in
		// onDetach.
		context = App.context;
		return inflater.inflate(R.layout.reaction_notifications, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.title_notifications);
		// Reported to Analytics as "chats".
		screenTag = "chats";
		final ChatActivity activity = (ChatActivity) getActivity();

		adapter = new NotificationAdapter(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputHelper.hideKeyboard(activity);
				// The row view's tag must hold a String, or the cast fails.
				ChatNavigator.openProfile(activity, (String) v.getTag(), ChatNavigator.OpenSource.FRIEND_LIST);
			}
		});
		listView = (ListView) view.findViewById(R.id.notificationList);
		listView.setAdapter(adapter);
		// Loader ID 0 with no args; LoaderManager reuses an existing loader with that ID and
		// delivers its data again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void configureToolbar(ChatActivity activity) {
		super.configureToolbar(activity);
	}

	@Override
	public final void onDetach() {
		// Runs before super.onDetach while context is still set; the adapter and list are dropped
		// afterwards.
		SocialContract.ReceivedReactions.markAllSeen(context.getContentResolver());
		super.onDetach();
		adapter = null;
		listView = null;
	}

	@Override
	protected final void setSearchHint(String searchText) {
	}

	@Override
	protected final int getSearchHintResId() {
		return R.string.search_input_hint;
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows with reaction_type_received 0 are left out; the rest are sorted by received_at,
		// latest first.
		return new CursorLoader(context, SocialContract.ReceivedReactionsDetails.contentUri, NotificationAdapter.NotificationColumns.columns, "reaction_type_received!=0", null, "received_at DESC");
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		new StringBuilder("onLoadFinished(loader=").append(loader).append(", data=").append(data).append(")");
		adapter.swapCursor(data);
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// Takes the old cursor out of the adapter so it stops reading it once the loader releases
		// it.
		adapter.swapCursor(null);
	}
}
