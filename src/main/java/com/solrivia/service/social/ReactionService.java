/*
 * Started service that turns each start intent into a message for a background HandlerThread,
 * where ReactionHandler dispatches on the intent's action. Loading received reactions and loading
 * summaries each run on a new worker thread. Sending and resending run directly on the handler
 * thread. Server data comes from the ReactionStore and is written through the ContentResolver into
 * the received-reaction, summary, sent-reaction, vCard and outgoing-queue tables. Progress goes
 * out as local broadcasts whose action gives the phase and whose category gives the flow. onCreate
 * must have run before any start command, because it creates the handler, resolver and store.
 */
package com.solrivia.service.social;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.Pair;

import analytics.Analytics;

import app.database.MessageTable;

import app.profile.Jid;

import com.solrivia.comm.xmpp.managers.ReactionManager;
import com.solrivia.comm.xmpp.managers.ReactionStore;
import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.util.LocaleUtils;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class ReactionService extends Service {

    /**
     * Pool from the most recent loadVCards call. A new call shuts this one down and cancels its
     * pending tasks before replacing it.
     */
    private ExecutorService vcardExecutor;
    /**
     * Returned from onBind. It declares no methods, so a bound client gets only the binding
     * itself.
     */
    private final Binder binder = new LocalBinder();
    /**
     * Created in onCreate on the background looper. onStartCommand relies on it being set.
     */
    private ReactionHandler handler;

    /**
     * Belongs to the HandlerThread started in onCreate, and quitting it in onDestroy ends that
     * thread.
     */
    private Looper looper;
    /**
     * Declared as ReactionStore but set to a ReactionManager in onCreate. It serves the server
     * queries and the saveReaction call.
     */
    private ReactionStore reactionManager;
    private ContentResolver resolver;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new StringBuilder("onStartCommand(").append(intent).append(", ").append(flags).append(", ").append(startId).append(")");

        // A null intent is ignored. START_REDELIVER_INTENT makes the system deliver the last
        // intent again if the process dies before stopSelf is called for that startId.
        if (intent != null) {
            Message msg = handler.obtainMessage();
            // startId travels in arg1 so the handler can stop the service for exactly this
            // request.
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Background priority keeps the handler's work, including sendReaction and the resend
        // loop, off the main thread.
        HandlerThread thread = new HandlerThread("ReactionServiceArgsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ReactionHandler(this, looper);

        resolver = getContentResolver();
        reactionManager = new ReactionManager();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages still queued. Worker threads the handler already
        // started keep running.
        looper.quit();
        super.onDestroy();
    }

    /**
     * Receivers can filter on both parts: the action names the phase (LOADING, LOADED, SENDING,
     * SENT, FAILED) and the category names the flow. LocalBroadcastManager keeps the broadcasts
     * inside the app.
     */
    private void broadcastStatus(String reason, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addCategory(reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stores a ReactionException as a serializable extra, which works because Throwable is
     * Serializable, and sends it as a FAILED broadcast. An unknown code would throw from the
     * exception's constructor before any broadcast.
     */
    private void broadcastError(String reason, int errorCode) {
        Bundle extras = new Bundle();
        extras.putSerializable("com.solrivia.intent.extra.ERROR", new ReactionException(errorCode));
        broadcastStatus(reason, "com.solrivia.intent.action.FAILED", extras);
    }


    /**
     * Splits each row that carries your_reaction_type into two. A copy without the love, like and
     * smile columns goes into the returned list, and the original loses your_reaction_type. For
     * example, {jid, love=2, like=1, smile=0, your_reaction_type=2} gives the sent row {jid,
     * your_reaction_type=2} and leaves {jid, love=2, like=1, smile=0}. Rows without the key stay
     * unchanged and give no sent row. The input list is changed in place.
     */
    private List<ContentValues> extractOwnReactions(List<ContentValues> reactions) {
        List<ContentValues> sentReactions = new ArrayList<>();
        final List<String> reactionTypes = new ArrayList<String>() {{
            add("love");
            add("like");
            add("smile");
        }};

        for (ContentValues reactionSummary : reactions) {
            if (reactionSummary.containsKey("your_reaction_type")) {
                // The copy is taken before the key is removed below, so the sent row keeps
                // your_reaction_type.
                ContentValues sentReaction = new ContentValues(reactionSummary);
                for (String type : reactionTypes) {
                    sentReaction.remove(type);
                }
                sentReactions.add(sentReaction);

                // The column your_reaction_type is not part of reaction summary table.
                // This column belong to sent reactions table. It must be removed here.
                reactionSummary.remove("your_reaction_type");
            }
        }
        return sentReactions;
    }

    /**
     * Queries summaries for the given jids, then writes them and the split-out sent reactions with
     * two bulk inserts. A ClassCastException from the query or from the writes is broadcast as
     * ERROR_MALFORMED_RESPONSE. A ReactionException from the query goes to the caller. After a
     * query failure the empty list is returned and no LOADED broadcast is sent.
     */
    private List<ContentValues> loadReactionSummaries(List<String> jids) throws ReactionException {
        broadcastStatus("com.solrivia.intent.category.REACTIONS_SUMMARIES", "com.solrivia.intent.action.LOADING", null);

        List<ContentValues> reactions = new ArrayList<>();

        try {
            long startTime = System.currentTimeMillis();
            reactions = reactionManager.queryMessagesByIds(jids);
            long endTime = System.currentTimeMillis();
            int count = reactions.size();
            new StringBuilder().append(String.format(Locale.US, "%d", count)).append(" reaction summaries loaded in ").append(String.format(Locale.US, "%f", ((float)(endTime - startTime) / 1000.0f))).append(" sec");
        } catch (ClassCastException e) {
            broadcastError("com.solrivia.intent.category.REACTIONS_SUMMARIES", ReactionException.ERROR_MALFORMED_RESPONSE);
            return reactions;
        }

        try {
            // Must run before the first bulkInsert, because it strips your_reaction_type from the
            // rows that insert writes to the summary table.
            List<ContentValues> sentReactions = extractOwnReactions(reactions);
            resolver.bulkInsert(SocialContract.ReactionSummary.contentUri, reactions.toArray(new ContentValues[reactions.size()]));
            resolver.bulkInsert(SocialContract.SentReactions.contentUri, sentReactions.toArray(new ContentValues[sentReactions.size()]));
            broadcastStatus("com.solrivia.intent.category.REACTIONS_SUMMARIES", "com.solrivia.intent.action.LOADED", null);

        } catch (ClassCastException e) {
            broadcastError("com.solrivia.intent.category.REACTIONS_SUMMARIES", ReactionException.ERROR_MALFORMED_RESPONSE);
        }
        return reactions;
    }

    /**
     * Builds one operation per row that has a jid; rows without a jid are skipped. A query on the
     * jid's received-reactions uri chooses between an update with the server values and an insert.
     * Every check runs before applyBatch, so two rows for the same new jid both become inserts.
     * For example, rows for a (already stored) and b (not stored) give [update a, insert b].
     */
    private ArrayList<ContentProviderOperation> buildContentOperations(List<ContentValues> reactions) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentProviderOperation.Builder builder = null;
        Cursor cursor = null;

        for (ContentValues reaction : reactions) {

            String jid = reaction.getAsString("jid");
            if (jid != null) {
                Uri uri = SocialContract.ReceivedReactions.buildUriForJid(jid);
                String[] THREAD_COLUMN_PROJECTION = { "jid" };

                // check whether a reaction from this user already exists
                cursor = resolver.query(uri, THREAD_COLUMN_PROJECTION, null, null, null);

                if(cursor != null && cursor.getCount() > 0) {
                    // update existing reaction
                    builder = ContentProviderOperation.newUpdate(uri).withValues(reaction);
                } else {
                    // create a new reaction
                    uri = SocialContract.ReceivedReactions.contentUri;
                    // marked_as_seen is added only for new rows. An update therefore keeps the
                    // stored seen flag unless the server row itself carries one. This also changes
                    // the caller's ContentValues.
                    reaction.put("marked_as_seen", false);
                    builder = ContentProviderOperation.newInsert(uri).withValues(reaction);
                }

                if (cursor != null) {
                    cursor.close();
                }
                operations.add(builder.build());
            }
        }
        return operations;
    }

    @SuppressLint("SwitchIntDef")
    private int updateReactionSummary(String jid, int reactionType, int value) {
        new StringBuilder("updateReactionSummaryWithValue(jid=").append(jid).append(", reaction=").append(reactionType).append(", value=").append(value).append(")");
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        String column = null;

        switch (reactionType) {
            case 1:
                column = "love"; break;
            case 2:
                column = "like"; break;
            case 3:
                column = "smile"; break;
        }

        values.put(column, value);
        values.put("updated", now);
        Uri uri = SocialContract.ReactionSummary.buildUriForJid(jid);
        int changed = resolver.update(uri, values, null, null);
        // A jid without a summary row gets one, with its other counts at 0.
        if (changed == 0) {
            for (String count : new String[]{"love", "like", "smile"}) if (!values.containsKey(count)) values.put(count, 0);
            values.put("jid", jid);
            resolver.insert(SocialContract.ReactionSummary.contentUri, values);
            changed = 1;
        }
        return changed;
    }

    /**
     * Reads the current count for the type and writes count+1; a like count of 4 becomes 5. Type 0
     * (no reaction) has no column, so it returns 0 without touching the table.
     */
    private int incrementSummary(String jid, int type) {
        new StringBuilder("incrementSummary(jid=").append(jid).append(", reaction=").append(type).append(")");
        if (type == 0) return 0;
        int count = SocialContract.ReactionSummary.getReactionCount(resolver, jid, type);
        return updateReactionSummary(jid, type, count + 1);
    }

    /*
        Queues a single reaction, updates the local reaction summary and sent
        reaction, then sends it to the XMPP server and records the queue state.
    */
    private void sendReaction(String jid, int type, String name) {
        new StringBuilder("sendReaction(jid=").append(jid).append(", reaction=").append(type).append(", profileName=\"").append(name).append("\")");

        // An empty or null jid, or a negative type, is reported as INVALID_ARGUMENT before
        // anything is queued or written.
        if (jid == null || jid.isEmpty()) {
            broadcastError("com.solrivia.intent.category.REACTIONS_OUTGOING", ReactionException.ERROR_INVALID_ARGUMENT);
            return;
        }

        if (type < 0) {
            broadcastError("com.solrivia.intent.category.REACTIONS_OUTGOING", ReactionException.ERROR_INVALID_ARGUMENT);
            return;
        }


        // Type 0 removes the reaction. For types 1 to 3, "changed" is true when a reaction was
        // already recorded for this jid. Types above 3 pass the checks but log no analytics event.
        switch (type) {
            case 0:
                Analytics.logEvent2("removed reaction", new String[0]); break;
            case 1:
            case 2:
            case 3:
                String edited = SocialContract.SentReactions.getYourReactionType(resolver, jid) == 0 ? "false" : "true";
                Analytics.logEvent2(
                        "sent reaction",
                        "type", ReactionStore.ReactionType.reactionName(type),
                        "changed", edited);
                break;
        }

        long timestamp = System.currentTimeMillis();
        // Queued before any local change, with the same timestamp that saveReaction receives
        // later.
        SocialContract.OutgoingReactionQueue.insertQueuedReaction(resolver, jid, type, timestamp, name);


        // Handle and update reaction summary
        new StringBuilder("handleReactionSummary(jid=").append(jid).append(", reaction=").append(type).append(")");
        // Read before the sent-reaction row is rewritten below, so this is the previous choice.
        // The summary has to be adjusted against it first, or the old count would never be
        // lowered.
        int lastType = SocialContract.SentReactions.getYourReactionType(resolver, jid);

        // Moves one count from the old type to the new one. For example, going from like (2) to
        // love (1) with like=5 and love=1 gives like=4 and love=2. From 0, only the new type goes
        // up. To 0, only the old type goes down. The same type changes nothing.
        if (lastType != type) {
            switch (lastType) {
                case 0:
                    incrementSummary(jid, type);
                    break;

                case 1:
                case 2:
                case 3:

                    // Decrement summary
                    new StringBuilder("decrementSummary(jid=").append(jid).append(", reaction=").append(lastType).append(")");
                    if (lastType != 0) {
                        int count = SocialContract.ReactionSummary.getReactionCount(resolver, jid, lastType);
                        // A count already at 0 stays at 0 instead of going negative.
                        if (count > 0) {
                            --count;
                            updateReactionSummary(jid, lastType, count);
                        }
                    }

                    // increment new summary
                    if (type != 0) {
                        incrementSummary(jid, type);
                    }
                    break;
            }
        }


        // Update sent reaction
        new StringBuilder("updateSentReaction(jid=").append(jid).append(", reaction=").append(type).append(")");
        // Upsert: update the jid's sent row, and add the jid and insert only when the update
        // changed no row.
        ContentValues vals = new ContentValues();
        vals.put("your_reaction_type", type);
        vals.put("updated", System.currentTimeMillis());
        if (resolver.update(SocialContract.SentReactions.buildUriForJid(jid), vals, null, null) == 0) {
            vals.put("jid", jid);
            resolver.insert(SocialContract.SentReactions.contentUri, vals);
        }




        broadcastStatus("com.solrivia.intent.category.REACTIONS_OUTGOING", "com.solrivia.intent.action.SENDING", null);

        // Queue state becomes 1 before the server call, 2 after it returns, and 3 if it throws
        // ReactionException. The summary and sent row were already updated and are not rolled back
        // on failure. This FAILED broadcast carries no error extra.
        try {

            SocialContract.OutgoingReactionQueue.updateQueueState(resolver, jid, 1);
            reactionManager.saveReaction(jid, type, name, timestamp);
            SocialContract.OutgoingReactionQueue.updateQueueState(resolver, jid, 2);

            broadcastStatus("com.solrivia.intent.category.REACTIONS_OUTGOING", "com.solrivia.intent.action.SENT", null);

        } catch (ReactionException e) {
            new StringBuilder("Failed to send reaction: ").append(e);
            SocialContract.OutgoingReactionQueue.updateQueueState(resolver, jid, 3);
            broadcastStatus("com.solrivia.intent.category.REACTIONS_OUTGOING", "com.solrivia.intent.action.FAILED", null);
        }
    }

    /**
     * Loads one contact's vCard over the shared connection and returns it paired with its jid, so
     * each result can be matched to its jid after the futures complete.
     */
    private static final class VCardLoader implements Callable {

        @Override
        public final Object call() throws XMPPException {
            new StringBuilder("Loading vCard for \"").append(jid).append("\" ...");

            VCard vcard = new VCard();
            // An XMPPException thrown here reaches the caller of Future.get as an
            // ExecutionException.
            vcard.load(connection, jid);
            return new Pair<>(jid, vcard);
        }

        String jid;
        XMPPConnection connection;

        public VCardLoader(String jid, XMPPConnection conn) {
            this.jid = jid;
            this.connection = conn;
        }
    }

    /**
     * Loads vCards for all jids in parallel on four threads and stores them in one batch of
     * inserts. Without a connected XMPP connection it returns and does nothing. Results are read
     * in submission order with a blocking get(), so one failed load throws ExecutionException
     * before applyBatch, and none of the vCards are written.
     */
    private void loadVCards(List<String> jids) throws InterruptedException, ExecutionException {
        new StringBuilder("Going to load ").append(jids.size()).append(" vcards...");

        final XMPPConnection connection = XmppManager.getInstance().getConnection();
        if (connection == null || !connection.isConnected()) return;

        // The earlier call's tasks that have not started are cancelled and running ones are
        // interrupted, so only the latest list keeps loading. The earlier caller's get() then
        // throws CancellationException, which the handler catches.
        if (vcardExecutor != null) {
            List<Runnable> canceledTasks = vcardExecutor.shutdownNow();
            for (Runnable task : canceledTasks) if (task instanceof Future) ((Future<?>) task).cancel(true);
            new StringBuilder().append(canceledTasks.size()).append(" tasks are canceled.");
        }

        final ExecutorService executor = vcardExecutor = Executors.newFixedThreadPool(4);

        List<Future<Pair<String, VCard>>> futureVCards = new ArrayList<>();

        for (String jid : jids) {
            futureVCards.add(executor.submit(new VCardLoader(jid, connection)));
        }
        // No more tasks are added; the pool's threads end once the submitted loads finish.
        executor.shutdown();

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (Future<Pair<String, VCard>> resultFuture : futureVCards) {
            Pair<String, VCard> result = resultFuture.get();

            String jid = result.first;
            VCard vcard = result.second;

            // The display name is the first non-empty value among profilename, jonglausername and
            // the nickname, and otherwise a localized placeholder.
            String name = vcard.getField("profilename");

            if (name == null || name.isEmpty()) name = vcard.getField("jonglausername");
            if (name == null || name.isEmpty()) name = vcard.getNickName();
            if (name == null || name.isEmpty()) name = getString(R.string.unnamed_contact);

            String country = vcard.getField("countrycode");

            // A country code becomes a localized country name. Without one, the home address
            // country is used as given, or an empty string.
            if (country != null && !country.isEmpty()) {
                country = LocaleUtils.getLocalizedCountryName(country);
            } else {
                country = vcard.getAddressFieldHome("CTRY");
                if (country == null) country = "";
            }

            String dob = vcard.getField("BDAY");
            // Age is shown only when agereveal is exactly "yes". A missing field or any other
            // value gives false.
            boolean shouldShowAge = vcard.getField("agereveal") != null && vcard.getField("agereveal").equals("yes");
            String profileImageUri = vcard.getField("avatarlink");
            String coverImageUri = vcard.getField("coverlink");

            ContentValues values = new ContentValues();
            values.put("jid", jid);
            values.put("profile_name", name);
            values.put("country_code", country);
            values.put("date_of_birth", dob);
            values.put("age_reveal", shouldShowAge);
            values.put("profile_image_url", profileImageUri);
            values.put("profile_cover_url", coverImageUri);
            values.put("updated", System.currentTimeMillis());

            operations.add(ContentProviderOperation.newInsert(SocialContract.VCard2.contentUri).withValues(values).build());
        }

        try {
            // Batch failures are caught here, so the caller gets no error for them.
            resolver.applyBatch("org.apache.android.xmpp.social", operations);
        } catch (RemoteException | OperationApplicationException e) {
            new StringBuilder("Failed to insert vcards:").append(e);
        }
    }


    /**
     * Runs on the service's background looper and dispatches each start intent by its action. The
     * weak reference lets a message that arrives for a destroyed service be dropped. Each branch
     * ends by calling stopSelf with the message's startId, either on this thread or on the worker
     * thread it started.
     */
    private final class ReactionHandler extends Handler {
        private final WeakReference<ReactionService> serviceRef;

        ReactionHandler(ReactionService service, Looper looper) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            new StringBuilder("handleMessage(").append(message).append(")");
            ReactionService service = (ReactionService) this.serviceRef.get();

            if (service == null) {
                return;
            }

            // stopSelf(startId) stops the service only when this is the most recent start request,
            // so an earlier request that finishes does not end a later one.
            final int startId = message.arg1;
            Intent intent = (Intent) message.obj;

            switch (intent.getAction()) {
                case "com.solrivia.intent.action.LOAD_RECEIVED_REACTIONS":
                    // A separate thread keeps the handler free for other intents while the server
                    // query, vCard loads and summary loads run.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // limit number of reactions to load from server
                            int limit = intent.getIntExtra("com.solrivia.intent.extra.LIMIT", 256);
                            new StringBuilder("loadReactionReceived(").append(limit).append(")");

                            broadcastStatus("com.solrivia.intent.category.REACTIONS_RECEIVED", "com.solrivia.intent.action.LOADING", null);

                            // Save vcards of users which have sent reaction recently
                            // Save reaction summaries

                            List<ContentValues> reactions = null;
                            // If the query itself throws, reactions stays null and the vCard,
                            // summary and conversation steps below are skipped. A failure while
                            // saving still lets them run. A ReactionException is broadcast with
                            // its own code, and a ClassCastException as MALFORMED_RESPONSE.
                            try {
                                long start = System.currentTimeMillis();
                                reactions = reactionManager.queryMessages(limit);
                                long end = System.currentTimeMillis();

                                new StringBuilder().append(String.format(Locale.US, "%d", reactions.size())).append(" received reaction loaded in ").append(String.format(Locale.US, "%f", ((float)(end - start) / 1000.0f))).append(" sec");

                                try {
                                    ArrayList<ContentProviderOperation> operations = buildContentOperations(reactions);
                                    resolver.applyBatch("org.apache.android.xmpp.social", operations);
                                    broadcastStatus("com.solrivia.intent.category.REACTIONS_RECEIVED", "com.solrivia.intent.action.LOADED", null);
                                } catch (RemoteException | OperationApplicationException e) {
                                    new StringBuilder("Failed to save received reactions: ").append(e);
                                    broadcastStatus("com.solrivia.intent.category.REACTIONS_RECEIVED", "com.solrivia.intent.action.FAILED", null);
                                }

                            } catch (ReactionException e) {
                                new StringBuilder("Failed to load received reactions: ").append(e);
                                broadcastError("com.solrivia.intent.category.REACTIONS_RECEIVED", e.errorCode);
                            } catch (ClassCastException e) {
                                broadcastError("com.solrivia.intent.category.REACTIONS_RECEIVED", ReactionException.ERROR_MALFORMED_RESPONSE);
                            }

                            if (reactions != null) {
                                List<String> jids = new ArrayList<>();
                                for (ContentValues row : reactions) {
                                    String jid = row.getAsString("jid");
                                    if (jid != null && !jid.isEmpty()) {
                                        jids.add(jid);
                                    }
                                }
                                // vCard and summary failures are caught separately, so neither one
                                // stops the other or the conversation flags below.
                                try {
                                    loadVCards(jids);
                                } catch (ExecutionException | InterruptedException | CancellationException e) {
                                    new StringBuilder("Failed to load vcards: ").append(e);
                                }

                                try {
                                    loadReactionSummaries(jids);
                                } catch (ReactionException e) {
                                    new StringBuilder("Failed to load reaction summaries for JIDs from received reactions: ").append(e);
                                    broadcastError("com.solrivia.intent.category.REACTIONS_SUMMARIES", e.errorCode);
                                }

                                for (String jid : jids) {
                                    // A conversation counts as started when MessageTable returns
                                    // at least one unfinished message for the jid.
                                    boolean started = MessageTable.getUnfinishedMessages(new Jid(jid)).size() > 0;
                                    SocialContract.ReactionMetadata.setConversationStarted(getContentResolver(), jid, started);
                                }
                            }
                            // Runs on the worker thread once every step has finished, whatever
                            // failed.
                            stopSelf(startId);
                        }
                    }).start();

                    break;

                case "com.solrivia.intent.action.LOAD_REACTIONS_SUMMARIES":

                    // Without a JIDS extra there is nothing to load, so the request is stopped at
                    // once.
                    final ArrayList<String> jids = intent.getStringArrayListExtra("com.solrivia.intent.extra.JIDS");
                    if (jids != null) {
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    loadReactionSummaries(jids);
                                } catch (ReactionException e) {
                                    new StringBuilder("Failed to load reactions summary: ").append(e);
                                    broadcastError("com.solrivia.intent.category.REACTIONS_SUMMARIES", e.errorCode);
                                }
                                stopSelf(startId);
                            }
                        }).start();
                    } else {
                        stopSelf(startId);
                    }
                    break;

                // Runs on the handler thread, so sends are handled one at a time in arrival order.
                // A missing REACTION_TYPE defaults to -1, which sendReaction rejects as an invalid
                // argument.
                case "com.solrivia.intent.action.SEND_REACTION":
                    String jid = intent.getStringExtra("com.solrivia.intent.extra.JID");
                    int type = intent.getIntExtra("com.solrivia.intent.extra.REACTION_TYPE", -1);
                    String profileName = intent.getStringExtra("com.solrivia.intent.extra.PROFILE_NAME");
                    sendReaction(jid, type, profileName);
                    stopSelf(startId);
                    break;

                case "com.solrivia.intent.action.RESEND_FAILED_REACTIONS":
                    // The loop below reads these columns by index: 1 is jid, 2 is reaction_type, 3
                    // is profile_name.
                    String[] PROJECTION = {
                            "_id",
                            "jid",
                            "reaction_type",
                            "profile_name",
                            "state"};

                    String selection = "state=?";
                    // State 3 is what sendReaction records when the server call fails.
                    String[] selectionArgs = {"3"};
                    Cursor cursor = resolver.query(SocialContract.OutgoingReactionQueue.contentUri, PROJECTION, selection, selectionArgs, null);

                    if (cursor != null) {
                        new StringBuilder("Number of failed reactions: ").append(cursor.getCount());
                        // Each failed row goes through the full sendReaction path again. If the
                        // sent row still holds that type, the summary stays as it is.
                        while (cursor.moveToNext()) {
                            sendReaction(
                                    cursor.getString(1),
                                    cursor.getInt(2),
                                    cursor.getString(3));
                        }
                        cursor.close();
                    }
                    stopSelf(startId);
                    break;

                default:
                    // Requests with unrecognized actions are stopped without doing any work.
                    stopSelf(message.arg1);
                    break;
            }
        }
    }

    /**
     * Has no members. onBind hands out the instance held in binder.
     */
    private final class LocalBinder extends Binder { }
}
