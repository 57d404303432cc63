package com.solrivia.ui.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;
import com.solrivia.ui.fragment.friends.FriendsListFragment;
import com.solrivia.ui.fragment.profile.MeFragment;

import org.apache.android.xmpp.R;

/**
 * The home screen: a pager of four tabs, 0 chats, 1 friends, 2 community (people nearby), 3 me.
 * The toolbar follows the page that is shown.
 */
public final class MainPagerFragment extends AbstractBaseFragment {

	/** A page that reloads its content when it is shown. */
	public interface Refreshable {
		void refresh();
	}

	private static final int[] TAB_TITLES = { R.string.chats, R.string.friends,
			R.string.retention_button_people, R.string.my_profile };

	private ViewPager pager;
	private TabLayout tabs;
	private HomePagerAdapter adapter;
	private int pendingPage = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		tabs = new TabLayout(inflater.getContext());
		root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		pager = new ViewPager(inflater.getContext());
		pager.setId(View.generateViewId());
		// Set before the pager has an adapter: set later, it would lay out the pages at once, and
		// a home screen made while the activity shows (clearBackStack) is made while its fragment
		// manager runs transactions, which the pages' transaction cannot join.
		pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
		root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new HomePagerAdapter();
		pager.setAdapter(adapter);
		tabs.setupWithViewPager(pager);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Fragment page = getPage(position);
				if (page instanceof Refreshable) {
					((Refreshable) page).refresh();
				}
				installMenu((ChatActivity) getActivity(), page);
			}
		});
		if (pendingPage >= 0) {
			pager.setCurrentItem(pendingPage, false);
			pendingPage = -1;
		}
	}

	@Override
	public void onDestroyView() {
		// the pages sit in the activity's fragment manager: they go with the home screen, so that
		// none of them resumes under a screen that replaced it
		FragmentTransaction removal = getFragmentManager().beginTransaction();
		for (int position = 0; position < TAB_TITLES.length; position++) {
			Fragment page = getPage(position);
			if (page != null) {
				removal.remove(page);
			}
		}
		removal.commitAllowingStateLoss();
		pager = null;
		tabs = null;
		super.onDestroyView();
	}

	/**
	 * Shows the tab at this index. Before the view exists the tab is shown once it does.
	 */
	public void showPage(int page) {
		if (page < 0 || page >= TAB_TITLES.length) {
			return;
		}
		if (pager == null) {
			pendingPage = page;
		} else {
			pager.setCurrentItem(page);
		}
	}

	/** The page fragment at this index, or null before it is created. */
	public Fragment getPage(int position) {
		if (pager == null) {
			return null;
		}
		return getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}

	/** The home screen's toolbar is the shown page's toolbar. */
	@Override
	public void applyTheme(ChatActivity activity) {
		super.applyTheme(activity);
		Fragment page = pager == null ? null : getPage(pager.getCurrentItem());
		if (page instanceof AbstractBaseFragment) {
			((AbstractBaseFragment) page).applyTheme(activity);
		}
		installMenu(activity, page);
	}

	/** The community page's toolbar menu opens its filter; the other pages have none. */
	private static void installMenu(ChatActivity activity, Fragment page) {
		if (page instanceof PeopleOverviewFragment) {
			activity.toolbarHelper.inflateMenu(R.menu.community_menu,
					PeopleOverviewFragment.createMenuItemListener(activity));
		} else {
			activity.toolbarHelper.toolbar.getMenu().removeItem(R.id.filter);
		}
		// the toolbar's search field serves the page shown (the community's opens Find friends)
		if (page instanceof SearchableFragment) {
			((SearchableFragment) page).setupSearchView();
		}
	}

	private final class HomePagerAdapter extends FragmentPagerAdapter {
		HomePagerAdapter() {
			super(getFragmentManager());
		}

		private Object primaryPage;

		@Override
		public Fragment getItem(int position) {
			Fragment page;
			switch (position) {
			case 0:
				page = new ConversationListFragment();
				break;
			case 1:
				page = new FriendsListFragment();
				break;
			case 2:
				page = new PeopleOverviewFragment();
				break;
			default:
				page = new MeFragment();
				break;
			}
			// Pages kept alive off screen must not take the toolbar when they resume; the shown
			// page gets it through setPrimaryItem and applyTheme.
			Bundle args = new Bundle();
			args.putBoolean("doNotRestoreToolbarOnResume", true);
			page.setArguments(args);
			return page;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			ChatActivity activity = (ChatActivity) getActivity();
			// a page is themed once its view is there (a stored theme tints its views)
			if (object != primaryPage && activity != null && ((Fragment) object).getView() != null) {
				primaryPage = object;
				activity.onFragmentAttached((Fragment) object);
			}
		}

		@Override
		public int getCount() {
			return TAB_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TAB_TITLES[position]);
		}
	}
}
