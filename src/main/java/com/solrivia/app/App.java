package com.solrivia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.ContactsContract;

import app.chat.model.UserRec;
import app.asset.HttpAssetRequest;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import android.app.Application;
import config.BuildFlags;
import app.database.DatabaseHelper;
import app.diagnostics.AuditLog;
import storage.Md5;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import analytics.Analytics;
import storage.JobExecutor;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.service.contacts.ContactSyncService;
import com.solrivia.service.contacts.ContactsObserver;
import com.solrivia.ui.activity.SplashActivity;
import com.solrivia.ui.util.NoticeBadges;
import com.solrivia.ui.util.YearClassHelper;
import com.solrivia.ui.util.LocaleUtils;

import rx.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

import rx.schedulers.Schedulers;

import org.apache.android.xmpp.R;

/**
 *
 * The application.
 */
public class App extends Application
{
    /**
     * Application context, set first thing in onCreate. getLocale, exitApp, installHttpCache and
     * the other static helpers read it, so they need onCreate to have run.
     */
    public static Context context;
    public static Activity activity;
    
    /** Shared preferences */
    public static volatile SharedPreferences prefs;
    
    /** Current app version code, see AndroidManifest for the value */
    public static int versionCode;
    
    /** Current app version name, see AndroidManifest for the value */
    public static String versionName;
    
    /** The previous startup time, 0 for never */
    public static long previousStartupTime;
    
    /** UI visibility state. */
    private static volatile boolean visible;
    
    
    /** Default mode. */
    static final int defaultMode=StateValues.SECOND;
    
    
    /** Application content resolver. */
    private static ContentResolver contentResolver=null;
    
    /** Debug mode flag. */
    public static boolean debugMode=true;
    
    /** Debug diagnostics enabled flag. */
    public static boolean diagnosticsEnabled=false;
    
    public static Jid connectionManager=null;
    
    /** IO scheduler */
    private static Scheduler ioScheduler = null;
    
    
    /** States and Values identifiers. */
    static final class StateValues {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        private static final int[] VALUES = new int[]{FIRST, SECOND};

        /**
         * Returns a copy, so callers cannot change the shared VALUES array.
         */
        public static int[] values() {
            return (int[]) VALUES.clone();
        }

        protected StateValues() {
        }
    }
    
    
    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();
        // Must come before anything below, because the version bookkeeping, the hooks and
        // NetworkQualityMonitor all read prefs directly.
        getPrefs(context);
        
        Analytics.enableAnalytics();
        YearClassHelper.fetchYearClassAsync();

        // Set the global Smack listener for firing up the auditor
        System.setProperty("smack.debuggerClass", SmackAuditor.class.getCanonicalName());

        DatabaseHelper.getWrapper();

