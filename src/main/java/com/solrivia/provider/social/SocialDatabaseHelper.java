/*
 * Builds and rebuilds the SQLite file that backs the social contract's tables and views. The
 * framework opens the file through the constructor and then calls onCreate for a new file or
 * onUpgrade when the stored version is lower. onCreate makes seven tables, each keyed by a unique
 * jid, then two read-only views that join the reaction tables on that jid. onUpgrade drops tables
 * and views and then calls onCreate again, so stored rows do not survive a version change. The
 * column names come from SocialContract, so a renamed constant there changes the schema here.
 */
package com.solrivia.provider.social;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages the underlying SQLite database.
 */
final class SocialDatabaseHelper extends SQLiteOpenHelper {
    /** The database name **/
    private static final String DATABASE_NAME = "social.db";

    /**
     * The database version. If it differs from the stored version, the tables and views
     * are recreated.
     **/
    private static final int DATABASE_VERSION = 2;

    /** Table and view names **/
    private static final String TABLE_REACTIONS_SUMMARY = "reactions_summary";
    /**
     * Unlike these reaction and vCard names, the community table is named after
     * SocialContract.Community.path, so changing that path also renames the table and its joins.
     */
    private static final String TABLE_REACTIONS_RECEIVED = "reactions_received";
    private static final String TABLE_REACTIONS_SENT = "reactions_sent";
    private static final String TABLE_REACTIONS_QUEUE = "reactions_queue";
    /**
     * The vCard table is joined into the received-details view, so its column names surface there
     * under the ReceivedReactionsDetails aliases.
     */
    private static final String TABLE_VCARDS = "vcards";
    private static final String TABLE_REACTIONS_METADATA = "reactions_metadata";
    /**
     * Both view names are dropped on upgrade before onCreate recreates them, since CREATE VIEW
     * fails if the name already exists.
     */
    private static final String VIEW_REACTIONS_RECEIVED_DETAILS = "reactions_received_details";
    private static final String VIEW_REACTIONS_INTERCHANGE = "reactions_interchange";

