/*
 * Serves a social SQLite database from SocialDatabaseHelper through content URIs under one
 * authority. Each resource has a collection path and a path ending in a jid; buildQuery maps a
 * matched code to a QueryBuilder with table and jid filter, and query, update and delete start
 * from it, while the people paths build their own joined query. Writes notify the written uri and,
 * where another path reads the same table, that path too. bulkInsert and applyBatch each run
 * inside one transaction, and deleting SocialContract.contentUri drops and recreates the whole
 * database.
 */
package com.solrivia.provider.social;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialProvider extends ContentProvider {
    /**
     * Codes group by hundreds, one group per resource: the round number is the collection path,
     * plus one is a single jid, and 702 is a person's details.
     */
    private static final int COMMUNITY = 100;
    private static final int COMMUNITY_ID = 101;

    private static final int REACTION_SUMMARY = 200;
    private static final int REACTION_SUMMARY_JID = 201;

    private static final int REACTION_RECEIVED = 300;
    private static final int REACTION_RECEIVED_JID = 301;

    private static final int REACTION_SENT = 400;
    private static final int REACTION_SENT_JID = 401;

    private static final int REACTION_OUTGOING_QUEUE = 500;
    private static final int REACTION_OUTGOING_QUEUE_JID = 501;

    private static final int VCARD = 600;
    private static final int VCARD_JID = 601;

    private static final int PEOPLE = 700;
    private static final int PEOPLE_JID = 701;
    private static final int PEOPLE_DETAILS = 702;

    private static final int REACTION_EXCHANGE = 800;
    private static final int REACTION_EXCHANGE_JID = 801;

    private static final int REACTION_RECEIVED_DETAILS = 900;
    private static final int REACTION_RECEIVED_DETAILS_JID = 901;

    private static final int REACTION_METADATA = 1000;
    private static final int REACTION_METADATA_JID = 1001;

    /**
     * Replaced when SocialContract.contentUri is deleted, so each method fetches its database from
     * this field at call time.
     */
    private SocialDatabaseHelper dbHelper;
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Only the helper is created here; the database file is opened later by the
        // getReadableDatabase and getWritableDatabase calls in each method.
        dbHelper = new SocialDatabaseHelper(context);

        final String auth = "org.apache.android.xmpp.social";
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(auth, "community", COMMUNITY);
        // The star matches one path segment, so community/abc selects COMMUNITY_ID while
        // community/abc/x matches nothing.
        matcher.addURI(auth, "community/*", COMMUNITY_ID);

        matcher.addURI(auth, "reactions/summary", REACTION_SUMMARY);
        matcher.addURI(auth, "reactions/summary/*", REACTION_SUMMARY_JID);

        matcher.addURI(auth, "reactions/received", REACTION_RECEIVED);
        matcher.addURI(auth, "reactions/received/*", REACTION_RECEIVED_JID);

        matcher.addURI(auth, "reactions/sent", REACTION_SENT);
        matcher.addURI(auth, "reactions/sent/*", REACTION_SENT_JID);

        matcher.addURI(auth, "reactions/outgoing_queue", REACTION_OUTGOING_QUEUE);
        matcher.addURI(auth, "reactions/outgoing_queue/*", REACTION_OUTGOING_QUEUE_JID);

        matcher.addURI(auth, "vcard", VCARD);
        matcher.addURI(auth, "vcard/*", VCARD_JID);

        matcher.addURI(auth, "people", PEOPLE);
        matcher.addURI(auth, "people/*", PEOPLE_JID);
        // UriMatcher compares segment by segment, so people/abc selects PEOPLE_JID and
        // people/abc/details selects PEOPLE_DETAILS; the two patterns do not overlap.
        matcher.addURI(auth, "people/*/details", PEOPLE_DETAILS);

        matcher.addURI(auth, "reactions/exchange", REACTION_EXCHANGE);
        matcher.addURI(auth, "reactions/exchange/*", REACTION_EXCHANGE_JID);

        matcher.addURI(auth, "reactions/received_details", REACTION_RECEIVED_DETAILS);
        matcher.addURI(auth, "reactions/received_details/*", REACTION_RECEIVED_DETAILS_JID);

        matcher.addURI(auth, "reactions/metadata", REACTION_METADATA);
        matcher.addURI(auth, "reactions/metadata/*", REACTION_METADATA_JID);

        uriMatcher = matcher;
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        new StringBuilder("query(").append(uri).append(", ").append(Arrays.toString(projection)).append(", ").append(selection)
                .append(", ").append(Arrays.toString(selectionArgs)).append(", ").append(sortOrder).append(")");

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final QueryBuilder builder;
        // Only the three people codes get a hand-built join here; every other code goes through
        // buildQuery, which throws for codes it does not know.
        switch (uriMatcher.match(uri)) {
            case PEOPLE:
            case PEOPLE_JID:
            case PEOPLE_DETAILS:
                final QueryBuilder query = new QueryBuilder();
                // Matched a second time to choose among the three people variants.
                switch (uriMatcher.match(uri)) {
                    case PEOPLE_JID:
                        // The filter names community.jid because reactions_summary and
                        // reactions_sent also carry a jid column, which would make a bare jid
                        // ambiguous in the join.
                        query.where("community.jid=?", new String[]{SocialContract.People.getJid(uri)});
                        // LEFT OUTER JOIN keeps every community row even without a summary or sent
                        // row; the missing columns are then NULL.
                        query.table = "community LEFT OUTER JOIN reactions_summary ON community.jid=reactions_summary.jid LEFT OUTER JOIN reactions_sent ON community.jid=reactions_sent.jid";
                        // IFNULL turns those NULLs into 0, so a member with no reactions yields
                        // like, love, smile and your_reaction_type of 0 instead of NULL.
                        builder = query.addColumn("_id", "community")
                                .addColumn("jid", "community")
                                .addColumn("updated", "community")
                                .addExpression("like", "IFNULL(like,0)")
                                .addExpression("love", "IFNULL(love,0)")
                                .addExpression("smile", "IFNULL(smile,0)")
                                .addExpression("your_reaction_type", "IFNULL(your_reaction_type,0)");
                        break;
                    case PEOPLE_DETAILS:
                        query.where("community.jid=?", new String[]{SocialContract.JidPath.getJid(uri)});
                        // Same joins as PEOPLE_JID plus vcards, adding profile_name and
                        // profile_image_url; these two are not wrapped in IFNULL, so they stay
                        // NULL when the member has no vcard row.
                        query.table = "community LEFT OUTER JOIN reactions_summary ON community.jid=reactions_summary.jid LEFT OUTER JOIN reactions_sent ON community.jid=reactions_sent.jid LEFT OUTER JOIN vcards ON community.jid=vcards.jid";
                        builder = query.addColumn("_id", "community")
                                .addColumn("jid", "community")
                                .addColumn("updated", "community")
                                .addColumn("profile_name", "vcards")
                                .addColumn("profile_image_url", "vcards")
                                .addExpression("like", "IFNULL(like,0)")
                                .addExpression("love", "IFNULL(love,0)")
                                .addExpression("smile", "IFNULL(smile,0)")
                                .addExpression("your_reaction_type", "IFNULL(your_reaction_type,0)");
                        break;
                    case PEOPLE:
                        // No jid filter: one row per community member, narrowed only by the
                        // caller's selection.
                        query.table = "community LEFT OUTER JOIN reactions_summary ON community.jid=reactions_summary.jid LEFT OUTER JOIN reactions_sent ON community.jid=reactions_sent.jid";
                        builder = query.addColumn("_id", "community")
                                .addColumn("jid", "community")
                                .addColumn("updated", "community")
                                .addExpression("like", "IFNULL(like,0)")
                                .addExpression("love", "IFNULL(love,0)")
                                .addExpression("smile", "IFNULL(smile,0)")
                                .addExpression("your_reaction_type", "IFNULL(your_reaction_type,0)");
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown query uri: " + uri);
                }
                break;
            default:
                builder = buildQuery(uri);
                break;
        }
        // The caller's selection and args are added to the builder after any jid filter taken from
        // the path; projection and sort order go straight to the query.
        final Cursor cursor = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        final Context context = getContext();
        // getContext() is null when the provider is not attached to a context; the cursor is then
        // returned without a notification uri.
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        new StringBuilder("insert(uri=").append(uri).append(", values=").append(values.toString()).append(")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Uri resultUri;
        // Six collection paths and REACTION_METADATA_JID accept inserts; any other uri, a jid path
        // such as community/abc included, throws UnsupportedOperationException.
        switch (uriMatcher.match(uri)) {
            case COMMUNITY: {
                final String jid = values.getAsString("jid");
                // The result uri is built from the jid in values before the row is written; if
                // insertOrThrow raises an SQLException, nothing is notified and the exception
                // reaches the caller.
                resultUri = SocialContract.Community.buildUriForJid(jid);
                db.insertOrThrow("community", null, values);
                notifyChange2(resultUri);
                // Also notify people, which joins the community table
                notifyChange2(SocialContract.People.buildUriForJid(jid));
                break;
            }
            case VCARD: {
                final String jid = values.getAsString("jid");
                resultUri = SocialContract.VCard2.buildUriForJid(jid);
                db.insertOrThrow("vcards", null, values);
                notifyChange2(resultUri);
                // Listeners on the received details of the same jid are told as well, as after
                // summary and received inserts.
                notifyChange2(SocialContract.ReceivedReactionsDetails.buildUriForJid(jid));
                break;
            }
            case REACTION_SUMMARY: {
                final String jid = values.getAsString("jid");
                resultUri = SocialContract.ReactionSummary.buildUriForJid(jid);
                db.insertOrThrow("reactions_summary", null, values);
                notifyChange2(resultUri);
                // Also notify people and received details
                notifyChange2(SocialContract.People.buildUriForJid(jid));
                notifyChange2(SocialContract.ReceivedReactionsDetails.buildUriForJid(jid));
                break;
            }
            case REACTION_RECEIVED: {
                final String jid = values.getAsString("jid");
                resultUri = SocialContract.ReceivedReactions.buildUriForJid(jid);
                db.insertOrThrow("reactions_received", null, values);
                notifyChange2(resultUri);
                // Also notify received details
                notifyChange2(SocialContract.ReceivedReactionsDetails.buildUriForJid(jid));
                break;
            }
            case REACTION_SENT: {
                resultUri = SocialContract.SentReactions.buildUriForJid(values.getAsString("jid"));
                db.insertOrThrow("reactions_sent", null, values);
                notifyChange2(resultUri);
                break;
            }
            case REACTION_OUTGOING_QUEUE: {
                resultUri = SocialContract.OutgoingReactionQueue.buildUriForJid(values.getAsString("jid"));
                // Rows go to the reactions_queue table; the outgoing_queue paths read it back
                // through buildQuery.
                db.insertOrThrow("reactions_queue", null, values);
                notifyChange2(resultUri);
                break;
            }
            case REACTION_METADATA_JID: {
                // The jid comes from the path and overwrites any jid in values. replaceOrThrow
                // then writes a new row or replaces the existing one. The metadata feeds the
                // received details view (the match bar), so its listeners are told.
                values.put("jid", SocialContract.ReactionMetadata.getJid(uri));
                db.replaceOrThrow("reactions_metadata", null, values);
                resultUri = uri;
                notifyChange2(SocialContract.ReceivedReactionsDetails.buildUriForJid(values.getAsString("jid")));
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        new StringBuilder("delete(").append(uri).append(", ").append(selection).append(", ").append(Arrays.toString(selectionArgs)).append(")");

        // Only a uri equal to SocialContract.contentUri takes this branch; every other uri goes
        // through buildQuery.
        if (SocialContract.contentUri.equals(uri)) {
            //Delete entire database
            dbHelper.close();
            final Context context = getContext();
            SocialDatabaseHelper.deleteDatabase(context);
            dbHelper = new SocialDatabaseHelper(context);
            notifyChange2(uri);
            return 1;
        } else {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // buildQuery throws for paths it does not know, so deleting through a people path, the
            // vcard collection, REACTION_SENT or a metadata path raises
            // UnsupportedOperationException.
            final QueryBuilder builder = buildQuery(uri).where(selection, selectionArgs);
            // prepare() runs before table, selection and selection args are read from the builder.
            builder.prepare();
            new StringBuilder("delete() ").append(builder);

            // Example: reactions/received/abc with no selection deletes from reactions_received
            // the rows whose jid is abc and returns how many there were.
            final int result = db.delete(builder.table, builder.selection.toString(), builder.getSelectionArgs());
            notifyChange2(uri);
            return result;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        new StringBuilder("update(uri=").append(uri).append(", values=").append(values.toString()).append(", selection=")
                .append(selection).append(", selectionArgs=").append(Arrays.toString(selectionArgs)).append(")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same path rules as delete: buildQuery supplies table and jid filter and rejects the
        // people, vcard collection, REACTION_SENT and metadata paths.
        final QueryBuilder builder = buildQuery(uri).where(selection, selectionArgs);
        builder.prepare();
        new StringBuilder("update() ").append(builder);

        final int result = db.update(builder.table, values, builder.selection.toString(), builder.getSelectionArgs());
        notifyChange2(uri);

        //Also notify combinational people and received details tables
        final int match = uriMatcher.match(uri);
        // People joins reactions_summary and reactions_sent, so an update through either jid path
        // notifies that jid's people uri and its received details uri.
        if (match == REACTION_SUMMARY_JID || match == REACTION_SENT_JID) {
            final String jid = SocialContract.ReactionSummary.getJid(uri);
            notifyChange2(SocialContract.People.buildUriForJid(jid));
            notifyChange2(SocialContract.ReceivedReactionsDetails.buildUriForJid(jid));
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        new StringBuilder("bulkInsert(").append(uri).append(", ...)");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final String table;
        // The list is seeded with the given uri through the instance initializer of an anonymous
        // ArrayList subclass; each case below adds one more collection uri to notify.
        final List<Uri> urisToNotify = new ArrayList<Uri>() {{
            add(uri);
        }};

        switch (uriMatcher.match(uri)) {
            case COMMUNITY: {
                table = "community";
                urisToNotify.add(SocialContract.People.contentUri);
                break;
            }
            case REACTION_SUMMARY: {
                table = "reactions_summary";
                urisToNotify.add(SocialContract.People.contentUri);
                break;
            }
            case REACTION_RECEIVED: {
                table = "reactions_received";
                urisToNotify.add(SocialContract.ReactionExchange.contentUri);
                break;
            }
            case REACTION_SENT: {
                table = "reactions_sent";
                urisToNotify.add(SocialContract.ReactionExchange.contentUri);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // All rows go in one transaction: if any insertOrThrow throws, setTransactionSuccessful is
        // skipped, endTransaction rolls every row back, and no uri is notified.
        db.beginTransaction();
        final int inserted;
        try {
            for (final ContentValues values : valuesArray) {
                db.insertOrThrow(table, null, values);
            }
            // The array length equals the insert count because any failure throws first; three
            // values give 3, an empty array gives 0 and still notifies.
            inserted = valuesArray.length;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Notifications go out after endTransaction, so observers requery committed data.
        for (final Uri notifyUri : urisToNotify) {
            notifyChange2(notifyUri);
        }
        return inserted;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Each operation calls back into this provider's insert, update or delete, which fetch the
        // database from the same helper, so their writes join this transaction.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int size = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; ++i) {
                // results is passed in so an operation can use the outcome of an earlier one
                // through a back reference.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // If an operation throws, this is skipped and endTransaction rolls back every
            // operation in the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Skips notification when the provider has no context.
     */
    private void notifyChange2(Uri uri) {
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Builds the table and jid filter for a matched code; the jid is read from the uri through the
     * contract class of that resource.
     */
    private QueryBuilder buildQuery(Uri uri) {
        QueryBuilder query = new QueryBuilder();

        // Example: reactions/received/abc gives table reactions_received with jid=? and argument
        // abc; reactions/received gives the table alone.
        switch (uriMatcher.match(uri)) {
            case COMMUNITY: {
                query.table = "community";
                break;
            }
            case COMMUNITY_ID: {
                final String jid = SocialContract.Community.getJid(uri);
                query.table = "community";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            case REACTION_SUMMARY: {
                query.table = "reactions_summary";
                break;
            }
            case REACTION_SUMMARY_JID: {
                final String jid = SocialContract.ReactionSummary.getJid(uri);
                query.table = "reactions_summary";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            case REACTION_RECEIVED: {
                query.table = "reactions_received";
                break;
            }
            case REACTION_RECEIVED_JID: {
                final String jid = SocialContract.ReceivedReactions.getJid(uri);
                query.table = "reactions_received";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            // Sent reactions are reachable only per jid here; the collection path throws, though
            // insert and bulkInsert still accept it.
            case REACTION_SENT:
                throw new UnsupportedOperationException("Not implemented.");
            case REACTION_SENT_JID: {
                final String jid = SocialContract.SentReactions.getJid(uri);
                query.table = "reactions_sent";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            case REACTION_OUTGOING_QUEUE: {
                query.table = "reactions_queue";
                break;
            }
            case REACTION_OUTGOING_QUEUE_JID: {
                final String jid = SocialContract.OutgoingReactionQueue.getJid(uri);
                query.table = "reactions_queue";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            case VCARD_JID: {
                final String jid = SocialContract.VCard2.getJid(uri);
                query.table = "vcards";
                query = query.where("jid=?", new String[]{jid});
                break;
            }
            // Exchange paths use the reactions_interchange table, and the jid form filters on
            // received_from_jid rather than jid.
            case REACTION_EXCHANGE: {
                query.table = "reactions_interchange";
                break;
            }
            case REACTION_EXCHANGE_JID: {
                final String jid = SocialContract.ReactionExchange.getJid(uri);
                query.table = "reactions_interchange";
                query = query.where("received_from_jid=?", new String[]{jid});
                break;
            }
            case REACTION_RECEIVED_DETAILS: {
                query.table = "reactions_received_details";
                break;
            }
            case REACTION_RECEIVED_DETAILS_JID: {
                final String jid = SocialContract.ReceivedReactionsDetails.getJid(uri);
                query.table = "reactions_received_details";
                query = query.where("jid=?", new String[]{jid});
                break;
            }

            // Reached by the people paths, the vcard collection, the metadata paths and unmatched
            // uris.
            default:
                throw new UnsupportedOperationException("Unknown query uri: " + uri);
        }
        return query;
    }
}
