package com.solrivia.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.ThemeHelper;

/**
 * A list screen whose first row is a search field (headerView, to be added as the list's header).
 * Typing calls onTextChanged; the header shows a spinner until hideProgress is called.
 */
public abstract class SearchableListFragment extends AbstractBaseFragment implements TextWatcher, View.OnClickListener {

	protected View headerView;
	protected EditText searchInput;
	private ProgressBar progress;

	/** The header is built anew for each view, since a list header belongs to one list. */
	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		final LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
		final LinearLayout header = new LinearLayout(inflater.getContext());
		header.setOrientation(LinearLayout.VERTICAL);
		searchInput = new EditText(inflater.getContext());
		searchInput.setSingleLine(true);
		searchInput.addTextChangedListener(this);
		header.addView(searchInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		progress = new ProgressBar(inflater.getContext());
		progress.setIndeterminate(true);
		header.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		headerView = header;
		return inflater;
	}

	/** Underlines the search field in the theme colour. */
	protected void applySearchStyle() {
		if (searchInput != null && searchInput.getBackground() != null) {
			searchInput.getBackground().setColorFilter(ThemeHelper.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/** Hides the loading spinner of the header once the list is loaded. */
	protected void hideProgress() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onThemeChanged() {
		applySearchStyle();
	}

	/** A click anywhere but the search field ends typing. */
	@Override
	public void onClick(View v) {
		if (v != searchInput && getActivity() != null) {
			InputHelper.hideKeyboard(getActivity());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
