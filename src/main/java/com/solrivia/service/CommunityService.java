/*
 * Runs the community feature as a started and bound service. onStartCommand hands each non-null
 * intent, with its start id, to a CommunityHandler on a background HandlerThread, and both that
 * handler and the binder are given this service. load2 checks a chain of conditions and then has
 * CommunityLoader fetch up to topCount entries, optionally applying the gender and age filter
 * saved in preferences. Every outcome is sent as a local broadcast in the community category, with
 * failures carried as a ServiceError code. Filter changes and re-enabling empty the stored entries
 * before a reload.
 */
package com.solrivia.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import location.LocationHelper;

import profile.UserProfile;

import broadcast.LocalBroadcaster;

import util.MockUpData;

import com.solrivia.app.AppTasks;
import com.solrivia.comm.xmpp.managers.CommunityLoader;
import com.solrivia.comm.xmpp.managers.LocationShareManager;
import com.solrivia.comm.xmpp.managers.SessionManager;
import com.solrivia.provider.CommunityContract;
import com.solrivia.provider.CommunityUris;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunityService extends Service {

    /**
     * A single binder per service instance is returned for every bind.
     */
    private final CommunityBinder binder = new CommunityBinder(this);
    private CommunityHandler handler;
    private Looper looper;
    private LocationHelper locationHelper;

    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences are opened before the handler exists, so any message it processes can
        // already read the enabled flag and the filter.
        preferences = getSharedPreferences("DorneRen", MODE_PRIVATE);

        // Background priority keeps the loading work off the main thread, and the thread's single
        // looper runs queued requests one at a time.
        HandlerThread thread = new HandlerThread("CommunityServiceArgsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new CommunityHandler(this,looper);

        locationHelper = new LocationHelper(this);
        locationHelper.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        new StringBuilder()
                .append("onStartCommand(").append(intent)
                .append(", ").append(flags).append(", ").append(startId).append(")");

        // Null intents are dropped, so the handler always receives an Intent in msg.obj.
        if(intent != null){
            Message msg = handler.obtainMessage();
            // The start id goes with the message in arg1 so the handling side can refer to this
            // particular start request.
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread and discards messages still queued.
        looper.quit();
        locationHelper.stop();
        super.onDestroy();
    }

    /**
     * Age is the difference of calendar years only, ignoring month and day. For example, a birth
     * date of 2011-12-31 gives 13 in any month of 2024 and passes. An unparsable date prints its
     * stack trace and returns false.
     */
    private static boolean isAdult(){

        UserProfile userProfile = UserProfile.get();

        if(AppTasks.isNotEmpty(userProfile.birthDate)){
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date = format.parse(userProfile.birthDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Calendar now = Calendar.getInstance();
                int age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
                if(age >= 13){
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    final boolean isEnabled() {
        // A flag that was never stored counts as enabled.
        return preferences.getBoolean("community_enabled", true);
    }

    /**
     * The checks run in order, and only the first failing one is reported as an error. Loading is
     * attempted only when all of them pass.
     */
    final void load2(int topCount) {

        new StringBuilder()
                .append("load(").append(topCount).append(")");

        if (!isEnabled()) {
            // community disabled
            broadcastError(3);
        }
        else if(!AppTasks.isNotEmpty(UserProfile.get().birthDate)){
            // birth date missing
            broadcastError(6);
        }
        else if(!CommunityService.isAdult()){
            // younger than 13
            broadcastError(7);
        }
        else if(locationHelper.provider == null
                || !((LocationManager) locationHelper.context.getSystemService("location"))
                        .isProviderEnabled(locationHelper.provider.getName())) {
            // no location provider or provider switched off
            broadcastError(4);
        }
        else {
            Location location = locationHelper.getLastLocation();
            if (location == null) {
                // no location known yet
                broadcastError(5);
            }
            else {

                // LOADING is broadcast before the blocking loader call so receivers can show
                // progress.
                dispatchAction("com.solrivia.intent.action.LOADING", null);

                final String jid = SessionManager.getJid();

                CommunityLoader loader = CommunityLoader.getInstance();

                int results;

                boolean hasFilter = preferences.getBoolean("community_has_filter", false);

                if (hasFilter) {
                    // An empty gender and -1 ages are the same unset values that clearFilter
                    // stores.
                    results = loader.load(jid, location, topCount,
                            preferences.getString("community_filter_gender", ""),
                            preferences.getInt("community_filter_min_age", -1),
                            preferences.getInt("community_filter_max_age", -1));
                } else {
                    results = loader.load(jid, location, topCount);
                }

                if (results < 0) {
                    // map the loader's negative result to an error code
                    int error;
                    // Any negative value other than -2 or -1, for example -5, falls to the default
                    // and becomes error 8.
                    switch (results) {

                        case -2:
                            error = 2;
                            break;

                        case -1:
                            error = 1;
                            break;

                        default:
                            error = 8;
                            break;
                    }
                    broadcastError(error);
                } else {

                    Bundle bundle = new Bundle();
                    // AMOUNT is the row count read back from the provider after the load, not the
                    // loader's return value.
                    bundle.putInt("com.solrivia.intent.extra.AMOUNT", CommunityContract.count(getContentResolver()));
                    bundle.putBoolean("com.solrivia.intent.extra.WITH_FILTER", hasFilter);

                    dispatchAction("com.solrivia.intent.action.LOADED", bundle);

                }
            }

        }

    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so a
     * following load2 already reads the new filter.
     */
    final void saveFilter(boolean hasFilter, String gender, int minAge, int maxAge){

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("community_has_filter", hasFilter);
        editor.putString("community_filter_gender", gender);
        editor.putInt("community_filter_min_age", minAge);
        editor.putInt("community_filter_max_age", maxAge);

        editor.apply();
    }

    final void clearFilter(){

        // The unset values match what load2 treats as no filter: an empty gender and -1 for both
        // ages.
        saveFilter(false, "", -1, -1);

        dispatchAction("com.solrivia.intent.action.FILTER_CHANGED", null);

        // delete currently loaded from DB
        CommunityContract.refresh(getContentResolver());

        // reload
        load2(32);
    }

    final void dispatchAction(String action, Bundle extras) {
        Intent intent = new Intent(action);

        if (extras != null) {
            intent.putExtras(extras);
        }

        // The category lets receivers filter on the community category to get all of these
        // actions.
        intent.addCategory("com.solrivia.intent.category.COMMUNITY");

        LocalBroadcaster.getInstance(this).send(intent);
    }

    private void broadcastError(int error) {

        Bundle extras = new Bundle();
        // ServiceError is stored as a Serializable extra, so receivers read it back with
        // getSerializableExtra.
        extras.putSerializable("com.solrivia.intent.extra.ERROR", new ServiceError(error));
        dispatchAction("com.solrivia.intent.action.FAILED", extras);
    }

    final void clearCommunity() {
        CommunityContract.refresh(getContentResolver());
    }

    final void applyFilter(String gender, int minAge, int maxAge) {

        new StringBuilder("Applying filter [gender=\"").append(gender).append("\", min_age=").append(minAge)
                .append(", max_age=").append(maxAge).append("]...");

        // Only "male" and "female" count as a gender; an empty or any other string counts as no
        // gender.
        boolean hasGender = "male".equals(gender) || "female".equals(gender);

        // With nothing set, clearFilter already broadcasts FILTER_CHANGED, refreshes and calls
        // load2, and the steps below then run again.
        if (!hasGender && minAge == -1 && maxAge == -1) {
            clearFilter();
        } else {
            // The gender is saved as given, even when it is neither male nor female, as long as an
            // age bound is set.
            saveFilter(true, gender, minAge, maxAge);
        }

        dispatchAction("com.solrivia.intent.action.FILTER_CHANGED", null);

        CommunityContract.refresh(getContentResolver());

        load2(32);
    }

    final void loadMockUp() {

        // Old entries are cleared first so the mock-up rows replace them instead of adding to
        // them.
        CommunityContract.refresh(getContentResolver());

        List<ContentValues> entries = MockUpData.create(this);
        getContentResolver().bulkInsert(CommunityUris.CONTENT_URI, entries.toArray(new ContentValues[entries.size()]));

        dispatchAction("com.solrivia.intent.action.MOCK_UP_DONE", null);
    }

    final void enableCommunity(boolean enable) {

        new StringBuilder().append(enable ? "Enable" : "Disable").append(" community...");

        // When the state already matches, nothing is stored or broadcast.
        if (isEnabled() == enable) {
            new StringBuilder("Already ").append(enable ? "enabled" : "disabled").append(", skip.");
        } else {
            // The flag is stored before ENABLED is broadcast, so receivers calling isEnabled see
            // the new value.
            preferences.edit().putBoolean("community_enabled", enable).apply();

            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrivia.intent.extra.ENABLE", enable);
            dispatchAction("com.solrivia.intent.action.ENABLED", bundle);

            if (enable) {
                CommunityContract.refresh(getContentResolver());
                load2(32);
            } else {
                CommunityContract.refresh(getContentResolver());
                // A failure to send the empty location is caught here, so disabling still finishes
                // with the flag stored and the entries cleared.
                try {
                    LocationShareManager.getInstance().sendEmptyLocation();
                } catch (Exception e) {
                    new StringBuilder("Failed to sent empty location: ").append(e);
                }
            }
        }
    }
}
