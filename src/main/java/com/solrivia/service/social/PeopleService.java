/*
 * Background service that loads nearby users into the community provider, keeps the community
 * filter and enabled flag in preferences, and fetches vCards. Each start intent is queued on a
 * background HandlerThread and handled one at a time by ServiceHandler, which switches on the
 * intent action and then calls stopSelf with that start's id. Filter and enabled settings live in
 * the DorneRen preferences: readFilter and isEnabled read them, and saveFilter and SET_ENABLED
 * write them. Results and failures go out as local broadcasts tagged with the PEOPLE or COMMUNITY
 * category. A CONNECTED local broadcast makes the service queue a LOAD_PEOPLE intent to itself.
 */
package com.solrivia.service.social;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.LocationPublisher;
import com.solrivia.comm.xmpp.managers.NearbyProvider;
import com.solrivia.comm.xmpp.managers.NearbyProvider.NearbyFilter;
import com.solrivia.comm.xmpp.managers.NearbyUsersFinder;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.provider.social.SocialContract.Community;
import com.solrivia.provider.social.SocialContract.People;
import com.solrivia.provider.social.SocialContract.VCard2;
import com.solrivia.ui.util.LocaleUtils;

import android.support.v4.content.LocalBroadcastManager;
import location.LocationTracker;
import app.chat.model.UserRec;
import app.profile.ContactsLoader;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Main agent for all community-people work. Generally occupied with (re)loading
 * the actual user-base. On the side, also applies community filters and loads
 * users' vCards.
 */
public final class PeopleService extends Service {

    private final LocalBinder binder = new LocalBinder();
    private ContentResolver resolver;
    /**
     * Bound to the background looper made in onCreate; every start intent passes through it.
     */
    private ServiceHandler handler;
    private SharedPreferences preferences;
    /**
     * Kept so onDestroy can quit the handler thread.
     */
    private Looper looper;
    /**
     * Started in onCreate and stopped in onDestroy; loadPeople2 reads its provider, context and
     * last location.
     */
    private LocationTracker locationHelper;
    /**
     * Made by LOAD_VCARDS and replaced on each such request, and null until the first one, hence
     * the null checks here and in onDestroy.
     */
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();

        // readFilter reopens this same preferences file, so values written through this field are
        // what later loads see.
        preferences = getSharedPreferences("DorneRen", MODE_PRIVATE);