        LocaleUtils.saveDeviceLocale();
        // StrictMode runs only in debug builds, and violations are only logged, never fatal.
        if (isDebugBuild()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        // Cached so getAppContentResolver works without a Context; it returns null until onCreate
        // gets here.
        contentResolver=getContentResolver();

        // Populate versionName and versionCode from AndroidManifest.xml
        try {
            // If the lookup fails, versionName stays null and versionCode stays 0, and
            // getUserAgent then leaves the version out.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
            /* swallow */
        }
        
        // Report first install version for crash log.
        int firstInstallVersion = prefs.getInt("app_version_first_install", 0);
        // Written only once. A stored latestRunAppVersion means the app ran before this key
        // existed, so the marker 1 is recorded instead of the current code. Otherwise a fresh
        // install of code 3300000 stores 3300000.
        if (firstInstallVersion == 0) {
            // If the "latest run" version is >0, it'll count as the first install version
            if (prefs.getInt("latestRunAppVersion", 0) > 0) {
                firstInstallVersion = 1;
            } else {
                firstInstallVersion = App.versionCode;
            }
            prefs.edit().putInt("app_version_first_install", firstInstallVersion).apply();
        }

        // Write the version when app was first installed (0 for unknown).
        Crashlytics.setString("app_version_first_install", Integer.toString(firstInstallVersion));

        // Report previous app version for crash log.
        int previousVersion = prefs.getInt("app_version_previous", 0);
            // If we were freshly installed but don't have any stored version, then we were upgraded.
        if (firstInstallVersion == 1 && previousVersion == 0) {
            // A first-install marker of 1 with no stored previous version is an upgrade from
            // before these keys. Setting 1 makes the branch below take the upgrade path,
            // onAppUpgrade(1, versionCode), instead of the fresh-install path.
            previousVersion = 1;
        }
        // Write the version being upgraded from (0 for unknown).
        Crashlytics.setString("app_version_previous", Integer.toString(previousVersion));

        // Store the (new) version
        prefs.edit().putInt("app_version_previous", App.versionCode).apply();

        
        // Determine how to handle the event
        if (App.versionCode != previousVersion) {
            // previousVersion was read before the overwrite above, so it still holds the old code.
            // 0 means a fresh install and any other differing value means an upgrade. Equal codes
            // are a plain restart and run neither path.
            int oldVersion = previousVersion;
            int newVersion = App.versionCode;
            
            // Branch on install vs upgrade
            if (oldVersion == 0) {
                // App was freshly installed
                StringBuilder message = new StringBuilder(100);
                message.append("App was freshly installed as version ").append(newVersion);
                message.toString();
                NoticeBadges.markAllSeen();
            } else {
                // App was upgraded
                StringBuilder message = new StringBuilder(100);
                message.append("App was updated from version ").append(oldVersion).append(" to ").append(newVersion);
                message.toString();
                onAppUpgrade(oldVersion, newVersion);
            }

        }
        
        // Set debug logging
        boolean enableDebug = prefs.getBoolean("enable_debug_logging", App.isDebugBuild());
        // The default follows the build type on the first run only. It is then stored, so later
        // runs keep the saved choice whatever the build.
        AuditLog.setEnabled(enableDebug);
        prefs.edit().putBoolean("enable_debug_logging", enableDebug).apply();
        
        // Initialize background work scheduler
        JobExecutor.init(getApplicationContext(), "/Solrivia/Assets/");
        // Sample the bandwidth while network requests are running
        HttpAssetRequest.setNetworkHooks
        (
            new Runnable() { public final void run() { 
                // Requests are counted by the sampler. Only the first start begins sampling, and
                // only the last end stops it. Start and end hooks must come in pairs, or sampling
                // never stops.
                DeviceBandwidthSampler.getInstance().startSampling();
            }},
            new Runnable() { public final void run() { 
                DeviceBandwidthSampler.getInstance().stopSampling();
            }}
        );
                                           
        UserRec.getInstance();
        
        AppUtils.execute2(new Runnable() {
            public final void run() {
                UserProfileHelper.getPrimaryEmail(context);
            }
        });

        // Watch for changes in the device contacts.
        contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, new ContactsObserver());
        
        LocaleUtils.applySavedLocale();
        ConnectionClassManager configEvents = ConnectionClassManager.getInstance();
        // The monitor's constructor reads App.prefs, so its class must first load after getPrefs
        // above.
        NetworkQualityMonitor monitor = NetworkQualityMonitor.getInstance();
        if (monitor != null) {
            configEvents.register(monitor);
        }
        configEvents.getCurrentBandwidthQuality();

