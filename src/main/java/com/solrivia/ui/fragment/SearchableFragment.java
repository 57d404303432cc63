package com.solrivia.ui.fragment;

import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.InputHelper;

import org.apache.android.xmpp.R;

/**
 * A screen with a search field in the toolbar (menu item R.id.search). Typing calls
 * onSearchTextChanged, which searches the current tab; the search key calls onQuerySubmit.
 */
public abstract class SearchableFragment extends AbstractBaseFragment {

	/** Hides the keyboard when the search field loses focus. */
	protected final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus && getActivity() != null) {
				InputHelper.hideKeyboard(getActivity());
			}
		}
	};

	/** The hint shown in the empty search field, 0 for none. */
	protected int getSearchHintResId() {
		return 0;
	}

	/** Filters the shown content by the query. */
	protected void searchCurrentTab(String query) {
	}

	/** Called on every change of the search text; returns true when handled. */
	public boolean onSearchTextChanged(String query) {
		searchCurrentTab(query);
		return true;
	}

	/** Called when the search key is pressed; returns true when handled. */
	public boolean onQuerySubmit(String query) {
		return false;
	}

	protected View.OnFocusChangeListener getFocusChangeListener() {
		return focusChangeListener;
	}

	/** Re-tints the screen's tabs and buttons in the theme colour. */
	protected void updateTabTint() {
	}

	@Override
	public void onThemeChanged() {
		updateTabTint();
	}

	public final SearchView getSearchView() {
		final ChatActivity activity = (ChatActivity) getActivity();
		return activity == null ? null : activity.toolbarHelper.getSearchView();
	}

	protected void setSearchHint(String hint) {
		final SearchView searchView = getSearchView();
		if (searchView != null) {
			searchView.setQueryHint(hint);
		}
	}

	/** Empties the search field without searching. */
	protected void clearSearchState() {
		final SearchView searchView = getSearchView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setQuery("", false);
			searchView.clearFocus();
			setupSearchView();
		}
	}

	@Override
	public void configureToolbar(ChatActivity activity) {
		super.configureToolbar(activity);
		setupSearchView();
	}

	/** Puts the search field into the toolbar and connects it to this screen. */
	protected void setupSearchView() {
		final ChatActivity activity = (ChatActivity) getActivity();
		if (activity == null || activity.toolbarHelper == null) {
			return;
		}
		SearchView searchView = activity.toolbarHelper.getSearchView();
		if (searchView == null) {
			final MenuItem item = activity.toolbarHelper.toolbar.getMenu().add(Menu.NONE, R.id.search, Menu.NONE, "");
			searchView = new SearchView(activity);
			item.setActionView(searchView);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		final int hint = getSearchHintResId();
		if (hint != 0) {
			setSearchHint(getString(hint));
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return onQuerySubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String query) {
				return onSearchTextChanged(query);
			}
		});
		searchView.setOnQueryTextFocusChangeListener(getFocusChangeListener());
	}
}