        /*
         * Thread runs at background priority and starts separately in order to
         * offload long work from main thread to this one.
         */
        HandlerThread thread = new HandlerThread("SocialServiceArgsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        // Started before getLooper, which has no looper to return for a thread that is not yet
        // alive.
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(this, looper);

        locationHelper = new LocationTracker(this);
        locationHelper.start();

        resolver = getContentResolver();

        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, new IntentFilter("com.solrivia.intent.action.CONNECTED"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StringBuilder sb = new StringBuilder();
        sb.append("onStartCommand(").append(intent).append(", ").append(flags).append(", ").append(startId).append(")");

        // A null intent is not queued. Otherwise the start id rides in arg1 so the handler can
        // stop the service for exactly this start once its work ends.
        if (intent != null) {
            Message message = handler.obtainMessage();
            message.arg1 = startId;
            message.obj = intent;
            handler.sendMessage(message);
        }

        // Asks the system to redeliver the intent if the process dies before stopSelf is reached
        // for that start.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages still queued, so pending start intents are not
        // handled.
        looper.quit();

        locationHelper.stop();

        if (executor != null) {
            // Interrupts any vCard loads still running.
            executor.shutdownNow();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);

        super.onDestroy();
    }

    /**
     * Fast check to see if user is at least as old as the minimum required age.
     * Will not check for future dates etc.
     * @return true if user is old enough.
     */
    private static boolean isOldEnough(final String pattern, final String dateTime) {
        Date birthDay;

        try {
            birthDay = new SimpleDateFormat(pattern, Locale.US).parse(dateTime);
            Calendar birthDayCal = Calendar.getInstance();
            birthDayCal.setTime(birthDay);

            // Only calendar years are subtracted, so month and day are ignored: anyone born in the
            // year 13 years before the current one passes, whatever their birth month.
            int age = Calendar.getInstance().get(Calendar.YEAR) - birthDayCal.get(Calendar.YEAR);
            if (age >= 13) {
                return true;
            }
        } catch (ParseException e) {
        }

        // A text that does not parse with the given pattern falls through to false, which lets the
        // caller try its second pattern.
        return false;
    }

    private void sendLocalBroadcast(final String category, final String action, final Bundle extras) {
        // Send local broadcast.
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The category lets receivers of the same action tell PEOPLE events from COMMUNITY ones.
        intent.addCategory(category);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendFailure(final String category, final int errorCode) {
        final Bundle bundle = new Bundle();
        // The code is wrapped in a ReactionException so receivers get it as one serializable error
        // extra.
        bundle.putSerializable("com.solrivia.intent.extra.ERROR", new ReactionException(errorCode));
        sendLocalBroadcast(category, "com.solrivia.intent.action.FAILED", bundle);
    }

    /**
     * Reads used filter settings from preferences.
     */
    private NearbyFilter readFilter() {
        // Returned as built when no filter flag is stored.
        NearbyFilter filter = new NearbyFilter();

        SharedPreferences prefs = getSharedPreferences("DorneRen", MODE_PRIVATE);
        boolean hasFilter = prefs.getBoolean("community_has_filter", false);
        if (hasFilter) {
            String gender = prefs.getString("community_filter_gender", NearbyFilter.genderName(0));
            int minAge = prefs.getInt("community_filter_min_age", -1);
            int maxAge = prefs.getInt("community_filter_max_age", -1);

            // Gender codes: 0 = all, 1 = male, 2 = female.
            int genderNum;
            // An empty gender, as written by resetFilter and by FILTER_APPLY without a gender,
            // maps to 0. Any stored value other than male, female or empty throws.
            switch (gender) {
                case "male":
                    genderNum = 1;
                    break;
                case "female":
                    genderNum = 2;
                    break;
                case "":
                    genderNum = 0;
                    break;
                default:
                    throw new IllegalArgumentException("Gender code is invalid.");
            }

            filter.gender = genderNum;
            filter.minAge = minAge;
            filter.maxAge = maxAge;
        }

        return filter;
    }

    /**
     * Returns the users not yet in the community, marked as updated now.
     */
    private List<ContentValues> excludeKnown(final List<ContentValues> users) {
        long now = System.currentTimeMillis();
        List<ContentValues> result = new ArrayList<>();

        // Ignore/exclude the results that are already known.
        for (final ContentValues cv : users) {
            String jid = cv.getAsString("jid");
            // Each jid costs one provider lookup. The stamp goes into the same objects the
            // caller's list holds, so those rows of users change too.
            if (!Community.isInCommunity(resolver, jid)) {
                result.add(cv);
                cv.put("updated", now);
            }
        }

        return result;
    }

    private static List<String> extractJids(final List<ContentValues> rows) {
        List<String> jids = new ArrayList<>();
        // Keeps input order, one entry per row; a row without a jid adds null.
        for (final ContentValues cv : rows) {
            jids.add(cv.getAsString("jid"));
        }
        return jids;
    }

    private void loadPeople2(int pageSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("loadPeople(").append(pageSize).append(")");

        // 0 means every precondition passed. The checks below set the first failing code in this
        // order: enabled, birthday present, age, location provider, location fix.
        int error = 0;

        if (!isEnabled()) {
            // Community disabled.
            error = 3;
        } else if (!AppUtils.isNotEmpty(UserRec.getInstance().birthday)) {
            // Must enter birth date.
            error = 6;
        } else {
            UserRec rec = UserRec.getInstance();

            String birtdateTxt = rec.birthday;
            boolean validAge = false;
            if (AppUtils.isNotEmpty(rec.birthday)) {
                // Check if old enough.
                if (isOldEnough("yyyy-MM-dd", birtdateTxt) || isOldEnough("dd/MM/yyyy", birtdateTxt)) {
                    validAge = true;
                }
            }

            if (!validAge) {
                // User age still invalid.
                error = 7;
            } else if (locationHelper.provider == null
                    || !((LocationManager) locationHelper.context.getSystemService(Context.LOCATION_SERVICE))
                            .isProviderEnabled(locationHelper.provider.getName())) {
                // Location provider missing or disabled.
                error = 4;
            } else if (locationHelper.getLocation() == null) {
                // No location known yet.
                error = 5;
            }
        }

        // Failures go to both categories so screens listening to either one stop waiting.
        if (error != 0) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Failed to load: ").append(ReactionException.describeError(error));

            // Send failure broadcast messages.
            sendFailure("com.solrivia.intent.category.PEOPLE", error);
            sendFailure("com.solrivia.intent.category.COMMUNITY", error);
            return;
        }

        // Send local broadcasts (to update that we're loading etc).
        sendLocalBroadcast("com.solrivia.intent.category.PEOPLE", "com.solrivia.intent.action.LOADING", null);

        // Declared outside the try so the reaction request after it can use every returned row.
        List<ContentValues> users = null;
        try {
            NearbyProvider nearbyUsersProvider = new NearbyUsersFinder();

            // Broadcast again to community to update load state.
            sendLocalBroadcast("com.solrivia.intent.category.COMMUNITY", "com.solrivia.intent.action.LOADING", null);

            long start, end;
            start = System.currentTimeMillis();
            // The filter is reread from preferences on each load, so a filter saved just before
            // takes effect here.
            users = nearbyUsersProvider.query(locationHelper.getLocation(), pageSize, readFilter());
            end = System.currentTimeMillis();

            StringBuilder sb2 = new StringBuilder();
            sb2.append(String.format(Locale.US, "%d", users.size())).append(" users loaded in ").append(String.format(Locale.US, "%f", (end - start) / 1000.0f)).append(" sec");

            // Only rows whose jid is not yet in the community are inserted; the full list is still
            // used for reactions below.
            List<ContentValues> newUsers = excludeKnown(users);

            // Insert them all in DB if we have results.
            int amount = newUsers.size();
            resolver.bulkInsert(Community.contentUri, newUsers.toArray(new ContentValues[amount]));

            sb2 = new StringBuilder();
            sb2.append(String.format(Locale.US, "%d", amount)).append(" users inserted.");

            Bundle bundle = new Bundle();
            // AMOUNT is the whole community count after the insert, not the number just added.
            bundle.putInt("com.solrivia.intent.extra.AMOUNT", Community.countCommunity(getContentResolver()));
            // WITH_FILTER is true when the stored filter is not unfiltered; the filter is read a
            // second time for this.
            bundle.putBoolean("com.solrivia.intent.extra.WITH_FILTER", !readFilter().isUnfiltered());

            // Broadcast and inform people in community it's loaded.
            sendLocalBroadcast("com.solrivia.intent.category.COMMUNITY", "com.solrivia.intent.action.LOADED", bundle);
        } catch (ReactionException e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Failed to load community: ").append(e);
            
            // A ReactionException from the query ends the load with its own code on both
            // categories, and no reaction summaries are requested.
            sendFailure("com.solrivia.intent.category.PEOPLE", e.errorCode);
            sendFailure("com.solrivia.intent.category.COMMUNITY", e.errorCode);
            return;
        }

        // Load all reactions summaries. Summaries are requested for every returned user,
        // including users that were already known, not only the ones just inserted.
        List<String> jids = extractJids(users);

        // ReactionService is started with every jid the query returned.
        Intent service = new Intent(this, ReactionService.class);
        service.setAction("com.solrivia.intent.action.LOAD_REACTIONS_SUMMARIES");
        // extractJids always returns an ArrayList.
        service.putStringArrayListExtra("com.solrivia.intent.extra.JIDS", (ArrayList<String>) jids);
        startService(service);

        Bundle bundle = new Bundle();
        // Counted again for the PEOPLE broadcast after the reaction request is sent.
        int amount2 = Community.countCommunity(getContentResolver());
        bundle.putInt("com.solrivia.intent.extra.AMOUNT", amount2);
        bundle.putBoolean("com.solrivia.intent.extra.WITH_FILTER", !readFilter().isUnfiltered());

        // Broadcast load of users complete.
        sendLocalBroadcast("com.solrivia.intent.category.PEOPLE", "com.solrivia.intent.action.LOADED", bundle);
    }

    private void saveFilter(boolean hasFilter, String gender, int minAge, int maxAge) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("community_has_filter", hasFilter);
        editor.putString("community_filter_gender", gender);
        editor.putInt("community_filter_min_age", minAge);
        editor.putInt("community_filter_max_age", maxAge);

        // apply writes to disk later, but the in-memory values change at once, so a readFilter
        // right after sees them.
        editor.apply();
    }