    /** Construct the helper **/
    SocialDatabaseHelper(final Context context) {
        // A null cursor factory gives default cursors; the framework compares DATABASE_VERSION
        // with the version stored in the file to decide between onCreate, onUpgrade or neither.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, for a file with no stored version; the tables must exist before the views,
     * because each view's SELECT names them.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // UNIQUE on jid with ON CONFLICT REPLACE means inserting a known jid deletes the old row
        // and inserts the new one. With AUTOINCREMENT, the replacement gets a fresh _id that is
        // never reused; for example, a row with _id 5 for one jid comes back as _id 9 after a
        // second insert. Nullable profile image is the only optional column here.
        db.execSQL("CREATE TABLE " + SocialContract.Community.path + " ("
                + SocialContract.Community._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.Community.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.Community.COLUMN_NAME_DISTANCE + " REAL NOT NULL,"
                + SocialContract.Community.COLUMN_NAME_LAST_PRESENCE + " INTEGER NOT NULL,"
                + SocialContract.Community.COLUMN_NAME_PROFILE_NAME + " TEXT NOT NULL,"
                + SocialContract.Community.COLUMN_NAME_PROFILE_IMAGE_URL + " TEXT,"
                + SocialContract.Community.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.Community.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // One summary row per jid holds three counters, all NOT NULL, so an insert must supply
        // love, like and smile even when only one changed, or it fails.
        db.execSQL("CREATE TABLE " + TABLE_REACTIONS_SUMMARY + "("
                + SocialContract.ReactionSummary._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.ReactionSummary.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.ReactionSummary.COLUMN_NAME_LOVE_REACTION + " INTEGER NOT NULL,"
                + SocialContract.ReactionSummary.COLUMN_NAME_LIKE_REACTION + " INTEGER NOT NULL,"
                + SocialContract.ReactionSummary.COLUMN_NAME_SMILE_REACTION + " INTEGER NOT NULL,"
                + SocialContract.ReactionSummary.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.ReactionSummary.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // Because jid is unique with REPLACE, only the latest received reaction per sender is
        // kept; a new reaction from the same jid overwrites the previous one. marked_as_seen is
        // NOT NULL, so every stored row carries a seen flag.
        db.execSQL("CREATE TABLE " + TABLE_REACTIONS_RECEIVED + "("
                + SocialContract.ReceivedReactions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_TYPE + " INTEGER NOT NULL,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_TIMESTAMP + " INTEGER NOT NULL,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_MARKED_AS_SEEN + " INTEGER NOT NULL,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_PROFILE_NAME + " TEXT,"
                + SocialContract.ReceivedReactions.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.ReceivedReactions.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // Holds at most one sent reaction per jid; SentReactions.getYourReactionType reads
        // your_reaction_type from here and falls back to 0 when no row exists.
        db.execSQL("CREATE TABLE " + TABLE_REACTIONS_SENT + "("
                + SocialContract.SentReactions._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.SentReactions.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.SentReactions.COLUMN_NAME_YOUR_REACTION_TYPE + " INTEGER NOT NULL,"
                + SocialContract.SentReactions.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.SentReactions.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // The outgoing queue keeps one pending entry per jid, so queuing a second reaction for the
        // same user replaces the first. insertQueuedReaction always writes state 0 and a fresh
        // updated time.
        db.execSQL("CREATE TABLE " + TABLE_REACTIONS_QUEUE + "("
                + SocialContract.OutgoingReactionQueue._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_REACTION_TYPE + " INTEGER NOT NULL,"
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_TIMESTAMP + " INTEGER NOT NULL, "
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_STATE + " INTEGER NOT NULL,"
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_PROFILE_NAME + " TEXT,"
                + SocialContract.OutgoingReactionQueue.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.OutgoingReactionQueue.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // Only age_reveal and updated among the profile fields are NOT NULL, so a vCard insert
        // must supply both even when the other fields are left empty.
        db.execSQL("CREATE TABLE " + TABLE_VCARDS + "("
                + SocialContract.VCard2._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SocialContract.VCard2.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.VCard2.COLUMN_NAME_PROFILE_NAME + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_PROFILE_IMAGE_URL + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_PROFILE_COVER_URL + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_GENDER + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_BIO + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_COUNTRY_CODE + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_COUNTRY_NAME + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_AGE_REVEAL + " INTEGER NOT NULL,"
                + SocialContract.VCard2.COLUMN_NAME_DATE_OF_BIRTH + " TEXT,"
                + SocialContract.VCard2.COLUMN_NAME_UPDATED + " INTEGER NOT NULL,"
                + "UNIQUE (" + SocialContract.VCard2.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // This table has no _id column, matching a contract class that does not implement
        // BaseColumns. Both flags default to 0, so an insert that sets only conversation_started,
        // as setConversationStarted does, still gets marked_as_dismissed 0. The jid is NOT NULL,
        // so every insert must carry one.
        db.execSQL("CREATE TABLE " + TABLE_REACTIONS_METADATA + "("
                + SocialContract.ReactionMetadata.COLUMN_NAME_JID + " TEXT NOT NULL,"
                + SocialContract.ReactionMetadata.COLUMN_NAME_CONVERSATION_STARTED
                + " INTEGER NOT NULL DEFAULT 0,"
                + SocialContract.ReactionMetadata.COLUMN_NAME_MARKED_AS_DISMISSED
                + " INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE (" + SocialContract.ReactionMetadata.COLUMN_NAME_JID + ") ON CONFLICT REPLACE)");

        // Starts from every received reaction and LEFT OUTER JOINs vCard, sent, summary and
        // metadata rows by jid. Since each joined table is unique on jid, every received row
        // appears exactly once, and columns from a missing match are NULL. For example, a sender
        // with no vCard yields NULL profile_name and image URL but still shows its reaction type
        // and received_at.
        db.execSQL("CREATE VIEW " + VIEW_REACTIONS_RECEIVED_DETAILS + " AS " +
                "SELECT " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions._ID
                + " AS " + SocialContract.ReceivedReactionsDetails._ID
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_JID
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_TYPE
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_REACTION_TYPE_RECEIVED
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_TIMESTAMP
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_RECEIVED_AT
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_MARKED_AS_SEEN
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_MARKED_AS_SEEN
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_PROFILE_NAME
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_PROFILE_NAME
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_PROFILE_IMAGE_URL
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_PROFILE_IMAGE_URL
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_PROFILE_COVER_URL
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_PROFILE_COVER_URL
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_GENDER
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_GENDER
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_BIO
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_BIO
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_COUNTRY_CODE
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_COUNTRY_CODE
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_COUNTRY_NAME
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_COUNTRY_NAME
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_DATE_OF_BIRTH
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_DATE_OF_BIRTH
                + ", " + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_AGE_REVEAL
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_AGE_REVEAL
                + ", " + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_YOUR_REACTION_TYPE
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_REACTION_TYPE_SENT
                + "," + TABLE_REACTIONS_SUMMARY + "." + SocialContract.ReactionSummary.COLUMN_NAME_LOVE_REACTION
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_REACTION_SUMMARY_LOVE
                + "," + TABLE_REACTIONS_SUMMARY + "." + SocialContract.ReactionSummary.COLUMN_NAME_LIKE_REACTION
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_REACTION_SUMMARY_LIKE
                + "," + TABLE_REACTIONS_SUMMARY + "." + SocialContract.ReactionSummary.COLUMN_NAME_SMILE_REACTION
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_REACTION_SUMMARY_SMILE
                + "," + TABLE_REACTIONS_METADATA + "."
                + SocialContract.ReactionMetadata.COLUMN_NAME_CONVERSATION_STARTED
                + " AS " + SocialContract.ReceivedReactionsDetails.COLUMN_NAME_CONVERSATION_STARTED
                + " FROM " + TABLE_REACTIONS_RECEIVED
                + " LEFT OUTER JOIN " + TABLE_VCARDS + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + TABLE_VCARDS + "." + SocialContract.VCard2.COLUMN_NAME_JID
                + " LEFT OUTER JOIN " + TABLE_REACTIONS_SENT + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_JID
                + " LEFT OUTER JOIN " + TABLE_REACTIONS_SUMMARY + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + TABLE_REACTIONS_SUMMARY + "." + SocialContract.ReactionSummary.COLUMN_NAME_JID
                + " LEFT OUTER JOIN " + TABLE_REACTIONS_METADATA + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + TABLE_REACTIONS_METADATA + "." + SocialContract.ReactionMetadata.COLUMN_NAME_JID);

        // Lists the reactions exchanged in both directions: a received row only appears when the
        // same jid also has a sent reaction and both types are non-null and non-zero. For example,
        // received type 2 with sent type 0, or with no sent row at all, is filtered out. The WHERE
        // clause thus makes the LEFT JOIN on the sent table behave as an inner join. The community
        // join selects no columns, and because community jids are unique it never adds rows.
        db.execSQL("CREATE VIEW " + VIEW_REACTIONS_INTERCHANGE + " AS " +
                "SELECT " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions._ID
                + " AS " + SocialContract.ReactionExchange._ID
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID
                + " AS " + SocialContract.ReactionExchange.COLUMN_NAME_REMOTE_USER_JID
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_TYPE
                + " AS " + SocialContract.ReactionExchange.COLUMN_NAME_RECEIVED_FROM_REMOTE_USER_REACTION_TYPE
                + ", " + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_YOUR_REACTION_TYPE
                + " AS " + SocialContract.ReactionExchange.COLUMN_NAME_SENT_TO_REMOTE_USER_REACTION_TYPE
                + ", " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_PROFILE_NAME
                + " AS " + SocialContract.ReactionExchange.COLUMN_NAME_PROFILE_NAME
                + " FROM " + TABLE_REACTIONS_RECEIVED
                + " LEFT OUTER JOIN " + SocialContract.Community.path + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + SocialContract.Community.path + "." + SocialContract.Community.COLUMN_NAME_JID
                + " LEFT OUTER JOIN " + TABLE_REACTIONS_SENT + " ON "
                + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_JID + "="
                + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_JID
                + " WHERE " + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_YOUR_REACTION_TYPE
                + " IS NOT NULL AND " + TABLE_REACTIONS_SENT + "." + SocialContract.SentReactions.COLUMN_NAME_YOUR_REACTION_TYPE
                + " != 0"
                + " AND " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_TYPE
                + " IS NOT NULL AND " + TABLE_REACTIONS_RECEIVED + "." + SocialContract.ReceivedReactions.COLUMN_NAME_TYPE
                + " != 0");
    }


    /**
     * Called only when the stored version is lower than DATABASE_VERSION; the path drops the
     * listed schema objects and then rebuilds everything through onCreate.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        new StringBuilder().append("Upgrading database from v.").append(oldVersion).append(" to v.").append(newVersion)
                .append(" ...");

        // A stored version of 2 matches the current schema, so nothing is dropped in that case
        // before onCreate runs.
        if (oldVersion != 2) {
            // Drop order does not matter here because the views are separate objects that SQLite
            // does not tie to their tables when a table is dropped.
            final String[] tableNames = new String[]{
                    SocialContract.Community.path,
                    TABLE_VCARDS,
                    TABLE_REACTIONS_SUMMARY,
                    TABLE_REACTIONS_RECEIVED,
                    TABLE_REACTIONS_QUEUE,
                    TABLE_REACTIONS_SENT
            };
            // DROP TABLE IF EXISTS lets the loop run even when an older file never had some of
            // these tables.
            for (String tableName : tableNames) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            // The views are dropped by name so that onCreate can recreate them with the joins and
            // column aliases it currently defines.
            final String[] viewNames = new String[]{
                    VIEW_REACTIONS_INTERCHANGE,
                    VIEW_REACTIONS_RECEIVED_DETAILS
            };
            for (String viewName : viewNames) {
                db.execSQL("DROP VIEW IF EXISTS " + viewName);
            }
        }
        // Rebuilds every table and view from scratch, so all social rows are lost across an
        // upgrade.
        onCreate(db);
    }

    /**
     * Deletes the whole file by name through the Context, so the next helper that opens it sees no
     * stored version and runs onCreate.
     */
    final static void deleteDatabase(final Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
