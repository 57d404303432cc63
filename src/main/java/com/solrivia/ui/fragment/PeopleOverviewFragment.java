/*
 * Drives the community grid: it asks PeopleService for a number of people, shows the rows of the
 * SocialContract.People provider through a cursor loader, and switches PeopleOverviewView between
 * content, loading, empty, timeout, disabled and prompt states. Each loadCommunity call starts the
 * service and restarts a two-minute timer, which LOADED, MOCK_UP_DONE or loader rows outside
 * mock-up mode cancel. Service results come back as local broadcasts, location changes come from
 * the activity's location tracker, and FAILED broadcasts are mapped by error code to mock-up data,
 * prompts or a four-second retry loop. The refreshing flag is true while mock-up placeholder rows
 * are shown and keeps them from being treated as real content or paged.
 */
package com.solrivia.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.service.social.PeopleService;
import com.solrivia.service.social.ReactionException;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.friends.FindFriendsFragment;
import com.solrivia.ui.util.ActivityResultHandler;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.view.PeopleOverviewView;

import app.adapter.CommunityGridAdapter;
import analytics.Analytics;
import android.support.v4.content.LocalBroadcastManager;
import location.LocationTracker;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.chat.model.UserRec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.android.xmpp.R;

public final class PeopleOverviewFragment extends SearchableFragment implements LoaderManager.LoaderCallbacks<Cursor>, KeyEventHandler, ActivityResultHandler, PeopleOverviewView.ActionClickListener {


    /**
     * Set to the hosting activity in onCreateView and used for services, broadcasts and the
     * loader; the casts to ChatActivity assume that host.
     */
    Context context;
    /**
     * Assigned in onViewCreated before the receiver is registered and the first load starts,
     * because those callbacks and the timer all write to it.
     */
    PeopleOverviewView overview;

    /**
     * Set by MOCK_UP_DONE and cleared by LOADING. While it is true, loader rows do not switch the
     * view to content, scrolling does not page, and onResume and a re-enabled location provider
     * call deletePeople before loading again.
     */
    private boolean refreshing = false;
    /**
     * Created only for error code 5; shut down when LOADED arrives or the fragment detaches.
     */
    private ScheduledExecutorService scheduler;