    /**
     * Resets gender to unfiltered and age filter to disabled, clears all
     * cached people data and reloads people.
     */
    private void resetFilter() {
        // The -1 ages match the defaults readFilter uses when those keys are missing.
        saveFilter(false, "", -1, -1);

        // Cleared before loading so the reload starts from an empty community and excludeKnown
        // keeps every returned row.
        People.clearCommunity(getContentResolver());

        // Start loading new people.
        loadPeople2(32);
    }

    /**
     * Check if community is enabled i.e. if we can load and contact users
     * outside of our current selection of contacts.
     */
    private boolean isEnabled() {
        // Defaults to enabled when the flag was never written.
        return preferences.getBoolean("community_enabled", true);
    }
    
    private ContentValues toContentValues(String jid, VCard vCard) {
        // The display name falls back from profilename to jonglausername to the nickname and
        // finally to a localized placeholder, treating null and empty alike.
        String name = vCard.getField("profilename");

        if (name == null || name.isEmpty()) {
            name = vCard.getField("jonglausername");
        }

        if (name == null || name.isEmpty()) {
            name = vCard.getNickName();
        }

        if (name == null || name.isEmpty()) {
            name = getString(R.string.unnamed_contact);
        }

        String countryCode = vCard.getField("countrycode");
        if (countryCode != null && !countryCode.isEmpty()) {
            // A country code field becomes a localized country name; without one, the home address
            // country is used as given, or empty when absent.
            countryCode = LocaleUtils.getLocalizedCountryName(countryCode);
        } else {
            // From address.
            countryCode = vCard.getAddressFieldHome("CTRY");
            if (countryCode == null) {
                countryCode = "";
            }
        }

        String dob = vCard.getField("BDAY");
        // True only for the exact value yes; a missing field gives false.
        boolean ageReveal = vCard.getField("agereveal") != null && vCard.getField("agereveal").equals("yes");
        String imageUrl = vCard.getField("avatarlink");
        String coverUrl = vCard.getField("coverlink");

        ContentValues cv = new ContentValues();
        cv.put("jid", jid);
        cv.put("profile_name", name);
        cv.put("country_code", countryCode);
        cv.put("date_of_birth", dob);
        cv.put("age_reveal", ageReveal);
        cv.put("profile_image_url", imageUrl);
        cv.put("profile_cover_url", coverUrl);
        // Each row is stamped with the time it was built.
        cv.put("updated", System.currentTimeMillis());
        return cv;
    }

