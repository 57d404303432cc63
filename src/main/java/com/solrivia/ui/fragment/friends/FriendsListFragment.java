/*
 * Shows the main friends screen: two tabs over one ContactListAdapter, with search, an empty
 * placeholder, a header banner and a group-creation button. A static block registers roster, MUC
 * member and vcard triggers; onViewCreated attaches this fragment to them, and
 * ensureRefreshRunning starts the refresh thread that shares the same key. refreshFriendList takes
 * full lists or insert, update and delete sets, holds back plain inserts while a contact sync
 * runs, and posts the changes to the main thread. There the adapter absorbs them and the selected
 * tab's applyTo redraws the placeholder and banner and restores the scroll position. A local
 * broadcast receiver follows phonebook import progress and flushes held inserts when it sees the
 * finishing status.
 */
package com.solrivia.ui.fragment.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.chat.model.ContactRec;
import app.context.CreateGroupFragment;
import app.database.MucMemberTable;
import app.database.RosterTable;
import app.database.TriggerManager;
import app.database.VcardTable;

import adapters.ContactListAdapter;

import events.ConnectionChangeEvent;
import events.RefreshEvent;

import ce.ColumnUtils;
import ce.Trigger;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.service.FriendService;
import com.solrivia.service.contacts.ContactSyncService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.FriendOptionsDialog;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.SearchableFragment;
import com.solrivia.ui.util.ResultCallback;
import com.solrivia.ui.util.ThemeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.android.xmpp.R;