        // Install the HTTP response cache.
        installHttpCache();
        // notifyForDescendants is true, so changes to single rows arrive here. The Handler binds
        // to the looper of the thread running onCreate, which is the main thread.
        context.getContentResolver().registerContentObserver(
                SocialContract.ReceivedReactions.contentUri,
                true,
                new ContentObserver(new Handler()) {
            @Override
            public final void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                StringBuilder log = new StringBuilder(200);
                log.append("onChange(").append(selfChange).append(", ").append(uri).append(")");
                log.toString();
                if (SocialContract.contentUri.equals(uri) || SocialContract.ReceivedReactions.contentUri.equals(uri)) {
                    // Only changes of a single entry are handled.
                    return;
                }
                
                // URIs that carry no account id are ignored.
                String accountId = SocialContract.ReceivedReactions.getJid(uri);
                if (accountId != null) {
                    PushNotifications.notifyReactions(accountId);
                }
            }
        });
    }

    /**
     * Handles an upgrade of the app from an older version.
     *
     * @param oldVersion  the version code before the upgrade
     * @param newVersion  the current version code
     */
    private static void onAppUpgrade(int oldVersion, int newVersion) {
        try {
            // A failure here is only logged, so the remaining upgrade steps still run.
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.deleteToken("*", "*");
            instanceId.deleteInstanceId();
        } catch (IOException e) {
            e.toString();
            Crashlytics.logException(e);
        }
        StringBuilder message = new StringBuilder(100);
        message.append("onAppUpgrade: oldVersion=").append(oldVersion).append(" newVersion=").append(newVersion);
        message.toString();
        if (oldVersion <= 3200000) {
            ContactSyncService.clearSyncFlag();
        }
        String domain = FederationUtils.getLocalDomainOrNull();
        // Crash-report keys fall back to "unknown" when the value is empty.
        Crashlytics.setString("domain", !AppUtils.isNotEmpty(domain) ? "unknown" : domain);
        Crashlytics.setUserIdentifier(AppUtils.isNotEmpty(UserRec.getInstance().getAccountId())
                ? Md5.md5(UserRec.getInstance().getAccountId()) : "unknown");
        Crashlytics.setString("country",
                AppUtils.isNotEmpty(UserRec.getInstance().countryCode) ? UserRec.getInstance().countryCode : "unknown");
        // The next shouldClearWebCacheOnce call then returns true once.
        prefs.edit().putBoolean("shouldClearWebCache", true).apply();
    }
    
    /**
     * Get the system default preferences. Two calls of this method will return
     * the same instance.
     *
     * @param context
     * Context to use for the preferences.
     * @return The default shared preferences.
     */
    public static synchronized SharedPreferences getPrefs(Context context) {
        // synchronized so concurrent first calls create a single wrapper. prefs is volatile, so
        // code reading the field directly sees the published instance.
        if (prefs == null)
            prefs = new SafeSharedPreferences(
                    context.getSharedPreferences("DorneRen", Context.MODE_PRIVATE));
        return prefs;
    }

    /**
     * Installs the HTTP response cache.
     */
    public static void installHttpCache() {
        try {
            // 10 * 1024 * 1024 = 10485760 bytes. A failed install is only logged, and requests
            // then run without this cache.
            File cacheDir = new File(context.getCacheDir(), "http");
            long size = 10 * 1024 * 1024;  // 10MB
            HttpResponseCache.install(cacheDir, size);
        } catch (IOException e) {
            StringBuilder log = new StringBuilder(100);
            log.append("HTTP response cache installation failed:").append(e);
            log.toString();
        }
    }
    
    /**
     * Get currently running locale.
     * <p>
     * The locale used for showing the currently open app activity</p>
     * 
     * @return locale
     */
    public static Locale getLocale() {
        
        // Falls back to Locale.getDefault() when context is not set yet or has no configuration
        // locale.
        if (context != null) {
            
            Resources resources = context.getResources();
            
            if (resources != null) {
                
                Configuration configuration = resources.getConfiguration();
                
                if (configuration != null && configuration.locale != null) {
                    
                    return configuration.locale;
                }
            }
        }
        return Locale.getDefault();
    }
    
    
    /**
     * Get application content resolver.
     * 
     * @return application content resolver
     */
    public static ContentResolver getAppContentResolver(){ return contentResolver; }
    
    
    /**
     * Check whether UI is visible or not.
     *
     * @return <code>true</code>, if UI is visible, <code>false</code> otherwise.
     */
    public static boolean isVisible(){ return visible; }

    /**
     * Called when an activity gets started.
     * This resets the stored invisible-time.
     */
    public static void onActivityStarted() {
        // Starting an activity clears the stored invisible time. onActivityStopped only flips the
        // flag.
        prefs.edit()
             .remove("ui_invisible_time")
             .putBoolean("activity_started", true)
             .apply();
        visible = true;
        AuditLog.log("app-visibility-state-changed", "state", "true");
    }

    /**
     * Called when an activity gets stopped.
     */
    public static void onActivityStopped() {
        visible = false;
        AuditLog.log("app-visibility-state-changed", "state", "false");
    }
    
    /**
     * Wipes out all data and exits the app.
     * 
     * @param restart  whether to restart the app after the exit
     */
    @SuppressLint("CommitPrefEdits")
    public static void resetAppData(boolean restart) {
        // Stop all work
        JobExecutor.clearAll();
        
        AuditLog.getLogFile().delete();
        
        // Flag the web cache for clearing.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldClearWebCache", true);
        
        editor.putBoolean("solrivia_bot", false);

        editor.apply();

        ContactSyncService.clearSyncFlag();

        // Clear all user details
        UserRec.getInstance().resetProfile();
        

        // Clear all remaining shared preferences
        SharedPreferences.Editor clearEditor = prefs.edit();
        clearEditor.clear();
        // commit() rather than apply(), so the wipe is written before exitApp kills the process.
        // After clear(), shouldClearWebCacheOnce reads its default of true.
        clearEditor.commit();
        
        // Trigger restart of the app when it's fully closed
        if (restart) {
            
            Intent restartIntent = new Intent(context, SplashActivity.class);
            // FLAG_CANCEL_CURRENT replaces an earlier pending restart with the same request code.
            // The RTC alarm fires 100 ms later, after the process is gone.
            PendingIntent intent = PendingIntent.getActivity(context, 123456, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
        }
        
        // Database must go
        DatabaseHelper.dropAllTables();
        
        exitApp(null);
    }

    
    /**
     * Exit the application after closing a given activity
     * wait 2 seconds, then go nuclear
     * 
     * @param activity  an activity to close before exiting
     */
    public static void exitApp(final Activity activity){

        // Kill the process asynchronously on the main thread
        Handler exiter = new Handler(Looper.getMainLooper());
        // With no activity the kill is posted at once. Otherwise the activity is finished first
        // and the kill waits 2000 ms. Either way it runs after work already queued on the main
        // looper.
        final Runnable killer = new Runnable() {
                public final void run(){
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };
        
        if (activity == null) {
            exiter.post(killer);
            
        } else {

            AppUtils.postToMainThread(new Runnable(){
                    public final void run(){ activity.finish(); };
                });

            exiter.postDelayed(killer, 2000);
        }
    }

    
    /**
     * Get the user agent.
     *
     * @return The current user agent.
     */
    public static String getUserAgent() {
        // Builds "android-<release>-<device>-<versionName>", and each part that is null is left
        // out with its dash.
        String agent = "android";

        if (Build.VERSION.RELEASE != null)
            agent += ("-" + Build.VERSION.RELEASE);

        if (AppUtils.deviceName() != null)
            agent += ("-" + AppUtils.deviceName());

        if (versionName != null)
            agent += ("-" + versionName);

        return agent;
    }

    
    /**
     * Whether the app talks to the test backend: property "bfe" set to "true" in the raw resource
     * app_properties. That backend accepts the fixed registration pin "1234".
     */
    public static boolean isTestEnvironment() {
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = context.getResources().openRawResource(R.raw.app_properties);
            props.load(in);
            return "true".equals(props.getProperty("bfe"));
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* swallow */
                }
            }
        }
    }

    /** Whether the app is built as debug, read from the boolean field "a" of the build flags class.
     *  If the field can't be read, a release build is assumed.
     **/
    public static boolean isDebugBuild() {
        boolean ret = false;

        try {
            Class<?> klass = BuildFlags.class;
            Field debugField = klass.getField("a");
            ret = debugField.getBoolean(null);
        } catch (NoSuchFieldException e) {
            ret = false;
        } catch (IllegalArgumentException e) {
            ret = false;
        } catch (IllegalAccessException e) {
            ret = false;
        }

        return ret;
    }
    

    public static Scheduler getIoScheduler() {
        if (ioScheduler == null) {
            ioScheduler = Schedulers.io();
        }
        return ioScheduler;
    }

    /**
     * Cache the last startup time before recording the new value. The previous time is available in {@link #previousStartupTime}.
     */
    public static void recordStartup() {
        // The old value is read before it is overwritten, so previousStartupTime is the last run's
        // time, or 0 on the first run.
        previousStartupTime = prefs.getLong("app_startup_time_previous", 0);
        prefs.edit().putLong("app_startup_time_previous", System.currentTimeMillis()).apply();
    }

    /**
     * Return whether the the installation was recent or not.
     *
     * @return  true if the app was first installed in version 2921 or later, otherwise false
     */
    public static boolean isFirstInstallRecent() {
        // Both 0 (unknown) and the upgrade marker 1 count as not recent. Only a real first-install
        // code of 2921 or more does.
        int minAppVersionFirstInstallForRecent = 2921;
        // Note: initial value 0 equals "unknown"
        int firstInstall = prefs.getInt("app_version_first_install", 0);
        // If the app was installed in a known version < minAppVersionFirstInstallForRecent, it's not a recent installation.
        return firstInstall >= minAppVersionFirstInstallForRecent;
    }

    /**
     * Return whether the web cache (WebView) should be cleared and set the internal flag to false after reading it.
     *
     * @return whether the web cache should be cleared
     */
    public static boolean shouldClearWebCacheOnce() {
        // Defaults to true, so a missing flag (first run or after a reset) clears the cache once.
        // The flag then stays false until set again.
        boolean shouldClear = prefs.getBoolean("shouldClearWebCache", true);
        prefs.edit().putBoolean("shouldClearWebCache", false).apply();
        return shouldClear;
    }

    /** Returns the stored openjongla active flag */
    public static boolean isOpenSolriviaActive(){
        return App.prefs.getBoolean("openjonglaActive", false);
    }

    /** Returns the stored community active flag */
    public static boolean isCommunityActive() {
        // Unlike openjonglaActive, this flag defaults to true when unset.
        return App.prefs.getBoolean("communityActive", true);
    }

    /** Reports a state the code does not expect as a non-fatal exception; the app carries on. */
    public static void reportUnexpectedState() {
        Crashlytics.logException(new IllegalStateException("unexpected state"));
    }
    
}
