/*
 * Hosts the app's main screen. In onCreate it either sends a user without a verified account to
 * SplashActivity and finishes, or builds the home pager and starts push, XMPP-dependent work,
 * syncs and analytics. onPause saves a timestamp that onStart turns into an invisible duration,
 * and onResume uses that duration to decide whether to show the passcode lock. onStart creates the
 * location tracker and onStop stops it. All screens live in one back stack container: the add,
 * replace, push, pop and clear methods change it, and then onFragmentAttached shows only the top
 * child view and applies the theme.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import analytics.Analytics;

import app.asset.AssetRequest;

import binding.BoundServiceHelper;

import android.support.v4.content.LocalBroadcastManager;

import app.chat.model.UserRec;

import app.database.ChannelTable;
import app.database.VcardTable;

import events.RefreshEvent;
import events.UnregisterEvent;

import app.profile.Jid;
import app.profile.Passcode;
import app.profile.UserProfileHelper;

import push.PushManager;
import push.SignInHelper;

import app.s3.S3AssetRequest;

import app.toolbar.ToolbarManager;

import app.upload.FeatureConfig;
import app.upload.FeatureConfigFetchThread;

import location.LocationHandler;
import location.LocationTracker;
import location.ServiceLocationHandler;

import storage.JobExecutor;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.CommunityIntents;
import com.solrivia.app.KeyEventHandler;
import com.solrivia.app.PushNotifications;
import com.solrivia.app.retention.RetentionItem;
import com.solrivia.app.retention.RetentionItemParser;
import com.solrivia.comm.xmpp.managers.PingManager;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.model.util.sticker.StickerManager;
import com.solrivia.service.social.PeopleService;
import com.solrivia.service.social.ReactionService;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.LockFragment;
import com.solrivia.ui.fragment.MainPagerFragment;
import com.solrivia.ui.fragment.friends.CommunityProfileFragment;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatMediaHelper;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.CoverLoader;
import com.solrivia.ui.util.DailyTask;
import com.solrivia.ui.util.InputHelper;
import com.solrivia.ui.util.LocaleUtils;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.NoticeCountFetcher;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.util.VisibilityHelper;
import com.solrivia.ui.util.YearClassHelper;
import com.solrivia.ui.view.ThemedRelativeLayout;

import java.util.Calendar;
import java.util.Locale;

import org.apache.android.xmpp.R;

/**
 * Main application activity
 */
public class ChatActivity extends AppCompatActivity {

    // Request codes to identify the result
    private static final int PICK_FROM_FILE      = 20001;
    /**
     * The two camera codes share one branch in onActivityResult. That branch proceeds only on
     * RESULT_OK and passes the data even when it is null, while the file codes also require
     * non-null data.
     */
    private static final int PICK_FROM_CAMERA    = 20002;
    private static final int PICK_VIDEO_FROM_FILE = 20003;
    private static final int PICK_VIDEO_FROM_CAMERA = 20004;

    /**
     * The tag is built from the container's resource id. onCreate looks the home pager up under
     * this tag so that a pager restored by the fragment manager is reused instead of being
     * replaced.
     */
    private static final String BACK_STACK_TAG = Integer.toString(R.id.backstack_container);

    /**
     * 250 ms in nanoseconds (250 × 1,000,000 = 250,000,000). When addFragment is called with
     * debounce set, it ignores a push that arrives sooner than this after the previous one.
     */
    private static final long MIN_TIME_BETWEEN_FRAGMENT_TRANSACTIONS_NANOS = 250 * 1000000L;

    /**
     * Set in onCreate from the restored or newly created pager, and replaced by a fresh instance
     * each time clearBackStack(true) runs.
     */
    public MainPagerFragment homeFragment;

    /**
     * Helper class to handle picked and shared media
     */
    public ChatMediaHelper mediaUtils;

    /**
     * Created and started in onCreate. onActivityResult forwards some request codes to its
     * connection, and onDestroy unbinds and clears that connection.
     */
    public PushManager pushManager;

    /**
     * Rebuilt in every onStart and stopped in onStop, so it only tracks while the activity is
     * started.
     */
    public LocationTracker locationManager;

    /**
     * Attached to the main toolbar in onCreate. themedContainer is the root layout that
     * setThemeColor recolors.
     */
    public ToolbarManager toolbarHelper;
    public ThemedRelativeLayout themedContainer;