    /**
     * Runs on the background looper, so the actions below run one at a time and may block, as
     * LOAD_VCARDS does while waiting on its futures.
     */
    private final class ServiceHandler extends Handler {
    	private final WeakReference<PeopleService> serviceRef;

        public ServiceHandler(PeopleService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append("handleMessage(").append(msg).append(")");

            // The weak reference lets a message that outlives the service be dropped.
            PeopleService service = serviceRef.get();
            if (service == null) {
                return;
            }

            Intent intent = (Intent) msg.obj;

            String action = intent.getAction();
            switch (action) {
            case "com.solrivia.intent.action.LOAD_COMMUNITY":
                // LOAD_COMMUNITY and LOAD_PEOPLE both load a page of the given size, 32 when
                // AMOUNT is absent.
                int amount = intent.getIntExtra("com.solrivia.intent.extra.AMOUNT", 32);
                loadPeople2(amount);
                break;
            case "com.solrivia.intent.action.LOAD_PEOPLE":
                amount = intent.getIntExtra("com.solrivia.intent.extra.AMOUNT", 32);
                loadPeople2(amount);
                break;
            case "com.solrivia.intent.action.DELETE_PEOPLE":
            case "com.solrivia.intent.action.DELETE_COMMUNITY":
                People.clearCommunity(getContentResolver());
                break;
            case "com.solrivia.intent.action.SET_ENABLED":
                boolean enable = intent.getBooleanExtra("com.solrivia.intent.extra.ENABLE", true);
                boolean loadOnEnable = intent.getBooleanExtra("com.solrivia.intent.extra.LOAD_ON_ENABLED", false);

                sb = new StringBuilder();
                sb.append(enable ? "Enable" : "Disable").append(" community...");
                
                // The labeled block lets a request matching the current state skip the write and
                // broadcast through break stop.
                stop: {
                    if (isEnabled() == enable) {
                        sb = new StringBuilder();
                        sb.append("Already ").append(enable ? "enabled" : "disabled").append(", skip.");
                        break stop;
                    }
                    // Written before broadcasting, so receivers of ENABLED already see the new
                    // value through isEnabled.
                    preferences.edit().putBoolean("community_enabled", enable).apply();

                    // Broadcast that status has now changed to enabled/disabled.
                    Bundle extras = new Bundle();
                    extras.putBoolean("com.solrivia.intent.extra.ENABLE", enable);
                    sendLocalBroadcast("com.solrivia.intent.category.PEOPLE", "com.solrivia.intent.action.ENABLED", extras);

                    // Only enabling with LOAD_ON_ENABLED reloads. Every other change, enabling
                    // without that extra included, clears the community and sends a location
                    // status, and a failure of that send is swallowed.
                    if (enable && loadOnEnable) {
                        // Start loading community.
                        People.clearCommunity(getContentResolver());
                        loadPeople2(32);
                    } else {
                        People.clearCommunity(getContentResolver());

                        // Send "blank" location to hide us from community.
                        try {
                            LocationPublisher.getInstance().sendLocationStatus();
                        } catch (Exception e) {
                            sb = new StringBuilder();
                            sb.append("Failed to sent empty location: ").append(e);
                        }
                    }
                }
                // End stop label.
                break;
            case "com.solrivia.intent.action.FILTER_APPLY":
                String gender = intent.getStringExtra("com.solrivia.intent.extra.FILTER_GENDER");
                int minAge = intent.getIntExtra("com.solrivia.intent.extra.FILTER_MIN_AGE", -1);
                int maxAge = intent.getIntExtra("com.solrivia.intent.extra.FILTER_MAX_AGE", -1);

                StringBuilder sb2 = new StringBuilder();
                sb2.append("Applying filter [gender=\"").append(gender).append("\", min_age=").append(minAge).append(", max_age=").append(maxAge).append("]...");
                
                // Only male or female counts as a gender filter; any other value, null included,
                // is saved as empty.
                boolean hasFilter = "male".equals(gender) || "female".equals(gender);

                // Overwrite with specified filter, but check if it's
                // still filtered etc.
                if (!hasFilter && minAge == -1 && maxAge == -1) {
                    // Remove filters.
                    resetFilter();
                } else {
                    // Overwrite with specified filter.
                    saveFilter(true, hasFilter ? gender : "", minAge, maxAge);
                }

                People.clearCommunity(getContentResolver());
                loadPeople2(32);

                // Sent after the reload has finished, since loadPeople2 runs synchronously on this
                // thread.
                sendLocalBroadcast("com.solrivia.intent.category.PEOPLE", "com.solrivia.intent.action.FILTER_CHANGED", null);
                break;
            case "com.solrivia.intent.action.FILTER_RESET":
                resetFilter();
                break;
            case "com.solrivia.intent.action.MOCK_UP":
                // Replaces the community with offline contacts instead of querying nearby users.
                People.clearCommunity(getContentResolver());

                // Load contacts from off-line contacts.
                List<ContentValues> users = ContactsLoader.loadContacts(PeopleService.this);

                // Make sure to fake updated values for them too.
                long now = System.currentTimeMillis();
                for (ContentValues cv : users) {
                    // Remove domain field, it should not be shown.
                    cv.remove("domain");

                    // updated and last_presence get the same time so every contact looks freshly
                    // seen.
                    cv.put("updated", now);
                    cv.put("last_presence", now);
                }

                getContentResolver().bulkInsert(Community.contentUri, users.toArray(new ContentValues[users.size()]));

                // Broadcast load of users complete.
                sendLocalBroadcast("com.solrivia.intent.category.PEOPLE", "com.solrivia.intent.action.MOCK_UP_DONE", null);
                break;
            case "com.solrivia.intent.action.LOAD_VCARD":
                String jid = intent.getStringExtra("com.solrivia.intent.extra.JID");
                
                sb2 = new StringBuilder();
                sb2.append("loadVcard(").append(jid).append(")");
                
                // Without a connected XMPP connection the request is dropped with no broadcast.
                XMPPConnection connection = XmppManager.getInstance().getConnection();
                if (connection == null || !connection.isConnected()) {
                    break;
                }

                VCard vCard;
                try {
                    vCard = new VCard();
                    vCard.load(connection, jid);
                    ContentValues cv = toContentValues(jid, vCard);
                    // On XMPPException nothing is inserted for this jid.
                    resolver.insert(VCard2.contentUri, cv);
                } catch (XMPPException e) {
                    sb2 = new StringBuilder();
                    sb2.append("Failed to load vcard: ").append(e);
                    break;
                }

                break;
            case "com.solrivia.intent.action.LOAD_VCARDS":
                List<String> jids = intent.getStringArrayListExtra("com.solrivia.intent.extra.JIDS");

                connection = XmppManager.getInstance().getConnection();
                if (connection == null || !connection.isConnected()) {
                    // Break out of LOAD_VCARDS case block.
                    break;
                }

                // Only allow a certain amount of parallel tasks.
                try {
                    // shutdownNow on the previous pool interrupts its running vCard loads and
                    // discards the queued ones, so each new request replaces the last.
                    if (executor != null) {
                        // Cancels all previous runs if new intent comes in.
                        List<Runnable> canceled = executor.shutdownNow();
                        sb2 = new StringBuilder();
                        sb2.append(canceled.size()).append(" tasks are canceled.");
                    }

                    // At most four vCards load at once, all over the same connection.
                    executor = Executors.newFixedThreadPool(4);

                    List<Future<Pair<String, VCard>>> results = new ArrayList<>();
                    for (final String j : jids) {
                        Callable<Pair<String, VCard>> task = new VCardTask(j, connection);
                        Future<Pair<String, VCard>> future = executor.submit(task);
                        results.add(future);
                    }

                    // Results are taken in submission order and each get blocks. The first failed
                    // or interrupted task jumps to the catch, so later results are not inserted.
                    for (Future<Pair<String, VCard>> future : results) {
                        Pair<String, VCard> p = future.get();
                        ContentValues cv = toContentValues(p.first, p.second);
                        resolver.insert(VCard2.contentUri, cv);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    sb2 = new StringBuilder();
                    sb2.append("loadVcards failed: ").append(e.toString());
                }
                break;
            default:
                break;
            }

            // stopSelf with this start id stops the service only if no newer start has arrived, so
            // intents queued after this one still run.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Task loading the vCard of a single user.
     */
    private static final class VCardTask implements Callable<Pair<String, VCard>> {
        String jid;
        XMPPConnection connection;

        public VCardTask(String jid, XMPPConnection connection) {
            this.jid = jid;
            this.connection = connection;
        }

        @Override
        public Pair<String, VCard> call() throws XMPPException {
            StringBuilder sb = new StringBuilder();
            sb.append("Loading vCard for ").append(jid);
            // An XMPPException is thrown out of call, so future.get rethrows it wrapped in an
            // ExecutionException.
            VCard vCard = new VCard();
            vCard.load(connection, jid);
            return new Pair<>(jid, vCard);
        }
    }

    /**
     * onBind returns this binder, which declares no methods of its own.
     */
    public final class LocalBinder extends Binder {
    }
    
	/**
	 * On each CONNECTED local broadcast the service sends itself LOAD_PEOPLE, which loads 32 users
	 * because no AMOUNT is set.
	 */
	private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent service = new Intent(PeopleService.this,
					PeopleService.class);
			service.setAction("com.solrivia.intent.action.LOAD_PEOPLE");
			startService(service);
		}

	};
}
