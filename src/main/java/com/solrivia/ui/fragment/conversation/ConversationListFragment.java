package com.solrivia.ui.fragment.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import adapters.ChatListAdapter;

import app.database.TriggerManager;
import app.database.VcardTable;

import ce.ColumnUtils;
import ce.RefreshClosure;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.ReactionMatchBarFragment;
import com.solrivia.ui.fragment.SearchableFragment;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.ChatScrollListener;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.ThemeHelper;

import emptystate.EmptyState;
import emptystate.EmptyStateView;

import org.apache.android.xmpp.R;

/**
 * Shows the Messages and Requests tabs through one shared adapter and list view. Database triggers
 * refresh it. It also runs the fab, the reaction bar header and the empty-state placeholder.
 */
public final class ConversationListFragment extends SearchableFragment implements View.OnClickListener {

    /**
     * An enum listing the tabs on the ChatListFragment, with functionality for loading and searching the tabs.
     * TODO: Get the "find more friend"'s functionality out of here
     */
    enum ListTab {
        /**
         * Declaration order fixes tab positions. Tabs are added by iterating values(), and a
         * selected or searched position is mapped back with values()[position].
         */
        MESSAGES(R.string.title_messages) {
            @Override
            protected void loadTab(ChatListAdapter adapter) {
                adapter.showMessages();
            }

            @Override
            public void search(final String query, ChatListAdapter adapter) {
                adapter.searchMessages(query);
            }
        },
        REQUESTS(R.string.title_requests) {
            @Override
            protected void loadTab(ChatListAdapter adapter) {
                adapter.showRequests();
            }
            @Override
            public void search(final String query, ChatListAdapter adapter) {
                adapter.searchRequests(query);
            }
        };

        private final int titleRes;
        private final int actionTextRes;
        /**
         * Enum constants are shared by every fragment instance. This field is assigned in
         * onViewCreated, so it holds the listener from the most recently created view.
         */
        private View.OnClickListener actionListener;

        ListTab(int titleRes) {
            this.titleRes = titleRes;
            actionTextRes = R.string.find_more_friends;
        }

        protected abstract void loadTab(ChatListAdapter adapter);
        public abstract void search(String query, ChatListAdapter adapter);