    /**
     * Shows the timeout state when no result arrived within two minutes.
     */
    private final CountDownTimer loadTimer = new CountDownTimer(2*60*1000, 1000) {

        // The per-second ticks are not used; only the finish matters.
        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            // The avatar prompt, the message and the grid are hidden first, so only the state view
            // remains visible; INVISIBLE keeps the grid's layout space.
            overview.setAvatarPromptVisible(false);
            overview.messageView.setVisibility(View.GONE);
            overview.gridContainer.setVisibility(View.INVISIBLE);
            overview.stateView.showState(2);
        }
    };

    /**
     * Receives community data load broadcasts.
     */
    private final BroadcastReceiver peopleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder("onReceive(").append(intent).append(")");

            switch (intent.getAction()) {
                case "com.solrivia.intent.action.LOADING":
                    // A real load is starting, so placeholder mode ends and the loading view
                    // replaces it.
                    refreshing = false;
                    overview.setPlaceholderMode(false);
                    overview.showLoading();
                    break;

                case "com.solrivia.intent.action.LOADED":
                    // AMOUNT defaults to 0 when the extra is missing, which is handled like an
                    // empty result.
                    final int amount = intent.getIntExtra("com.solrivia.intent.extra.AMOUNT", 0);
                    new StringBuilder("Loaded ").append(amount).append(" users.");

                    // Zero users leaves only the state view visible, with the grid INVISIBLE.
                    if (amount == 0) {
                        overview.setAvatarPromptVisible(false);
                        overview.messageView.setVisibility(View.GONE);
                        overview.gridContainer.setVisibility(View.INVISIBLE);
                        overview.stateView.showState(3);
                    } else {
                        showContent();
                    }

                    // A result has arrived either way, so the timeout timer and any error code 5
                    // retry loop both stop.
                    toggleLoadTimer(false);

                    if (scheduler != null) {
                        scheduler.shutdown();
                        scheduler = null;
                    }
                    break;

                case "com.solrivia.intent.action.ENABLED":
                    // ENABLE defaults to true, so a broadcast without the extra reloads the first
                    // 32 people.
                    final boolean enable = intent.getBooleanExtra("com.solrivia.intent.extra.ENABLE", true);
                    if (enable) {
                        loadCommunity(32);
                    } else {
                        overview.showCommunityDisabled();
                    }
                    break;

                case "com.solrivia.intent.action.FAILED":
                    // The ERROR extra is cast to ReactionException, and handleLocationRequest
                    // switches on its errorCode.
                    ReactionException exception = (ReactionException) intent.getSerializableExtra("com.solrivia.intent.extra.ERROR");
                    handleLocationRequest(exception);
                    break;

                case "com.solrivia.intent.action.MOCK_UP_DONE":
                    // Mock-up rows are in place: the timer stops, refreshing is set so a later
                    // real load replaces them, and the grid enters placeholder mode.
                    toggleLoadTimer(false);
                    refreshing = true;
                    overview.setPlaceholderMode(true);
                    break;
            }
        }
    };
    /**
     * Added to the activity's tracker in onStart and removed in onStop and onDetach, so fixes
     * arrive only while the fragment is started.
     */
    private final LocationTracker.TrackerListener locationListener = new LocationTracker.TrackerListener() {

        @Override
        public void onLocation(Location fix) {
            new StringBuilder("onLocationChanged(").append(fix).append(")");
            // Each new location fix reloads the first 32 people.
            loadCommunity(32);
        }

        @Override
        public void onProviderEnabled2() {
            // If placeholder rows are showing, deletePeople runs before the reload so it starts
            // from an emptied store.
            if (refreshing) {
                CommunityIntents.deletePeople(context);
            }
            loadCommunity(32);
        }

        @Override
        public void onProviderDisabled2() {
            // A disabled provider follows the same path as a FAILED broadcast with error code 4.
            ReactionException exception = new ReactionException(4);
            handleLocationRequest(exception);
        }
    };

    @Override
    protected int getSearchHintResId() {
        return R.string.search_friend_hint;
    }

    @Override
    public boolean onQuerySubmit(String query) {
        // An empty query is ignored but still reported as handled by returning true; a non-empty
        // one opens FindFriendsFragment with the query.
        if (AppUtils.isNotEmpty(query)) {
            ChatActivity activity = (ChatActivity) getActivity();

            if (activity != null) {
                Fragment createFromText = FindFriendsFragment.createFragment(true, query);
                activity.addFragment(createFromText, true);
            }
        }
        return true;
    }

    @Override
    protected void searchCurrentTab(String query) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads every row of SocialContract.People with the adapter's column set, with no
        // selection and no sort order.
        return new CursorLoader(context,
                SocialContract.People.contentUri,
                CommunityGridAdapter.Columns.columns,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Real rows end the timeout and show the grid; while refreshing is set, the cursor still
        // goes to the adapter but the view stays in placeholder mode.
        overview.stopRefreshing();
        if (data.getCount() > 0 && !refreshing) {
            toggleLoadTimer(false);
            showContent();
        }

        final CursorAdapter adapter = (CursorAdapter) overview.getAdapter();
        // swapCursor returns the old cursor without closing it, leaving that to the loader.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        overview.stopRefreshing();
        final CursorAdapter adapter = (CursorAdapter) overview.getAdapter();
        // Swapping in null drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen while placeholders show clears the stored people and tries a
        // real load again.
        if (refreshing) {
            CommunityIntents.deletePeople(context);
            loadCommunity(32);
        }
    }

    /**
     * Maps a ReactionException errorCode to a UI state. Codes -1, 0, 1, 2, 7 and 8 only stop the
     * refresh spinner and hide the avatar prompt; codes 3, 4 and 6 start mock-up data; code 5
     * starts retrying; any other code reaches default and changes nothing more.
     */
    private void handleLocationRequest(ReactionException exception) {
        overview.stopRefreshing();
        overview.setAvatarPromptVisible(false);

        switch (exception.errorCode) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
                break;

            case 3:
                CommunityIntents.startMockUp(context);
                // Code 3 pairs the mock-up data with the community-disabled view.
                overview.showCommunityDisabled();
                break;

            case 4:
                CommunityIntents.startMockUp(context);
                // action type 3 opens the location settings
                overview.actionType = 3;
                // Code 4 builds the location message directly: state view gone, message and grid
                // both visible, with the grid in placeholder mode.
                overview.setAvatarPromptVisible(false);
                overview.setPlaceholderMode(true);
                overview.stateView.setVisibility(View.GONE);
                overview.messageView.setVisibility(View.VISIBLE);
                overview.messageView.setMessage(R.drawable.ic_location_disabled,
                        R.string.community_location_access_disabled,
                        R.string.community_location_enable_access);
                overview.gridContainer.setVisibility(View.VISIBLE);
                break;

            case 5:
                // Code 5 shows the loading view and calls deletePeople before the retry loop is
                // set up.
                overview.showLoading();
                CommunityIntents.deletePeople(context);
                // The guard keeps repeated code 5 failures from stacking executors. The first run
                // is immediate, then every 4 seconds until LOADED or onDetach shuts it down.
                // loadCommunity then runs on the executor thread.
                if (scheduler == null || scheduler.isShutdown()) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            loadCommunity(32);
                        }
                    }, 0, 4, TimeUnit.SECONDS);
                }
                break;

            case 6:
                CommunityIntents.startMockUp(context);
                // Code 6 shows the birthday prompt; onActionClick type 1 hides it again once a
                // date with a positive age is saved.
                overview.setBirthdayPromptVisible(true);
                break;

            default:
                new StringBuilder("Unknown community error code: ").append(exception.errorCode);
                break;
        }
    }

    /**
     * Shared by the LOADED broadcast and onLoadFinished: it turns placeholder mode off, hides the
     * message, calls showState(0) and shows the grid; the avatar prompt appears only when
     * hasOldAvatar is false.
     */
    public void showContent() {
        if (!UserRec.getInstance().hasOldAvatar()) {
            overview.setAvatarPromptVisible(true);
        }
        overview.stateView.showState(0);
        overview.messageView.setVisibility(View.GONE);
        overview.setPlaceholderMode(false);
        overview.gridContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept as context here because onViewCreated and every later callback use
        // it.
        context = getActivity();

        return inflater.inflate(R.layout.fragment_people_overview, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        overview = (PeopleOverviewView)view.findViewById(R.id.people_overview);
        overview.setActionClickListener(this);

        CommunityGridAdapter adapter = new CommunityGridAdapter(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each grid cell carries its user's jid string as the view tag; a tap opens that
                // profile, marked as opened from the community.
                final String jid = (String) v.getTag();
                ChatNavigator.openOtherUserProfile((ChatActivity) context, jid, ChatNavigator.OpenSource.COMMUNITY);
            }
        });
        overview.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = overview.getRefreshLayout();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh asks again for only the first 32 people, not for the pages
                // already scrolled in.
                loadCommunity(32);
            }

        });

        overview.getGrid().setOnScrollListener(new AbsListView.OnScrollListener() {

            // The last first-visible row and the last total are kept so that only downward
            // movement is checked for reaching the end.
            private int lastFirstVisibleItem = 0;
            private int lastTotalItemCount = 0;
            private boolean nearEnd = false;
            private boolean scrollingDown = true;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // nearEnd is cleared after any state change, so one idle at the end triggers at
                // most one load. There is no paging while refreshLayout.isRefreshing() is set or mock-up rows
                // are shown.
                if (nearEnd && scrollState == SCROLL_STATE_IDLE &&
                    !refreshLayout.isRefreshing() && !refreshing) {
                    // Example: with 64 rows loaded and the end reached, the next idle state asks
                    // for 64 + 32 = 96 people.
                    loadCommunity(lastTotalItemCount + 32);
                }
                nearEnd = false;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires often; only a change of the first visible row is evaluated.
                // Example: first 40, 24 visible, 64 in total gives 40 + 24 = 64 >= 64, so nearEnd
                // is set.
                if (lastFirstVisibleItem != firstVisibleItem) {
                    scrollingDown = firstVisibleItem > lastFirstVisibleItem;
                    lastFirstVisibleItem = firstVisibleItem;

                    if (scrollingDown) {
                        nearEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
                        lastTotalItemCount = totalItemCount;
                    }
                }
            }
        });

        // The receiver is registered only after overview is assigned, because every action it
        // handles writes to the view.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrivia.intent.action.FAILED");
        filter.addAction("com.solrivia.intent.action.LOADING");
        filter.addAction("com.solrivia.intent.action.LOADED");
        filter.addAction("com.solrivia.intent.action.ENABLED");
        filter.addAction("com.solrivia.intent.action.MOCK_UP_DONE");
        filter.addCategory("com.solrivia.intent.category.PEOPLE");
        broadcastManager.registerReceiver(peopleReceiver, filter);

        // The first load is started, and then the loader begins reading stored rows; either one
        // may update the view first.
        loadCommunity(32);
        refreshConnectionStatus();

        // Loader id 0 is the only loader here, with this fragment's methods as its callbacks.
        getLoaderManager().initLoader(0, null, this);
    }


    /**
     * *****************************************************************************************
     * Lifecycle
     */

    @Override
    public void onStart() {
        super.onStart();

        ChatActivity activity = (ChatActivity) context;
        // Location updates are received only between onStart and onStop.
        activity.locationManager.addListener(locationListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(peopleReceiver);

        ChatActivity activity = (ChatActivity)getActivity();
        if (activity != null) {
            if (activity.locationManager != null) {
                activity.locationManager.removeListener(locationListener);
            }
            // Drops the ChatMediaHelper listener added by action type 2 in case that flow never
            // reached handleIntent or handleCancel.
            ChatMediaHelper.removeListener(this);
        }

        // Stops the error code 5 retry loop so that it no longer calls loadCommunity after detach.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    @Override
    public void onStop() {
        ChatActivity activity = (ChatActivity) context;
        if (activity != null && activity.locationManager != null) {
            activity.locationManager.removeListener(locationListener);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onViewCreated is unregistered together with the view.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(peopleReceiver);
        super.onDestroyView();
    }

    /**
     * *****************************************************************************************
     * UI
     */

    @Override
    public void configureToolbar(ChatActivity activity) {

    }

    /**
     * Static, so the activity can build its toolbar listener without an instance; only the filter
     * item opens a screen, and every item is reported as handled.
     */
    public static Toolbar.OnMenuItemClickListener createMenuItemListener(final ChatActivity activity) {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.filter:
                        activity.addFragment(CommunityFilterFragment.newInstance(), true);
                        break;
                }

                return true;
            }
        };
    }

    @Override
    public void handleResult(int requestCode, Intent data) {
    }

    @Override
    public void onKeyEvent(int keyCode, KeyEvent event) {
        super.onKeyEvent(keyCode, event);
    }

    /**
     * Loads people from the backend.
     * The result arrives as a local broadcast.
     *
     * @param limit The number of people to load.
     */
    public void loadCommunity(int limit) {
        new StringBuilder("loadCommunity(").append(limit).append(')');

        // Each call sends a new LOAD_PEOPLE command with the limit as AMOUNT and restarts the
        // two-minute timeout, so repeated calls keep pushing the timeout back.
        Intent people = new Intent(context, PeopleService.class);
        people.setAction("com.solrivia.intent.action.LOAD_PEOPLE");
        people.putExtra("com.solrivia.intent.extra.AMOUNT", limit);
        context.startService(people);

        toggleLoadTimer(true);
    }

    private void toggleLoadTimer(boolean enable) {
        new StringBuilder("toggleLoadTimer(").append(enable).append(")");

        if (enable) {
            loadTimer.start();
        } else {
            loadTimer.cancel();
        }
    }

    @Override
    public void onActionClick(int errorActionType) {
        // Types handled: 1 birthday picker, 2 avatar chooser, 3 location settings, 4 enabling
        // community, 5 retrying the load, 6 the filter screen; any other value does nothing.
        switch (errorActionType) {
            case 1:
                Calendar myCalendar = Calendar.getInstance();
                // The picker starts at today's date and shows spinners instead of the calendar
                // view.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        R.style.SolriviaDatePickerDialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                new StringBuilder("Date: ").append(year).append("/").append(month).append("/").append(day);

                                Calendar calendarObj = Calendar.getInstance();
                                // month is zero-based, as Calendar expects; for example year 1990,
                                // month 4, day 17 is formatted as 1990-05-17.
                                calendarObj.set(year, month, day);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                String dateString = sdf.format(calendarObj.getTime());

                                int age = UserProfileHelper.calculateAge(year, month, day);

                                // Only a date for which calculateAge returns more than zero is
                                // saved; otherwise nothing changes and the prompt stays visible.
                                if (age > 0) {
                                    Analytics.logEvent2("modify profile", "field", "birthday");

                                    UserRec user = UserRec.getInstance();
                                    user.age = Integer.toString(age);
                                    user.birthday = dateString;
                                    user.vcardStatus = 2;
                                    // The profile is refreshed first, then the stored people are
                                    // deleted and the first 32 are reloaded.
                                    user.refreshProfile();

                                    CommunityIntents.deletePeople(context);
                                    loadCommunity(32);
                                    overview.setBirthdayPromptVisible(false);
                                }
                            }
                        },
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.getDatePicker().setSpinnersShown(true);
                datePickerDialog.show();
                break;

            case 2:
                ProfileImageDialog imageDialog = new AvatarPickerFragment();
                if ((ChatActivity) getActivity() != null) {
                    // The listener is added before the chooser opens, so the result reaches
                    // handleIntent or handleCancel, and both of them remove it again through i().
                    ChatMediaHelper.addListener(this);
                }

                Jid jid;
                try {
                    jid = UserRec.getAddress();
                } catch (UserRec.JidNotSetException e) {
                    // Without an own address the listener is removed again and no chooser opens.
                    i();
                    break;
                }

                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    // Any earlier chooser under the same tag is removed in the same transaction,
                    // so only one of them is shown.
                    Fragment prev = fm.findFragmentByTag("tag_image_chooser");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    imageDialog.jid = jid;
                    try {
                        // show throws IllegalStateException when the transaction is committed
                        // after the state was saved; the exception is logged instead of crashing
                        // the app.
                        imageDialog.show(ft, "tag_image_chooser");
                    } catch (IllegalStateException e) {
                        Crashlytics.logException(e);
                    }
                }
                break;

            case 3:
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
                break;

            case 4:
                CommunityIntents.setPeopleEnabled(context, true);
                break;

            case 5:
                loadCommunity(32);
                break;

            case 6:
                ChatActivity activity = (ChatActivity)getActivity();
                activity.addFragment(CommunityFilterFragment.newInstance(), true);
                break;

            default:
                break;
        }
    }

    /**
     * Removes this fragment as a ChatMediaHelper listener while it is attached; called when the
     * avatar flow ends or cannot start.
     */
    private void i() {
        ChatActivity activity = (ChatActivity)getActivity();
        if (activity != null) {
            ChatMediaHelper.removeListener(this);
        }
    }

    @Override
    public void handleIntent(Intent data) {
        // A delivered image hides the avatar prompt, and then the listener is dropped.
        overview.setAvatarPromptVisible(false);
        i();
    }

    @Override
    public void handleCancel() {
        i();
    }
}