public class FriendsListFragment extends SearchableFragment 
        implements KeyEventHandler, MainPagerFragment.Refreshable, ResultCallback {

	/**
	 * Constants are declared in the same order as the tabs are added, so values()[position] maps a
	 * tab position back to its constant.
	 */
	enum FriendsTab {
        SOLRIVIA(R.string.title_friends, R.string.find_more_friends) {
            @Override
            protected void loadAdapter(ContactListAdapter adapter) {
                adapter.showSolriviaOnly();
            }

            @Override
            public void filterAdapter(String query, ContactListAdapter adapter) {
                adapter.filterSolriviaByQuery(query);
            }
        },
        GROUP(R.string.title_group, R.string.start_group) {
            @Override
            protected void loadAdapter(ContactListAdapter adapter) {
                adapter.showAvailableOnly();
            }

            @Override
            public void filterAdapter(String query, ContactListAdapter adapter) {
                adapter.filterAvailableByQuery(query);
            }
        };

        private final int titleRes;
        private final int hintRes;
        /**
         * Enum constants are singletons, so this listener is shared by every fragment instance;
         * onViewCreated overwrites it each time, and it stays null until the first call.
         */
        private View.OnClickListener clickListener;

        FriendsTab(int titleRes, int hintRes) {
            this.titleRes = titleRes;
            this.hintRes = hintRes;
        }

        protected abstract void loadAdapter(ContactListAdapter adapter);
        public abstract void filterAdapter(String query, ContactListAdapter adapter);

        /**
         * Loads the tab's subset into the shared adapter, switches between list and placeholder,
         * and restores the scroll position stored under tabIndex.
         */
        protected void applyTo(ContactListAdapter adapter, FriendsListFragment fragment, int tabIndex) {
            loadAdapter(adapter);

            // The adapter's own count excludes the list header, so zero means no rows for this
            // tab; the placeholder button then shows this tab's hint and listener.
            if (adapter.getCount() == 0) {
                fragment.listView.setVisibility(View.GONE);
                fragment.emptyPlaceholder.setVisibility(View.VISIBLE);
                fragment.emptyButton.setText(hintRes);
                fragment.emptyButton.setOnClickListener(clickListener);
            } else {
                fragment.emptyPlaceholder.setVisibility(View.GONE);
                fragment.listView.setVisibility(View.VISIBLE);
            }

            // The banner logo is set again on each apply, and the banner container stays visible
            // only while the adapter reports a pending filter.
            if (adapter.isFilterPending()) {
                Drawable solriviaLogo = ThemeHelper.getDrawableCompat(R.drawable.solrivia_out_grey);

                ImageView imageLogo = (ImageView)fragment.headerBanner.findViewById(R.id.banner_logo);
                imageLogo.setImageDrawable(solriviaLogo);

                fragment.headerBanner.findViewById(R.id.banner_container).setVisibility(View.VISIBLE);
            } else if (fragment.headerBanner != null) {
                fragment.headerBanner.findViewById(R.id.banner_container).setVisibility(View.GONE);
            }

            // Positions are saved when a tab is unselected and before each refresh. They come from
            // getFirstVisiblePosition, which counts the header view, so restoring with
            // setSelection stays consistent. An unseen tab starts at 0.
            if (fragment.tabScrollPositions.containsKey(tabIndex)) {
                fragment.listView.setSelection(fragment.tabScrollPositions.get(tabIndex));
            } else {
                fragment.listView.setSelection(0);
            }
        }
    }

	

    /**
     * The same key names the triggers and the refresh thread started in ensureRefreshRunning.
     */
    private static final String TRIGGER_KEY = "FriendsListRefresh";
	private static final String FRAGMENT_NAME = FriendsListFragment.class.getSimpleName();

	static {
        // Runs once when the class loads, so the triggers exist before any instance reaches
        // onViewCreated; each closure kind gets three triggers, one per table. Names built by
        // closureKey are later used to look them up.
        for (ColumnUtils.ClosureKind kind: ColumnUtils.kinds) {
        	TriggerManager.register(new Trigger(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, RosterTable.table), kind, RosterTable.getInstance()));
        	TriggerManager.register(new Trigger(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, MucMemberTable.table), kind, MucMemberTable.getInstance()));
        	TriggerManager.register(new Trigger(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, VcardTable.table), kind, VcardTable.getInstance()));
        }
	}
    ContactListAdapter adapter;
    ListView listView;

    private View emptyPlaceholder;
    private Button emptyButton;

    private View headerBanner;
    /**
     * Maps a tab position to the first visible list position saved for it, header included.
     */
    public HashMap<Integer, Integer> tabScrollPositions = new HashMap<>();
    private TabLayout tabLayout;

    private Thread refreshThread;

    FloatingActionButton fab;

    BroadcastReceiver syncReceiver;
    ProgressBar importProgress;
    View phonebookBanner;

    /**
     * Inserts held back while a contact sync runs; they are applied once more than ten are waiting
     * or when the sync reports its finishing status.
     */
    final Set<ContactRec> pendingInserts = new HashSet<>();
    /**
     * Last connection status seen; -1 never equals 3, so the first status-3 event after onResume
     * always refreshes the adapter.
     */
    private int lastSyncStatus;

    /*
     * LIFE CYCLE METHODS
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance survives activity recreation, so tabScrollPositions, pendingInserts
        // and the adapter persist while the view is rebuilt.
        setRetainInstance(true);
        return inflater.inflate(R.layout.friends_list, null, false);
    }

    @Override
    public final void configureToolbar(ChatActivity activity) {}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	screenTag = "friends";
    	
        super.onViewCreated(view, savedInstanceState);

        for (ColumnUtils.ClosureKind kind: ColumnUtils.kinds) {
        	// The lookup relies on the static block having registered every name; attaching
        	// happens on each view creation.
        	TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, RosterTable.table)).attach(this);
        	TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, MucMemberTable.table)).attach(this);
        	TriggerManager.getInstance().triggersByName.get(ColumnUtils.closureKey(TRIGGER_KEY, FRAGMENT_NAME, kind, VcardTable.table)).attach(this);
        }

        listView = ((ListView)view.findViewById(R.id.solrivia_1_friends));

        emptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        emptyButton = (Button)view.findViewById(R.id.empty_placeholder_button);

        tabLayout = (TabLayout)view.findViewById(R.id.tabs);

        fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity)getActivity()).addFragment(new CreateGroupFragment(), true);
            }
        });
        fab.setVisibility(View.GONE);

        adapter = new ContactListAdapter((ChatActivity)getActivity(), this);

        // Inflated with the application context and no parent, since it becomes a list header.
        headerBanner = LayoutInflater.from(App.context).inflate(R.layout.jonglaout_banner, null);

        Drawable solriviaLogo = ThemeHelper.getDrawableCompat(R.drawable.solrivia_out_grey);

        ImageView imageLogo = (ImageView)headerBanner.findViewById(R.id.banner_logo);
        imageLogo.setImageDrawable(solriviaLogo);

        // The banner takes list position 0, so setSelection(0) in applyTo scrolls to the top with
        // the banner showing.
        listView.addHeaderView(headerBanner);

        listView.setAdapter(adapter);
        
        for (FriendsTab f: FriendsTab.values()) {
        	tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(f.titleRes).toUpperCase()).setCustomView(R.layout.subtab));
        }
        
        // The TabLayout's first child is the strip that holds the tab views; the GROUP tab's view
        // gets 12 dp of right padding.
        ViewGroup slidingTabStrip = (ViewGroup)tabLayout.getChildAt(0);
        int smallMargin = AppUtils.dpToPx(12);

        View fakeTab = slidingTabStrip.getChildAt(FriendsTab.GROUP.ordinal());
        fakeTab.setPadding(0, 0, smallMargin, 0);
        
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab selectedTab) {
				clearSearchState();
				
				FriendsTab tab = FriendsTab.values()[selectedTab.getPosition()];
				
				// FAB shows only on the group tab; it starts hidden (224) because SOLRIVIA is the
				// first tab.
				fab.setVisibility(FriendsTab.GROUP.equals(tab) ? View.VISIBLE : View.GONE);
				
				tab.applyTo(adapter, FriendsListFragment.this, selectedTab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab unselectedTab) {
				// The position is saved on leaving a tab so applyTo can restore it when the tab is
				// selected again.
				tabScrollPositions.put(unselectedTab.getPosition(), listView.getFirstVisiblePosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
        });

        View.OnClickListener solriviaClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatActivity activity = (ChatActivity)getActivity();
                if (activity != null) {
                    activity.homeFragment.showPage(2);
                }
            }
        };

        View.OnClickListener groupClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatActivity activity = (ChatActivity)getActivity();
                if (activity != null) {
                    activity.addFragment(new CreateGroupFragment(), true);
                }
            }
        };

        FriendsTab.SOLRIVIA.clickListener = solriviaClick;
        FriendsTab.GROUP.clickListener = groupClick;
        
        refreshConnectionStatus();
        onThemeChanged();
        
        // Progress tracking is set up only if a sync has happened before this view is created;
        // otherwise there is no receiver and no flush on sync end.
        if (ContactSyncService.hasSynced()) {
            phonebookBanner = view.findViewById(R.id.phonebook_import_banner);
            importProgress = ((ProgressBar)view.findViewById(R.id.phonebook_import_progress));
            importProgress.setMax(100);
            importProgress.setProgress(0);

            syncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (importProgress != null) {
                                // The progress extra defaults to 1 when missing. Status 2 shows
                                // the banner only while hasSynced holds; status 3 hides it,
                                // applies held inserts from a copy and then clears the set, and
                                // stops listening.
                                importProgress.setProgress(intent.getIntExtra("contacts_sync_progress", 1));
                                boolean running = intent.getIntExtra("contacts_sync_progress_status", 1) == 2;
                                if (running && ContactSyncService.hasSynced()) {
                                    phonebookBanner.setVisibility(View.VISIBLE);
                                } else if (intent.getIntExtra("contacts_sync_progress_status", 1) == 3) {
                                    phonebookBanner.setVisibility(View.GONE);

                                    if (AppUtils.isCollectionNotEmpty(pendingInserts)) {
                                        // A copy is passed because the set is cleared right away
                                        // while refreshFriendList may still use its argument later
                                        // on the main thread.
                                        refreshFriendList(null, new HashSet<>(pendingInserts), null, null);
                                        pendingInserts.clear();
                                    }

                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
                                }
                            }
                        }
                    });
                }
            };

            // Registered with a filter on the same action name as the progress extra;
            // onDestroyView unregisters it if it is still set.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("contacts_sync_progress"));
        }
    }

    @Override
    @SuppressLint("NewApi")
    public final void onThemeChanged() {
        // The button tint follows the current theme color and is applied again whenever the theme
        // changes.
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getThemeColor()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Started from both onStart and RefreshEvent, so the refresh thread resumes after the
        // fragment becomes visible again.
        ensureRefreshRunning();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The roster sync request is sent on every resume; resetting the status ensures the next
        // status-3 event triggers a full refresh.
        lastSyncStatus = -1;
        FriendService.startAction("com.solrivia.service.profile.SYNCHROSTER");
    }

    private void ensureRefreshRunning() {
        // Allows at most one live refresh thread; a thread that has finished is replaced by a new
        // one.
        if (refreshThread == null || !refreshThread.isAlive()) {
            refreshThread = ColumnUtils.refreshThread(TRIGGER_KEY);
            refreshThread.start();
        }
    }

    @Override
    public final void onResult(String jid, String name) {
        Activity activity = getActivity();

        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // An earlier options dialog with the same tag is removed in the same transaction,
                // so only one is shown.
                Fragment previousPicker = fragmentManager.findFragmentByTag("long_press_option");
                if (previousPicker != null) {
                    fragmentTransaction.remove(previousPicker);
                }

                FriendOptionsDialog friendOptionsDialog = new FriendOptionsDialog();
                Bundle args = new Bundle();

                args.putString("jid", jid);
                args.putString("title", name);

                friendOptionsDialog.setArguments(args);

                // show throws IllegalStateException after the activity has saved its state; the
                // error is logged and the dialog is not shown.
                try {
                    friendOptionsDialog.show(fragmentTransaction, "long_press_option");
                } catch (IllegalStateException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        }
    }

    public final void refreshFriendList(final List<ContactRec> contactList,
                                 final Set<ContactRec> inserts,
                                 final Set<ContactRec> updates,
                                 final Set<ContactRec> deletes) {

        new StringBuilder("refreshFriendListAdapter: contactList=").append(AppUtils.sizeOrZero(contactList))
                .append(" updates=").append(AppUtils.sizeOrZero(updates))
                .append(" deletes=").append(AppUtils.sizeOrZero(deletes))
                .append(" inserts=").append(AppUtils.sizeOrZero(inserts));

        final Set<ContactRec> insertsToApply;

        // while a contact sync runs, plain inserts are collected and applied in batches
        if (ContactSyncService.isRunning(getActivity()) && inserts != null && contactList == null && updates == null && deletes == null) {
            pendingInserts.addAll(inserts);
            Set<ContactRec> batch;
            if (pendingInserts.size() > 10) {
                batch = new HashSet<>(pendingInserts);
                pendingInserts.clear();
            } else {
                batch = null;
            }

            if (batch == null) {
                return;
            } else {
                insertsToApply = batch;
            }
        } else {
            insertsToApply = inserts;
        }

        // Adapter changes happen on the main thread; while the toolbar search view holds text,
        // this call leaves the adapter untouched.
        AppUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                ChatActivity activity = (ChatActivity)getActivity();
                SearchView searchView = (activity == null) ? null : activity.toolbarHelper.getSearchView();

                boolean searching = ((searchView != null) && searchView.getQuery().length() > 0);

                if (adapter != null && !searching) {
                    adapter.submitChanges(contactList, insertsToApply, updates, deletes);
                    // Re-applies the selected tab so the placeholder and banner match the new
                    // data.
                    refreshTabContent();
                }
            }
        });
    }

    @Override
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);

        ensureRefreshRunning();
    }

    @Override
    public void onEvent(ConnectionChangeEvent event) {
        super.onEvent(event);

        // refreshAll runs only when the status changes to 3; repeated status-3 events do nothing.
        if (event.status == 3 && event.status != lastSyncStatus) {
            adapter.refreshAll();
        }

        lastSyncStatus = event.status;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(App.context).unregisterReceiver(syncReceiver);
            // Clearing the field prevents a second unregister if the view is destroyed again.
            syncReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected final void searchCurrentTab(String newText) {
        // The filter follows the selected tab, because each tab filters a different subset of the
        // adapter.
        FriendsTab.values()[tabLayout.getSelectedTabPosition()].filterAdapter(newText, adapter);
    }

    @Override
    protected final int getSearchHintResId() {
        return R.string.search_input_hint;
    }

    @Override
    protected final View.OnFocusChangeListener getFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The superclass field is read when focus changes, not when this listener is
                // created.
                focusChangeListener.onFocusChange(view, hasFocus);
            }
        };
    }

    private void refreshTabContent() {
        if (tabLayout != null) {
            // The current scroll position is saved first so that applyTo restores it and a data
            // refresh does not jump the list back to the top.
            tabScrollPositions.put(tabLayout.getSelectedTabPosition(), listView.getFirstVisiblePosition());
            FriendsTab.values()[tabLayout.getSelectedTabPosition()].applyTo(adapter, this, tabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public final void refresh() {
        refreshTabContent();
    }
}