        /**
         * Displays the tab on an adapter, and displays the empty state on a fragment
         */
        protected void display(ChatListAdapter adapter, ConversationListFragment fragment) {
            // The tab must load first so that getCount reflects the newly shown tab.
            loadTab(adapter);
            if (adapter.getCount() == 0) {
                fragment.emptyPlaceholder.setVisibility(View.VISIBLE);
                fragment.listView.setVisibility(View.GONE);
                // Both tabs share one placeholder, so its text and click listener are set again
                // each time it is shown.
                fragment.emptyPlaceholderButton.setText(actionTextRes);
                fragment.emptyPlaceholderButton.setOnClickListener(actionListener);
            } else {
                fragment.emptyPlaceholder.setVisibility(View.GONE);
                fragment.listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The refresh key prefix is used in three places: registration in the static block, lookup in
     * onViewCreated, and the refresh thread. All three must use the same string.
     */
    private static final String CHAT_LIST_REFRESH_CLOSURE = "ChatListRefreshClosure";
    private static final String CHAT_LIST_FRAGMENT = "ChatListFragment";

    /**
     * Adapter for all the Conversations <em>and</em> Requests lists
     */
    public ChatListAdapter adapter;
    /**
     * The background to be displayed when <em>either</em> the Conversations or Requests tab is empty.
     * Should display something doesn't interrupt the UI.
     */
    private View emptyPlaceholder;
    /**
     * The action to perform on the empty state.
     */
    private Button emptyPlaceholderButton;
    /**
     * ListView for all the Conversations <em>and</em> Requests lists
     */
    private ListView listView;

    private EmptyState emptyState;

    FloatingActionButton fab;

    private TabLayout tabLayout;
    /**
     * The thread to refresh the conversation and request lists, is triggered by database events
     */
    private Thread refreshThread;

    /**
     * Creates and registers dynamic triggers on the MESSAGE_TABLE and VCARD_TABLE.
     */
    static {
        // This runs once when the class loads, so the closures are registered once and shared by
        // all instances. Each instance attaches itself to them in onViewCreated, using the same
        // keys built here.
        for (final ColumnUtils.ClosureKind kind : ColumnUtils.MESSAGE_KINDS) {
            TriggerManager.register(new RefreshClosure(
                            ColumnUtils.closureKey(CHAT_LIST_REFRESH_CLOSURE, CHAT_LIST_FRAGMENT, kind, "message_table_2"),
                            kind,
                            true
                    )
            );
        }

        // refresh on vCard changes
        for (final ColumnUtils.ClosureKind kind : ColumnUtils.VCARD_KINDS) {
            TriggerManager.register(new RefreshClosure(
                            ColumnUtils.closureKey(CHAT_LIST_REFRESH_CLOSURE, CHAT_LIST_FRAGMENT, kind, VcardTable.table),
                            kind,
                            false
                    )
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // prevent fragment from being destroyed on an activity configuration change
        setRetainInstance(true);

        return inflater.inflate(R.layout.chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenTag = "chats";

        // The host activity must be a ChatActivity, or this cast throws.
        final ChatActivity activity = (ChatActivity) getActivity();

        // Each key must match one registered in the static block, or there is no closure to attach
        // to.
        for (final ColumnUtils.ClosureKind kind : ColumnUtils.MESSAGE_KINDS) {
            (TriggerManager.getInstance().triggersByName.get(
                    ColumnUtils.closureKey(CHAT_LIST_REFRESH_CLOSURE, CHAT_LIST_FRAGMENT, kind, "message_table_2")
            )).attach(this);
        }

        // add a trigger so we're notified when a vCard is modified
        for (final ColumnUtils.ClosureKind kind : ColumnUtils.VCARD_KINDS) {
            (TriggerManager.getInstance().triggersByName.get(
                    ColumnUtils.closureKey(CHAT_LIST_REFRESH_CLOSURE, CHAT_LIST_FRAGMENT, kind, VcardTable.table)
            )).attach(this);
        }

        // create our list adapter
        adapter = new ChatListAdapter(activity, getArguments());

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        emptyPlaceholderButton = (Button) view.findViewById(R.id.empty_placeholder_button);

        emptyState = new EmptyStateView(view, this);

        // set the empty state after creating the view/adapter
        if (emptyState.isEmpty()) {
            emptyState.view.setVisibility(View.VISIBLE);
        }

        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        fab.setOnClickListener(this);

        // The bar is found here only when the layout declares it statically. Otherwise it is null
        // and the header is inflated below.
        ReactionMatchBarFragment reactionMatchBar
                = (ReactionMatchBarFragment) getFragmentManager().findFragmentById(R.id.reaction_match_bar_fragment);

        listView = (ListView) view.findViewById(R.id.listview);

        // if we're changing the reaction banner, need to manually add it, if not
        // then we get it statically via xml as a fragment
        if (reactionMatchBar == null) {
            final LayoutInflater inflater = (LayoutInflater)
                    (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // The list is named as the parent (not attached): with no parent the fragment manager
            // takes any fragment without a container, such as the lifecycle's, for the bar.
            final View reactionMatchHeader = inflater.inflate(R.layout.reaction_match_bar, listView, false);
            // The header is added before setAdapter below, which older ListView versions require.
            listView.addHeaderView(reactionMatchHeader);
            // needed after manually inflating
            reactionMatchBar = (ReactionMatchBarFragment) getFragmentManager()
                    .findFragmentById(R.id.reaction_match_bar_fragment);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        listView.setOnScrollListener(new ChatScrollListener(activity));
        // getActivity() is read at tap time, so the listener always uses the current host.
        reactionMatchBar.listener = new ReactionMatchBarFragment.OnReplySelectedListener() {
            @Override
            public void onReplySelected(final String uniqueId) {
                ChatNavigator.openReactionMatch((ChatActivity) getActivity(), uniqueId);
            }
        };

        // This must run after fab and emptyState are assigned, because updateTabTint uses both.
        updateTabTint();

        // set up the title and action text on each tab, and set the tab listener
        for (ListTab listTab : ListTab.values()) {
            // Tabs are added in ListTab order, so a tab's position equals its constant's ordinal.
            tabLayout.addTab(tabLayout.newTab().setText(listTab.titleRes).setCustomView(R.layout.subtab));
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                clearSearchState();
                //handle empty state view:
                //fab visibility depending on tab selection
                //empty-state tab selection
                ListTab listTab = ListTab.values()[tab.getPosition()];
                fab.setVisibility(View.VISIBLE);

                // display loads the tab, then picks list or placeholder from the resulting count.
                listTab.display(adapter, ConversationListFragment.this);

                // getView() can be null once the view is gone, so the reaction container is only
                // touched when it exists.
                View fragmentView = getView();
                if (fragmentView != null) {
                    // The reaction container is shown only on the Messages tab.
                    int reactionVisibility = (listTab == ListTab.MESSAGES) ? View.VISIBLE : View.GONE;
                    // TODO: we shouldn't know about the existence of this element!!!
                    // this view might be a fragment or it could be an xml tag
                    fragmentView.findViewById(R.id.reaction_replies_container).setVisibility(reactionVisibility);
                }
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}

            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // load in the desired display
        adapter.showMessages();

        // start refresh thread if it isn't alive
        if (refreshThread == null || !refreshThread.isAlive()) {
            // The instance is retained, so a thread can survive a configuration change. A new one
            // starts only when none is alive, which avoids two threads on the same key.
            refreshThread = ColumnUtils.refreshThread(CHAT_LIST_REFRESH_CLOSURE);
            refreshThread.start();
        }

        // set the empty state button actions
        final View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up at click time. It is null after detach, and then the
                // click does nothing.
                final ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null) {
                    activity.homeFragment.showPage(2);
                }
            }
        };

        // Both tabs get the same action, overwritten each time a view is created.
        ListTab.MESSAGES.actionListener = actionListener;
        ListTab.REQUESTS.actionListener = actionListener;

        setupSearchView();
    }

    @Override
    public void onResume() {
        super.onResume();
        //TODO move this out of here
        if (App.prefs.getBoolean("sharePickerEnabled", false)) {
            ChatMediaHelper.busy = true;
            final ChatActivity activity = (ChatActivity) getActivity();
            if (activity != null) {
                showSharePicker(activity);
            }
            // In selection mode the fab is hidden, and key events clear the back stack instead of
            // using the default handling.
            adapter.selectionMode = true;
            fab.setVisibility(View.GONE);
            App.prefs.edit().putBoolean("sharePickerEnabled", false).apply();
        }
    }

    @Override
    public void onKeyEvent(int code, KeyEvent event) {
        // Any key event ends the busy state set for the share picker.
        ChatMediaHelper.busy = false;
        if (adapter.selectionMode) {
            final ChatActivity activity = (ChatActivity) getActivity();
            if (activity != null) {
                activity.clearBackStack(true);
            }
        } else {
            super.onKeyEvent(code, event);
        }
    }

    /**
     * The annotation silences lint's API-level check for this method.
     */
    @SuppressLint("NewApi")
    @Override
    protected void updateTabTint() {
        final int color = ThemeHelper.getThemeColor();
        fab.setBackgroundTintList(ColorStateList.valueOf(color));

        // The empty state is refreshed only while showing, so it picks up the new theme color.
        if (emptyState.isEmpty()) {
            emptyState.refresh();
        }
    }

    public void showSharePicker(final ChatActivity activity) {
        // The toolbar changes only while busy. Tapping navigation clears busy before going back.
        if (ChatMediaHelper.busy) {
            activity.toolbarHelper.setLogoMode(false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMediaHelper.busy = false;
                    activity.onBackNavigate();
                }
            });

            activity.toolbarHelper.inflateMenu(0, null);
            activity.toolbarHelper.toolbar.invalidate();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // View references are dropped on detach. A null refreshThread makes the next onViewCreated
        // start a new thread.
        adapter = null;
        listView = null;
        refreshThread = null;
    }

    @Override
    public void onClick(View v) {
        // The clear button restores the fab hidden while a search query is typed.
        switch (v.getId()) {
            case R.id.clearBtn:
                fab.setVisibility(View.VISIBLE);
                break;
            case R.id.fab:
                final ChatActivity activity = (ChatActivity) getActivity();
                if (activity != null) {
                    activity.homeFragment.showPage(1);
                }
                break;
        }
    }

    /**
     * Sets the number badge on a ListTab.
     * If <code>count</code> is 0, the badge will not display.
     *
     * @param position Position of the tab to change the badge of.
     * @param count The value to display on the badge.
     */
    public void setTabBadge(int position, int count) {
        // getTabAt returns null for an out-of-range position. Each level is null-checked, so a
        // missing tab, custom view or badge leaves everything unchanged.
        final TabLayout.Tab tab = tabLayout.getTabAt(position);

        if (tab != null) {
            final View tabView = tab.getCustomView();

            if (tabView != null) {
                final View badgeLayout = tabView.findViewById(R.id.badge_layout);

                if (badgeLayout != null) {
                    // Only zero hides the badge; any other count, including a negative one, is
                    // shown.
                    if (count == 0) {
                        badgeLayout.setVisibility(View.GONE);
                    } else {
                        badgeLayout.setVisibility(View.VISIBLE);
                        ((TextView) badgeLayout.findViewById(R.id.badge_count)).setText(AppUtils.formatInt(count));
                    }
                }
            }
        }
    }

    /**
     * When the toolbar replaces the action bar, menu item clicks get sent to the toolbar as well as the activity,
     * so we call this method to set an do-nothing menu listener
     * @return an empty toolbar listener
     */
    public static Toolbar.OnMenuItemClickListener createNoOpMenuListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true consumes the click so nothing else handles it.
                return true;
            }
        };
    }

    @Override
    public boolean onSearchTextChanged(final String query) {
        // hide/show the fab depending on search query
        final boolean fabShown = (fab.getVisibility() == View.VISIBLE);
        // query must not be null.
        final boolean queryEmpty = query.isEmpty();
        // we only want keyboard-initiated changes, so we prevent programmatic (eg, onResume) changes
        if (InputHelper.isKeyboardShown((ChatActivity) getActivity())) {
            // Visibility changes only when it differs from the wanted state: shown for an empty
            // query, hidden otherwise.
            if (fabShown != queryEmpty) {
                fab.setVisibility(queryEmpty ? View.VISIBLE : View.GONE);
            }
        } else {
            // programmatic change(eg, onResume from search)
            fab.setVisibility(View.VISIBLE);
        }
        return super.onSearchTextChanged(query);
    }

    @Override
    protected void searchCurrentTab(final String query) {
        // A tab must be selected. Its position indexes ListTab in declaration order.
        ListTab.values()[tabLayout.getSelectedTabPosition()].search(query, adapter);
    }

    @Override
    protected int getSearchHintResId() {
        return R.string.search_input_hint;
    }

}