    // facebook sdk callback manager
    public CallbackManager facebookCallbacks;

    /**
     * Milliseconds between the last pause timestamp and the latest onStart, or 0 when no timestamp
     * was ever saved. onResume passes it to Passcode.shouldLock.
     */
    private long invisibleTimeMillis;

    /**
     * Set when onCreate redirects to the splash screen, so that onDestroy skips tearing down the
     * connection, alarm, push binding and subscriber that were never set up.
     */
    private boolean redirectedToSplash = false;

    /**
     * Receives both the tracker's last known fix in onStart and every later update delivered
     * through locationCallback.
     */
    private final LocationHandler locationTracker = new ServiceLocationHandler();

    /**
     * System.nanoTime of the last accepted addFragment call. Non-debounced pushes also update it,
     * so they delay a following debounced push too.
     */
    private long lastFragmentPushNanos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs first, ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.isCompatVectorFromResourcesEnabled();

        // shouldShowHomeScreen has already started SplashActivity and called finish in the false
        // case. None of the setup below runs then, so mediaUtils, pushManager and
        // facebookCallbacks stay null for this instance.
        if (!shouldShowHomeScreen()) {
            // finish has been called
            // - a new activity was started to show Splash
            redirectedToSplash = true;

        } else {
            AppUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    VcardTable.clearTempVard();
                }
            });

            // Applied before setContentView, so the layout inflated below is built after the saved
            // locale is set.
            LocaleUtils.applySavedLocale();

            mediaUtils = new ChatMediaHelper();

            setContentView(R.layout.solrivia_home);

            toolbarHelper = ToolbarManager.attach((Toolbar) findViewById(R.id.main_toolbar), this);
            themedContainer = (ThemedRelativeLayout) findViewById(R.id.mainContainer);

            // After recreation the fragment manager may already hold the pager under
            // BACK_STACK_TAG. Reusing it keeps the restored instance instead of committing a
            // second one over it.
            Fragment f = getFragmentManager().findFragmentByTag(BACK_STACK_TAG);
            if (f instanceof MainPagerFragment) {
                homeFragment = (MainPagerFragment) f;

            } else {
                homeFragment = new MainPagerFragment();
                // Committed without addToBackStack, so the pager is the base of the container and
                // back-stack pops never remove it.
                getFragmentManager().beginTransaction()
                        .replace(R.id.backstack_container, homeFragment, BACK_STACK_TAG)
                        .commit();
            }

            // The status bar color and the pager's theme are applied once the home fragment is in
            // place. onFragmentAttached also hides every container child except the top one.
            updateStatusBar();
            onFragmentAttached(homeFragment);

            // show lock screen if passcode is set, over the home screen committed above
            if (App.prefs.contains("pref_passcode")) {
                LockFragment.showLock(this);
            }

            // The sign_up event with user=returning is logged only while this flag is unset. It is
            // set right after logging, so later launches skip the event.
            if (!App.prefs.getBoolean("registration_complete_recorded", false)) {
                Analytics.setUserProperty2("user", "returning");
                Analytics.logEvent2("sign_up", "user", "returning");
                App.prefs.edit().putBoolean("registration_complete_recorded", true).apply();
            }

            PingManager.startPingAlarm();

            pushManager = new PushManager(this);
            pushManager.start();

            // The preference defaults to true, so the first run clears both S3 asset storages (the
            // false and true flag variants) and then resets the flag. Sticker sync is requested
            // after clearing inside the same runnable, and requested directly otherwise, so both
            // paths sync stickers.
            if (App.prefs.getBoolean("deleteCachedContent", true)) {
                AppUtils.execute2(new Runnable() {
                    @Override
                    public void run() {
                        JobExecutor.clearStorage(S3AssetRequest.class, false);
                        JobExecutor.clearStorage(S3AssetRequest.class, true);
                        App.prefs.edit().putBoolean("deleteCachedContent", false).apply();
                        StickerManager.requestSync();
                    }
                });
            } else {
                StickerManager.requestSync();
            }

            // Queued with the XMPP manager so the sound sync runs once a connection is
            // established, not at creation time.
            XmppManager.getInstance().queueItemOnConnected(new Runnable() {
                @Override
                public void run() {
                    SoundCandyManager.getInstance().sync(ChatActivity.this);
                }
            });

            AppUtils.syncChannels();
            AppUtils.checkAppUpgrade();

            AppUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    // optInt yields 0 when the response lacks unreadNotices, so a missing count
                    // sets the NEWS badge to 0.
                    int prevNoticeCount = NoticeCountFetcher.fetchNoticeCount().optInt("unreadNotices");
                    NoticeBadges.setNoticeState(NoticeBadges.SectionId.NEWS, prevNoticeCount);
                }
            });

            App.recordStartup();

            // run at most once a day
            if (App.previousStartupTime + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
                // The check is strict: if the previous startup was exactly 86,400,000 ms ago the
                // task does not run, while one millisecond later it does.
                AppUtils.execute2(new DailyTask());
            }

            // re-upload the vcard once connected if it has been flagged
            XmppManager.getInstance().queueItemOnConnected(new Runnable() {
                @Override
                public void run() {
                    // The flag is read when the connection comes up rather than when queued, so a
                    // flag set in between still triggers the profile refresh.
                    if (App.prefs.getBoolean("mustReuploadVcard", false)) {
                        UserRec.getInstance().vcardStatus = 2;
                        UserRec.getInstance().refreshProfile();
                    }
                }
            });

            // Registers the two onEvent handlers below. onDestroy unregisters them, except for an
            // instance that was redirected to the splash screen.
            AppUtils.registerSubscriber(this);

            Intent fetchFriendAvatars = new Intent(this, PeopleService.class);
            fetchFriendAvatars.setAction("com.solrivia.intent.action.FILTER_RESET");
            // The service is started with the FILTER_RESET action on each creation of the home
            // screen.
            startService(fetchFriendAvatars);

            // Also called in onDestroy, so this cleanup runs at both ends of the activity's life.
            CommunityIntents.deletePeople(this);

            // listen for relevant broadcasts
            LocalBroadcastManager.getInstance(this).registerReceiver(resendReceiver,
                    new IntentFilter("com.solrivia.intent.action.CONNECTED"));

            AppUtils.initFacebook();

            // create facebook sdk callback manager to handle calls back from the sdk
            facebookCallbacks = new CallbackManagerImpl();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        new StringBuilder("startActivityForResult (requestCode=").append(requestCode).append(")");
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onNewIntent(Intent i) {
        // Stored so that the following onStart and onResume read the new intent. Re-enabling
        // mediaUtils lets onStart handle a share carried by this intent. The null check covers an
        // instance redirected to the splash screen, which never created mediaUtils.
        setIntent(i);

        if (mediaUtils != null) {
            mediaUtils.enabled = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult (request=").append(requestCode).append(" result=").append(resultCode).append(")");

        // File-picker codes, camera codes, push-connection codes and the sign-in code each have a
        // branch. Any other code goes to ChatMediaHelper.dispatchActivityResult.
        switch (requestCode) {
            case PICK_FROM_FILE:
            case PICK_VIDEO_FROM_FILE: {
                // If we are returning from File picker
                if (resultCode != Activity.RESULT_CANCELED && data != null) {
                    ChatMediaHelper.handleMediaResult(this,
                            App.connectionManager, requestCode, data);

                    App.connectionManager = null;
                }
                break;
            }

            case PICK_FROM_CAMERA:
            case PICK_VIDEO_FROM_CAMERA: {
                // If we are returning from camera
                if (resultCode == RESULT_OK) {
                    new StringBuilder("content picker returned from camera, toJid=").append(App.connectionManager).append(" data=").append(data == null ? "null" : data.toString()).append(" MediaUtils.filePath=").append(ChatMediaHelper.filePath);
                    ChatMediaHelper.handleMediaResult(this,
                            App.connectionManager, requestCode, data);

                    App.connectionManager = null;
                }
                break;
            }

            case 1001:
            case 10001: {
                // The push connection is cleared in onDestroy, so it may be null here.
                if (pushManager.connection != null) {
                    pushManager.connection.handleActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            case 1234: {
                SignInHelper.handleResult(resultCode, data);
                break;
            }

            default:
                ChatMediaHelper.dispatchActivityResult(requestCode, resultCode, data);
                break;
        }

        // let the facebook callback manager handle the result
        facebookCallbacks.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resends failed reactions and loads received ones once connected (unregistered in onDestroy).
     */
    private final BroadcastReceiver resendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One intent is sent twice, with only its action changed between the calls: first to
            // resend failed reactions, then to load received ones.
            Intent i = new Intent(ChatActivity.this, ReactionService.class);
            i.setAction("com.solrivia.intent.action.RESEND_FAILED_REACTIONS");
            startService(i);
            i.setAction("com.solrivia.intent.action.LOAD_RECEIVED_REACTIONS");
            startService(i);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Static reference to the visible activity. onDestroy clears it.
        App.activity = this;

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // The isFromPush preference, not an intent extra, decides whether this is a
            // notification launch. It is reset before navigating, so a later resume with the same
            // intent does not navigate again. A reaction extra takes precedence, then a retention
            // action for the message id, and otherwise the chat for a non-empty jid is opened.
            boolean isFromPush = App.prefs.getBoolean("isFromPush", false);
            if (isFromPush) {
                Crashlytics.log("App opened from notification");

                String jid = intent.getStringExtra("jid");
                String messageId = intent.getStringExtra("message_id");

                RetentionItem.RetentionAction action = RetentionItemParser.actionFor(messageId);

                App.prefs.edit().putBoolean("isFromPush", false).apply();

                if (intent.getBooleanExtra("is_reaction", false)) {
                    ChatNavigator.openReactionMatch(this, jid);

                } else if (action == null) {
                    if (AppUtils.isNotEmpty(jid)) {
                        InputHelper.openChatFromNotification(this, jid, false);
                    }

                } else {
                    action.perform(this);
                }
            }
        }

        // invisibleTimeMillis was computed in onStart from the timestamp saved in onPause.
        if (Passcode.shouldLock(invisibleTimeMillis)) {
            LockFragment.showLock(this);
        }

        PushNotifications.cancelAllNotifications();

        XmppManager.getInstance().checkConnection();

        FeatureConfig featureConfig = FeatureConfig.getInstance();
        // A fetch thread is started only when none exists or the previous one has finished, so
        // repeated resumes never run two fetches at once.
        if (featureConfig.fetchThread == null
                || !featureConfig.fetchThread.isAlive()) {

            featureConfig.fetchThread = new FeatureConfigFetchThread(featureConfig, this);
            featureConfig.fetchThread.start();
        }

        updateTaskDescription(this);

        Crashlytics.log("Chatactivity resumed");
    }

    @SuppressWarnings("deprecation")
    private static void updateTaskDescription(final Activity activity) {
        // TaskDescription exists only from Lollipop. A theme color with no resource mapping comes
        // back as -1 and falls back to R.color.grass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon);
            int colorPrimary = ThemeHelper.toColorResource(ThemeHelper.getThemeColor());
            if (colorPrimary == -1) {
                colorPrimary = R.color.grass;
            }

            // The single-argument getColor is deprecated, which the annotation suppresses.
            activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getString(R.string.app_name), icon, activity.getResources().getColor(colorPrimary)));
        }
    }

    @Override
    protected void onPause() {
        // onStart reads this timestamp back to measure how long the UI was hidden.
        App.prefs.edit().putLong("ui_invisible_time", Calendar.getInstance().getTimeInMillis()).apply();

        Crashlytics.log("Chatactivity paused");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        App.activity = null;

        // A redirected instance only resets the flag, because none of the connections below were
        // created.
        if (redirectedToSplash) {
            redirectedToSplash = false;

        } else {
            AppUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    XmppManager.getInstance().closeConnection();
                }
            });

            CommunityIntents.deletePeople(this);

            PingManager.stopPingAlarm();

            // unbindService throws IllegalArgumentException when the service is not bound. In that
            // case the fields after it are left as they are, but manager.connection is still set
            // to null below.
            PushManager manager = this.pushManager;
            if (manager.connection != null) {
                try {
                    BoundServiceHelper connection = manager.connection;
                    connection.setupDone = false;
                    if (connection.serviceConnection != null && connection.context != null) {
                        connection.context.unbindService(connection.serviceConnection);
                    }
                    connection.disposed = true;
                    connection.context = null;
                    connection.serviceConnection = null;
                    connection.service = null;
                    connection.listener = null;
                } catch (IllegalArgumentException e) {
                    // service was not bound
                }
                manager.connection = null;
            }

            AppUtils.unregisterSubscriber(this);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(resendReceiver);

        super.onDestroy();
    }

    /**
     * Delivered through the subscriber registered in onCreate. App data is reset only when the
     * unregister_confirmed preference is true.
     */
    public void onEvent(UnregisterEvent event) {
        if (App.prefs.getBoolean("unregister_confirmed", false)) {
            App.resetAppData(false);
        }
    }

    /**
     * A refresh reapplies the theme-dependent window colors: the status bar and the recents entry.
     */
    public void onEvent(RefreshEvent event) {
        updateStatusBar();
        updateTaskDescription(this);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
     * setStatusBarColor to take effect.
     */
    public final void updateStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeHelper.getDarkThemeColor());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Fragment currentFrag = getCurrentFragment();
                FragmentManager fragmentManager = getFragmentManager();
                // Looks at the oldest back-stack entry (index 0), not the newest. Entries added by
                // addFragment have a null name, so they yield no fragment here.
                FragmentManager.BackStackEntry e = fragmentManager.getBackStackEntryCount() > 0 ? fragmentManager.getBackStackEntryAt(0) : null;
                String tag = e == null ? null : e.getName();
                Fragment fr = tag != null ? fragmentManager.findFragmentByTag(tag) : null;

                // If the oldest entry is a CommunityProfileFragment, back pops one entry.
                // Otherwise a non-pager top fragment gets the key when it is a KeyEventHandler, or
                // else the default handling. With the pager on top, the home screen is shown, and
                // the default is used only if no launcher exists. Returning true consumes the key
                // so the activity is not finished.
                if (fr instanceof CommunityProfileFragment) {
                    fragmentManager.popBackStack();

                } else if (!(currentFrag instanceof MainPagerFragment) && currentFrag != null) {
                    // check for children to pass key event to:
                    if (currentFrag instanceof KeyEventHandler) {
                        ((KeyEventHandler) currentFrag).onKeyEvent(keyCode, event);
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }

                } else if (!goToHomeScreen()) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the user to the launcher instead of finishing, so the activity and its connections
     * stay alive. Returns false only when no home activity can be started.
     */
    private boolean goToHomeScreen() {
        boolean success = false;

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            success = true;

        } catch (ActivityNotFoundException e) {
            // Home Screen not found
            success = false;
        }

        return success;
    }

    public final void setThemeColor(int resId) {
        // Recolors the root layout of the activity.
        themedContainer.setThemeColor(resId);
    }

    @Override
    public void onStop() {
        // Besides logging, stopping removes and stops location tracking and flushes the installed
        // HTTP response cache so cached responses are written out.
        Analytics.logEvent2("app backgrounded");

        App.onActivityStopped();

        VisibilityHelper.getInstance().shown = false;

        // The listener is removed before stopping, and onStart builds a new tracker, so no
        // callbacks reach a stopped activity.
        locationManager.removeListener(locationCallback);
        locationManager.stop();

        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }

        Crashlytics.log("Chatactivity stopped");
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Crashlytics.log("Chatactivity restarted");
        LocaleUtils.applySavedLocale();
    }

    @Override
    public void onStart() {
        super.onStart();

        long lastInvisibleTime = App.prefs.getLong("ui_invisible_time", 0);
        // Example: a pause stamp of 1,000,000 and a current time of 1,090,000 give 90,000 ms
        // invisible. A missing stamp (0) gives 0.
        invisibleTimeMillis = lastInvisibleTime != 0
                ? Calendar.getInstance().getTimeInMillis() - lastInvisibleTime : 0;

        App.onActivityStarted();

        AppUtils.execute2(new Runnable() {
            @Override
            public void run() {
                // For each channel jid, the cached avatar and both cover variants are evicted
                // unless the request carries the default-image attribute. Real images are
                // therefore fetched again, while the default placeholders stay cached.
                for (String jid : ChannelTable.getInstance().getChannelJids()) {
                    AssetRequest avatarRequest = AvatarUtils.getInstance().resolveAvatar(jid, false, null);
                    if (avatarRequest != null && avatarRequest.getAttribute("AvatarUtilsDefaultImage") == null) {
                        avatarRequest.removeFromCache();
                    }

                    AssetRequest cover1Request = CoverLoader.getInstance().resolveCoverRequest(jid, true, null);
                    if (cover1Request != null && cover1Request.getAttribute("CoverUtilsDefaultImage") == null) {
                        cover1Request.removeFromCache();
                    }

                    AssetRequest cover2Request = CoverLoader.getInstance().resolveCoverRequest(jid, false, null);
                    if (cover2Request != null && cover2Request.getAttribute("CoverUtilsDefaultImage") == null) {
                        cover2Request.removeFromCache();
                    }
                }
            }
        });

        // handle content shared to us by SEND / SENDTO intents
        boolean sharedFromOtherApp = false;
        // The flag is cleared after a SEND or SENDTO intent is handled, so later starts with the
        // same intent don't reshare it. onNewIntent turns it back on.
        if (mediaUtils.enabled) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getType();
                if (Intent.ACTION_SEND.equals(action)) {
                    // The back stack is cleared without rebuilding the home pager before the
                    // shared content is handled.
                    clearBackStack(false);
                    new StringBuilder("SEND intent: ").append(intent.toString());
                    // A SEND intent without a MIME type shares nothing, but it still disables
                    // further handling below.
                    if (type != null) {
                        if (type.startsWith("image/")) {
                            ChatMediaHelper.handleSendIntentImage(this, intent);
                        } else {
                            ChatMediaHelper.handleSendIntentText(this, intent);
                        }
                        sharedFromOtherApp = true;
                    }
                    mediaUtils.enabled = false;

                } else if (Intent.ACTION_SENDTO.equals(action)) {
                    new StringBuilder("SENDTO intent: ").append(intent.toString());
                    Uri uri = intent.getData();
                    String path = uri.getPath();
                    new StringBuilder("intent scheme=").append(uri.getScheme()).append(" authority=")
                            .append(uri.getAuthority()).append(" path=").append(path);
                    // imto://<protocol>/<jid>: the path is "/" and the jid.
                    if (AppUtils.isNotEmpty(path) && path.length() > 2) {
                        Jid jid = new Jid(path.substring(1));
                        new StringBuilder("Open conversation for jid=").append(jid);
                        ChatNavigator.openConversation(this, jid, true);
                        sharedFromOtherApp = true;
                    }
                    mediaUtils.enabled = false;
                }
            }
        }

        String source;

        // Checked in order: a share handled above, the push preference, a launch from recents, and
        // otherwise the home screen.
        if (sharedFromOtherApp) {
            source = "share from other app";

        } else if (App.prefs.getBoolean("isFromPush", false)) {
            source = "chat notification";

        } else if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            source = "recents";

        } else {
            source = "home screen";
        }

        int yearClass = YearClassHelper.getStoredYearClass();
        // -1 means no stored value. The fetch is asynchronous, so the reread may still return -1,
        // and that value is then logged as "-1".
        if (yearClass == -1) {
            YearClassHelper.fetchYearClassAsync();
            yearClass = YearClassHelper.getStoredYearClass();
        }

        Analytics.logEvent2("app_open",
                "source", source,
                "locale", LocaleUtils.normalizeLanguageCode(LocaleUtils.getDeviceLocale()),
                "language", LocaleUtils.normalizeLanguageCode(Locale.getDefault().toString()),
                "translation", LocaleUtils.normalizeLanguageCode(getString(R.string.current_locale)));
        Analytics.setUserProperty2("year class", Integer.toString(yearClass));

        // start tracking location
        locationManager = new LocationTracker(this);
        // The last known fix is handed over immediately, without waiting for the first update.
        locationManager.addListener(locationCallback);
        locationManager.start();
        Location loc = locationManager.getLocation();
        if (loc != null) {
            locationTracker.handleLocation(loc);
        }

        Crashlytics.log("Chatactivity started");
    }

    /**
     * Only onLocation acts; it forwards each fix to locationTracker. The provider enable and
     * disable callbacks do nothing.
     */
    private final LocationTracker.TrackerListener locationCallback = new LocationTracker.TrackerListener() {
        @Override
        public void onLocation(Location location) {
            new StringBuilder("onLocationChanged(").append(location).append(')');
            locationTracker.handleLocation(location);
        }

        @Override
        public void onProviderDisabled2() {
        }

        @Override
        public void onProviderEnabled2() {
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved locale is reapplied after every configuration change so that resources keep
        // using it.
        LocaleUtils.applySavedLocale();
    }

    public final Fragment getCurrentFragment() {
        // The fragment currently attached to the back stack container, looked up by container id.
        return getFragmentManager().findFragmentById(R.id.backstack_container);
    }

    /**
     * Only the top screen of the back stack container is drawn and takes taps; the ones beneath it
     * show again when a pop brings them to the top. Only AbstractBaseFragment instances are themed.
     * Null and other fragments are ignored.
     */
    public final void onFragmentAttached(Fragment fragment) {
        // With no top fragment the loop is skipped. Otherwise each child is compared with the top
        // fragment's view: for three children where the last is the top, the first two become
        // GONE.
        Fragment top = getCurrentFragment();
        ViewGroup container = (ViewGroup) findViewById(R.id.backstack_container);
        for (int i = 0; top != null && i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.setVisibility(child == top.getView() ? View.VISIBLE : View.GONE);
        }
        if (fragment instanceof AbstractBaseFragment) {
            ((AbstractBaseFragment) fragment).applyTheme(this);
        }
    }

    public final void onBackNavigate() {
        // With entries on the stack, one is popped. With an empty stack but a replaced non-pager
        // fragment on top, a fresh home pager is rebuilt.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            popBackStackSafely();

        } else if (!(getCurrentFragment() instanceof MainPagerFragment)) {
            clearBackStack(true);
        }
    }

    private void popBackStackSafely() {
        // Skipped while finishing. popBackStackImmediate throws IllegalStateException after the
        // state is saved; the exception is logged, and the visibility refresh is then skipped.
        if (!isFinishing()) {
            InputHelper.hideKeyboard(this);
            FragmentManager fragManager = getFragmentManager();
            if (fragManager.getBackStackEntryCount() > 0) {
                try {
                    fragManager.popBackStackImmediate();
                    onFragmentAttached(getCurrentFragment());

                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public final void clearBackStack(boolean showHome) {
        if (!isFinishing()) {
            InputHelper.hideKeyboard(this);
            // uiChanged starts as showHome and becomes true after any successful pop. Example: two
            // entries and showHome false give two pops and a refresh. A thrown exception stops the
            // loop and leaves the remaining entries.
            boolean uiChanged = showHome;
            FragmentManager fragManager = getFragmentManager();
            while (fragManager.getBackStackEntryCount() > 0) {
                try {
                    fragManager.popBackStackImmediate();

                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                    break;
                }
                uiChanged = true;
            }
            if (showHome) {
                homeFragment = new MainPagerFragment();
                replaceFragment(homeFragment);
            }

            if (uiChanged) {
                onFragmentAttached(getCurrentFragment());
            }
        }
    }

    public final void addFragment(Fragment frag, boolean debounce) {
        // Example: with debounce set, a push 100 ms after the last one is dropped, while one at
        // 300 ms goes through. commitAllowingStateLoss lets the add proceed after the state is
        // saved, and the catch logs any remaining IllegalStateException.
        if (!isFinishing() && (!debounce || System.nanoTime() >= lastFragmentPushNanos + MIN_TIME_BETWEEN_FRAGMENT_TRANSACTIONS_NANOS)) {
            lastFragmentPushNanos = System.nanoTime();
            InputHelper.hideKeyboard(this);
            try {
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.backstack_container, frag)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * A replace creates no back-stack entry, so the fragment it removes cannot be returned to with
     * back.
     */
    private void replaceFragment(Fragment frag) {
        InputHelper.hideKeyboard(this);
        try {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.backstack_container, frag)
                    .commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    public final void pushFragment(Fragment frag) {
        // The current top entry is popped first, so the new fragment takes its place and the stack
        // depth stays the same. The add is debounced.
        popBackStackSafely();
        addFragment(frag, true);
    }

    public final void showFragment(Fragment frag) {
        // With an empty stack the base fragment is replaced. Otherwise the top entry is swapped
        // through pushFragment.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            replaceFragment(frag);
        } else {
            pushFragment(frag);
        }
    }

    private boolean shouldShowHomeScreen() {
        // Starts SplashActivity and finishes this activity when the user has no account or is not
        // verified. The caller uses false to skip all home setup.
        if (UserRec.getInstance().lacksAccount() || !UserRec.getInstance().verified) {
            startActivity(new Intent(ChatActivity.this, SplashActivity.class));
            finish();
            return false;
        }
        return true;
    }
}
