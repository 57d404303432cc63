/*
 * Searches for users by name on several search hosts at once and merges what they return.
 * performSearch strips punctuation, needs at least two characters and a live XMPP connection,
 * cancels running searches and starts one SearchTask per host. Each task drops the user's own jid
 * and entries already in the static lastResults, appends the rest there and passes them to the
 * adapter. lastResults is restored into a recreated view and cleared by a new search or a key
 * event. VCard update events reload the avatar of a matching row.
 */
package com.solrivia.ui.fragment.friends;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import adapters.FriendListAdapter;

import app.chat.model.UserRec;

import events.VCardUpdatedEvent;

import com.solrivia.app.AppUtils;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.InputHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.android.xmpp.R;

public class FindFriendsFragment extends AbstractBaseFragment implements View.OnClickListener, KeyEventHandler {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.find_friends, container, false);
	}

	public static FindFriendsFragment newInstance() {
		return createFragment(false, null);
	}

	/**
	 * showToolbar decides whether configureToolbar does anything; a non-empty initialQuery is
	 * placed in the field and searched as soon as the view is created.
	 */
	@NonNull
	public static FindFriendsFragment createFragment(final boolean showToolbar, final String initialQuery) {

		final Bundle args = new Bundle();
		args.putBoolean("showToolbar", showToolbar);
		if (initialQuery != null) {
			args.putString("initialQuery", initialQuery);
		}

		final FindFriendsFragment f = new FindFriendsFragment();
		f.setArguments(args);
		return f;
	}

	private ListView listView;
	View failureContainer;
	TextView failureText;
	private EditText searchField;
	/**
	 * Shown by NoResultMessageRunnable in the no-result message.
	 */
	String lastQuery = "";

	/**
	 * Static, so results outlive this instance and refill a new view in onViewCreated.
	 */
	public static volatile List<String> lastResults;

	@Override
	public void onViewCreated(final View v, final Bundle savedInstanceState) {
		screenTag = "find friends";
		setTitle(R.string.title_find_friends);

		v.findViewById(R.id.search_bt).setOnClickListener(this);

		resultsAdapter = new FriendListAdapter((ChatActivity) getActivity());

		listView = (ListView) v.findViewById(R.id.listview);
		failureContainer = v.findViewById(R.id.failure_mimi_container);
		failureText = (TextView) v.findViewById(R.id.failure_mimi_text);
		listView.setAdapter(resultsAdapter);
		searchField = (EditText) v.findViewById(R.id.searchTitle);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		InputHelper.setMaxLength(searchField, 18);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				final boolean handled;
				// Search, done, or an Enter key-down all start a search; other actions return
				// false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					performSearch();
					handled = true;
				}
				else {

					handled = false;
				}
				return handled;
			}
		});
		refreshConnectionStatus();
		final List<String> results = lastResults;
		if (results != null && !results.isEmpty()) {
			resultsAdapter.setFriends(results);
		}
		final Bundle arguments = getArguments();
		if (arguments != null) {

			final String initialQuery = arguments.getString("initialQuery", null);
			if (AppUtils.isNotEmpty(initialQuery)) {
				searchField.setText(initialQuery);
				performSearch();
			}
		}
	}

	@Override
	public final void onKeyEvent(final int keyCode, final KeyEvent event) {
		// Dropping cached results means the next view starts with an empty list.
		lastResults = null;
		super.onKeyEvent(keyCode, event);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		resultsAdapter = null;
		listView = null;
	}

	@Override
	public final void configureToolbar(@NonNull final ChatActivity activity) {
		// Needs arguments, which createFragment always sets; the toolbar setup runs now and once
		// more after a delay of 1.
		if (getArguments().getBoolean("showToolbar", false)) {
			super.configureToolbar(activity);
			AppUtils.postDelayed(new Runnable() {
				@Override
				public final void run() {
					FindFriendsFragment.super.configureToolbar(activity);
				}
			}, 1);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.search_bt) {
			performSearch();
		}
	}

	private final List<SearchTask> runningTasks = new ArrayList<>();

	private void cancelSearches() {
		// Tasks not yet running are not cancelled, but every task is removed from the list.
		for (final SearchTask task : runningTasks) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
		}
		runningTasks.clear();
	}

	/**
	 * Built once: each of the four listed domains prefixed with "search.".
	 */
	static final List<String> searchUrls = getSearchUrls();

	@NonNull
	private static List<String> getSearchUrls() {
		final List<String> strings = Collections.unmodifiableList(Arrays.asList("main.messenger.example", "na.messenger.example", "sa.messenger.example", "sp.messenger.example"));
		final List<String> l = new ArrayList<>();
		for (final String s : strings) {
			l.add("search." + s);
		}
		return l;
	}

	private void startSearch(final String query) {
		// Each task gets the query as params[0] and its host as params[1]; all run on
		// AppUtils.executor.
		for (final String searchUrl : searchUrls) {
			final SearchTask task = new SearchTask();
			task.executeOnExecutor(AppUtils.executor, query, searchUrl);
			runningTasks.add(task);
		}
	}

	private final class SearchTask extends AsyncTask<String, String, List<String>> {

		@Nullable
		@Override
		protected final List<String> doInBackground(@NonNull final String... params) {
			return RosterManager.searchUsers(params[0], params[1]);
		}

		@Override
		protected final void onPostExecute(@Nullable final List<String> result) {
			List<String> list = result;

			// Removes the current user's own jid, joined from phone number and name, when both are
			// present.
			if (AppUtils.isCollectionNotEmpty(list)) {
				final String phoneNumber = UserRec.getInstance().getPhoneNumber();
				final String name = UserRec.getInstance().name;
				if (AppUtils.isNotEmpty(phoneNumber) && AppUtils.isNotEmpty(name)) {
					list.remove(FriendListAdapter.joinJid(phoneNumber, name));
				}
			}
			if (AppUtils.isCollectionNotEmpty(list)) {
				// The LinkedHashSet removes repeats and keeps order, then entries already in
				// lastResults are dropped, e.g. batch [a,b,a,c] with lastResults [b] gives [a,c].
				final Set<String> s = new LinkedHashSet<>(list);

				if (lastResults != null) {
					for (final String r : list) {
						if (lastResults.contains(r)) {
							s.remove(r);
						}
					}
				}
				list = new ArrayList<>(s);
			}
			// Only a batch with new entries hides the spinner and is added to lastResults.
			if (AppUtils.isCollectionNotEmpty(list)) {
				progressBar.setVisibility(View.INVISIBLE);

				// The first batch becomes lastResults itself, so later batches are added to that
				// same list.
				if (lastResults == null) {
					lastResults = list;
				}
				else {
					lastResults.addAll(list);
				}
				if (resultsAdapter != null) {
					resultsAdapter.setFriends(list);
				}
			}
			else if (lastResults == null && isOnlySearchRunning()) {
				// Shown only when nothing has been found yet and this task is the last one still
				// running.
				AppUtils.postToMainThread(new NoResultMessageRunnable(FindFriendsFragment.this));
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * This task still reports RUNNING while its onPostExecute runs, so a count of one means no
		 * other search is pending.
		 */
		private boolean isOnlySearchRunning() {
			boolean onlySearchRunning = false;
			int runCnt = 0;
			for (final SearchTask t : runningTasks) {
				if (t.getStatus() == AsyncTask.Status.RUNNING) {
					runCnt++;
				}
			}
			if (runCnt == 1) {
				onlySearchRunning = true;
			}
			return onlySearchRunning;
		}
	}

	private FriendListAdapter resultsAdapter;
	private ProgressBar progressBar;

	private void performSearch() {

		// Hides any earlier no-result message before the new search.
		failureContainer.setVisibility(View.GONE);

		String queryStr = "";
		final String query = searchField.getText().toString().trim();
		// Keeps each character not in the punctuation set, e.g. "jo@hn!" becomes "john".
		for (int i = 0; i < query.length(); i++) {
			final char c = query.charAt(i);
			if (!"!@#$%^&*+();<>/?|}{[]=':\"~".contains(String.valueOf(c))) {
				queryStr += c;
			}
		}

		// The cleaned text is written back, so the field shows the query that was sent.
		searchField.setText(queryStr);

		lastQuery = queryStr;
		// A null lastResults lets the first batch of this search start a fresh list.
		lastResults = null;
		if (resultsAdapter != null) {
			resultsAdapter.clearFriends();
		}
		final ChatActivity activity = (ChatActivity) getActivity();
		// Below two characters after cleaning, only a toast is shown; no search is cancelled or
		// started.
		if (queryStr.length() < 2) {
			if (activity != null) {
				Toast.makeText(activity, getString(R.string.name_too_few_chars), Toast.LENGTH_SHORT).show();
			}
		}
		else if (XmppManager.getInstance().isConnected()) {

			// Running searches are cancelled before the new tasks are added to runningTasks.
			cancelSearches();
			startSearch(queryStr);
			progressBar.setVisibility(View.VISIBLE);
			InputHelper.hideKeyboard(activity);
		}
		else {
			DialogUtils.showToast(getString(R.string.no_internet_error));
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEvent(final VCardUpdatedEvent event) {
		AppUtils.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (resultsAdapter != null) {
					final FriendListAdapter adapter = resultsAdapter;
					final String jid = event.jid.toString();
					final WeakReference<FriendListAdapter.ViewHolder> reference = adapter.viewHolders.get(jid);
					if (reference != null) {
						final FriendListAdapter.ViewHolder holder = reference.get();
						if (holder != null && holder.container.getTag().equals(jid)) {
							AvatarUtils.getInstance();
							AvatarUtils.loadAvatar(jid, holder.avatar);
						}
					}
				}
			}
		}, 200);

	}
}
