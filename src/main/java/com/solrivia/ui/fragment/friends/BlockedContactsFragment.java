/*
 * Shows the contacts that RosterTable reports as blocked in a searchable, checkable list and
 * unblocks the checked ones. onViewCreated builds the list and starts LoadBlockedListTask on
 * AppUtils.executor; its result either fills the adapter or reveals the empty message.
 * updateCheckedCountButtons posts a SaveButtonLabel to the main thread to relabel the save button
 * with the checked count. Tapping save runs UnblockContactsTask, which unblocks the selected
 * contacts off the main thread and then navigates back.
 */
package com.solrivia.ui.fragment.friends;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.chat.model.ContactRec;
import app.database.RosterTable;

import adapters.FilterableAdapter;
import adapters.GroupMemberAdapter;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.BlockingManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.SearchableListFragment;
import com.solrivia.ui.util.ChatScrollListener;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import java.util.List;

import org.apache.android.xmpp.R;

public final class BlockedContactsFragment extends SearchableListFragment implements View.OnClickListener {
	private GroupMemberAdapter blockedAdapter;
	private LoadBlockedListTask loadTask;
	private UnblockContactsTask unblockTask;
	
	private View footerView;

    private View emptyMessage;

    JButton saveButton;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because it is only attached later, as a footer row of the list
		// in onViewCreated.
		footerView = inflater.inflate(R.layout.empty_row, null, false);
		return inflater.inflate(R.layout.block_layout, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
    	final ChatActivity activity = (ChatActivity)getActivity();
    	
    	screenTag = "blocked contacts";
    	
		setTitle(R.string.settings_blocked_contacts);

		blockedAdapter = new GroupMemberAdapter(getActivity(), this);
		
		ListView listView = (ListView)view.findViewById(R.id.blocklist);

        // Header and footer are added before setAdapter, which older Android ListView versions
        // require; headerView comes from the superclass.
        listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(new ChatScrollListener(activity));
		listView.setAdapter(blockedAdapter);
		
		saveButton = (JButton)view.findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);
		
		saveButton.setDrawable(ThemeHelper.getButtonBackground(getActivity()));
		
		searchInput.setHint(getString(R.string.search_input_hint));
		applySearchStyle();
		
		// cancel(true) stops a load left running from an earlier view, and a cancelled AsyncTask
		// never reaches onPostExecute, so it cannot fill the new adapter.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		
		loadTask = new LoadBlockedListTask();
		loadTask.executeOnExecutor(AppUtils.executor);

        // Looked up after the load starts, but onPostExecute runs on the main thread only after
        // this method returns, so the field is set by the time it is read.
        emptyMessage = view.findViewById(R.id.empty_block_list_message);

        refreshConnectionStatus();
	}
	
	@Override
    public final void onClick(View v) {
		super.onClick(v);

		if (v.getId() == R.id.save_button) {
			// A tap while an unblock is still running is ignored, so the same contacts are not
			// unblocked twice at once.
			if (unblockTask == null || unblockTask.getStatus() != AsyncTask.Status.RUNNING) {
				unblockTask = new UnblockContactsTask();
				unblockTask.execute();
			}
		}
	}
	
	@Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    	// After the base search handling, the typed text filters the blocked list.
    	super.onTextChanged(s, start, before, count);
    	((FilterableAdapter)blockedAdapter).filterByQuery(s.toString());
    }
	
	/** The adapter's checked count changed: the save button shows it. */
	public final void updateCheckedCountButtons(int count) {
		// Posted because this may be called off the main thread; the count is captured now, so
		// later calls queue their own labels in order.
		AppUtils.postToMainThread(new SaveButtonLabel(this, count));
	}

	private final class UnblockContactsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected final Void doInBackground(Void... params) {
			// Runs on a background thread; only entries whose isSelected flag is set are passed to
			// BlockingManager.unblock.
			List<ContactRec> checkedFriends = ((GroupMemberAdapter)blockedAdapter).getCheckedFriends();
			
			for (ContactRec friend : checkedFriends) {
				if (friend.isSelected) {
					BlockingManager.unblock(friend.jid);
				}
			}
			
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void result) {
			// getActivity is null if the fragment was detached during the work; then no navigation
			// happens.
			ChatActivity activity = (ChatActivity)getActivity();
			if (activity != null) {
				activity.onBackNavigate();
			}
		}
	}

	private final class LoadBlockedListTask extends AsyncTask<Void, Void, List<ContactRec>> {
		@Override
		protected final List<ContactRec> doInBackground(Void... params) {
			return RosterTable.getBlockedContacts();
		}
		
		@Override
		protected final void onPostExecute(List<ContactRec> result) {
			// Only a null result shows the empty message; an empty but non-null list goes to the
			// adapter like any other.
			if (result == null) {
                hideProgress();
                emptyMessage.setVisibility(View.VISIBLE);
			} else {
                hideProgress();

				blockedAdapter.updateFriends(result);
			}
		}
	}

	private static final class SaveButtonLabel implements Runnable {

		SaveButtonLabel(final BlockedContactsFragment blockedContactsFragment, final int count) {
			this.fragment = blockedContactsFragment;
			this.count = count;
		}

		final BlockedContactsFragment fragment;
		final int count;

		@Override
		public final void run() {
			// getString throws IllegalStateException when the fragment is not attached to an
			// activity; that case is logged instead of crashing. With count 3 the button shows the
			// unblock label followed by " (3)"; with 0 it becomes INVISIBLE, keeping its layout
			// space.
			if (!fragment.isDetached()) {
				try {
					if (count > 0) {
						fragment.saveButton.setVisibility(View.VISIBLE);
						fragment.saveButton.setText(fragment.getString(R.string.unblock) + " (" + AppUtils.formatInt(count) + ")");
					} else {
						fragment.saveButton.setVisibility(View.INVISIBLE);
						fragment.saveButton.setText(fragment.getString(R.string.unblock));
					}
				} catch (IllegalStateException e) {
					com.crashlytics.android.Crashlytics.logException(e);
				}
			}
		}
	}
}
