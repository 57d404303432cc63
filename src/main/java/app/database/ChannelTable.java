/*
 * Keeps one row per channel in a local SQLite table keyed by the channel's bare jid, and maps
 * between those rows and ChannelRec objects. The Column objects are built first and then
 * registered on the Table, whose schema string createTable executes. insertChannel and
 * updateChannel write a record through one field-to-column mapping, which readChannel reverses
 * when getAllChannels or getChannel read rows back. Apart from createTable, which uses the handle
 * it is given, each method reads or writes through the shared DatabaseHelper wrapper.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.ChannelRec;
import app.profile.AccountJid;
import app.profile.Jid;

import sql.Column;
import sql.Column.ColumnType;
import sql.Table;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.FederationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Local store of channels with their name, description, follower data and images.
 */
public final class ChannelTable extends BaseDao {
    public static final Column nameColumn = new Column("channel_name", ColumnType.TEXT);
    public static final Column jidColumn;
    public static final Column descriptionColumn = new Column("descriptive_text",ColumnType.TEXT);
    public static final Column coverColumn = new Column("cover_and_avatar_stash",ColumnType.TEXT);
    public static final Column followingColumn;
    public static final Column followerCountColumn = new Column("follower_number",ColumnType.TEXT);

    static {
        // jid and following need flags set before they are published in their final fields, so
        // they are built here. Static initializers run in source order, so this block finishes
        // before the table block below reads these fields.
        Column jid = new Column("channel_jid", ColumnType.TEXT);
        // As primary key, jid allows at most one row per channel, which lets getChannel read only
        // the first row of its result.
        jid.primaryKey = true;
        jidColumn = jid;
        Column following = new Column("is_following", ColumnType.INTEGER);
        following.notNull = true;
        followingColumn = following;
    }


    private ChannelTable() { }

    static void createTable(SQLiteDatabase database) {
        database.execSQL(table.toSql());
    }

    static void dropTable() {
        DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
    }

    static void logUpgrade(int oldVersion, int newVersion) {
        new StringBuilder()
                .append("Upgrading database from version ")
                .append(oldVersion).append(" to ").append(newVersion);
    }

    /**
     * The column fields above must already hold their objects when the next static block adds
     * them, and the source order guarantees that.
     */
    public static final Table table = new Table("channel_table");

    static {
        table.add(jidColumn);
        table.add(nameColumn);
        table.add(descriptionColumn);
        table.add(followingColumn);
        table.add(followerCountColumn);
        table.add(coverColumn);
    }

        /**
         * Created lazily on first call; synchronized so that concurrent first calls still share a
         * single object.
         */
        public static synchronized ChannelTable getInstance() {
        if (instance == null) {
            instance = new ChannelTable();
        }
        return instance;
    }

    private static ChannelTable instance;


    private static final String[] jidOnlyColumns = Column.toStrings(jidColumn);

    /**
     * Projection used by both getAllChannels and getChannel; readChannel looks indexes up by name,
     * so the order listed here does not matter.
     */
    private static final String[] chatListColumns = Column.toStrings(
            nameColumn,
            jidColumn,
            followingColumn,
            followerCountColumn,
            coverColumn,
            descriptionColumn);

    /**
     * Uses the account's own jid as the channel jid, followed, with no buckets (stored as ",").
     */
    public static void addOfficialChannel(){
        ChannelRec officialChannel = new ChannelRec();
        // insertChannel stores the bare form of this jid; if validation fails nothing is stored,
        // and the -1 result is ignored here.
        officialChannel.jid = AccountJid.getAccountJid();
        officialChannel.name = App.context.getResources().getString(R.string.solrivia_official);
        officialChannel.rules = "";
        officialChannel.isAdmin = true;
        // Empty category and region encode to ",", which readChannel splits back into two empty
        // strings rather than nulls.
        officialChannel.category = "";
        officialChannel.region = "";

        insertChannel(officialChannel);

    }

    public static long insertChannel(ChannelRec record) {
        // Returns -1 without touching the table when the jid fails FederationUtils validation;
        // otherwise it returns whatever insertRow returns.
        if (!FederationUtils.isValidJid(new Jid(record.jid))) {
            new StringBuilder()
                    .append("Domain not valid for ")
                    .append(record.jid);
            return -1;
        } else {
            ContentValues values = new ContentValues();

            // parseBareAddress drops any resource, so "alice@host/phone" is stored as
            // "alice@host"; lookups, updates and deletes compare the key exactly, so they must
            // pass the bare form to match.
            values.put(jidColumn.toString(), StringUtils.parseBareAddress(record.jid));
            // Column names differ from the fields they hold: description holds rules, following
            // holds isAdmin, follower count holds topic, and cover holds the encoded category and
            // region.
            values.put(nameColumn.toString(), record.name);
            values.put(descriptionColumn.toString(), record.rules);
            values.put(followingColumn.toString(), record.isAdmin);
            values.put(followerCountColumn.toString(), record.topic);
            values.put(coverColumn.toString(), encodeCoverAndAvatar(record));
            return insertRow(table.toString(), values);
        }
    }

    public static List<ChannelRec> getAllChannels() {
        List<ChannelRec> records = new ArrayList<ChannelRec>();
        // A null selection returns every row. The cursor is closed below whether or not rows came
        // back, and an empty table yields an empty list, never null.
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), chatListColumns, null, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            // Indexes are resolved once outside the loop and reused for every row.
            int nameIndex = c.getColumnIndex(nameColumn.toString());
            int jidIndex = c.getColumnIndex(jidColumn.toString());
            int followingIndex = c.getColumnIndex(followingColumn.toString());
            int followerIndex = c.getColumnIndex(followerCountColumn.toString());
            int coverIndex = c.getColumnIndex(coverColumn.toString());
            int DescriptionIndex = c.getColumnIndex(descriptionColumn.toString());

            while (!c.isAfterLast()) {
                records.add(readChannel(c, nameIndex, jidIndex, followingIndex, followerIndex, coverIndex, DescriptionIndex));
                c.moveToNext();
            }
        }

        closeCursor(c);

        return records;
    }

    /**
     * Called before a full channel-list refresh. The table is made with the database and every
     * channel row is written on its own, so there is nothing to set up.
     */
    public static void prepareUpdate() {
    }

    public static List<String> getChannelJids() {
        final List<String> jids = new ArrayList<String>();
        // do a query that returns a cursor across the entire channel table.
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), jidOnlyColumns, null, null, null, null, null);

        // then scan all results and collect the jids
        if (c.getCount() > 0) {
            c.moveToFirst();
            int jidIndex = c.getColumnIndex(jidColumn.toString());

            while (!c.isAfterLast()) {
                // Rows with a null jid are skipped, so the returned list holds only non-null
                // strings.
                String jid = getStringAt(c, jidIndex);
                if (jid != null) {
                    jids.add(jid);
                }
                c.moveToNext();
            }
        }
        closeCursor(c);

        return jids;
    }

    // stored as "avatarBucket,coverBucket" (category, region)
    private static String encodeCoverAndAvatar(ChannelRec record) {
        // Example: category "news" and region null give "news,". A comma inside category shifts
        // the fields when they are read back.
        return   (AppUtils.nullToEmpty(record.category) + "," +
                AppUtils.nullToEmpty(record.region));
    }

    public static void updateChannel(ChannelRec record) {
        // update the record in the channel table for the given jid
        ContentValues values = new ContentValues();

        values.put(nameColumn.toString(), record.name);
        values.put(descriptionColumn.toString(), record.rules);
        values.put(coverColumn.toString(), encodeCoverAndAvatar(record));
        values.put(followerCountColumn.toString(), record.topic);
        values.put(followingColumn.toString(), record.isAdmin);

        // The match uses record.jid exactly as given, without the bare-address step insertChannel
        // applies. The jid column itself is never changed, and nothing happens when no row
        // matches.
        DatabaseHelper.getWrapper().update(table.toString(), values, jidColumn + "= ?", new String[]{record.jid});
    }

    /**
     * Reads only the row the cursor currently points at; callers position the cursor and pass
     * indexes already resolved by column name.
     */
    private static ChannelRec readChannel(Cursor c, int nameIndex, int jidIndex, int followingIndex, int followerIndex, int coverIndex,int descriptionIndex) {
        ChannelRec record = new ChannelRec();

        record.jid = getStringAt(c, jidIndex);
        record.name = getStringAt(c, nameIndex);
        // The Boolean written on insert or update comes back as an integer, with 0 passed to
        // getIntAtOr as the fallback.
        record.isAdmin = AppUtils.isNonZero(getIntAtOr(c, followingIndex, 0));
        record.topic = AppUtils.nullToEmpty(getStringAt(c, followerIndex));
        record.rules = AppUtils.nullToEmpty(getStringAt(c, descriptionIndex));

        String coverAndAvatar = AppUtils.nullToEmpty(getStringAt(c, coverIndex));

        // Fewer than two parts, including an empty or null column, leaves both buckets null.
        String[] coverAndAvatars = coverAndAvatar.split(",", -1);
        if (coverAndAvatars.length >= 2) {
            record.category = coverAndAvatars[0];
            record.region = coverAndAvatars[1];
        }

        return record;
    }

    public static ChannelRec getChannel(String jid) {
        // look up a single channel by its jid
        ChannelRec record = null;

        // Returns null when no row has this jid, and at most one row can match.
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), chatListColumns, jidColumn + " = ?",
                new String[]{jid}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();

            int nameIndex = c.getColumnIndex(nameColumn.toString());
            int jidIndex = c.getColumnIndex(jidColumn.toString());
            int followingIndex = c.getColumnIndex(followingColumn.toString());
            int followerIndex = c.getColumnIndex(followerCountColumn.toString());
            int coverIndex = c.getColumnIndex(coverColumn.toString());
            int DescriptionIndex = c.getColumnIndex(descriptionColumn.toString());

            record = readChannel(c,nameIndex,jidIndex,followingIndex,followerIndex,coverIndex,DescriptionIndex);
        }
        closeCursor(c);

        return record;
    }
    public static void deleteChannel(String jid) {
        final String[] jidArgs = {jid};
        final String channelJid = jidColumn + "=?";

        DatabaseHelper.getWrapper().delete(table.toString(), channelJid, jidArgs);
        // Also removes the VcardTable row keyed by the same jid, as a second delete issued after
        // the channel row is gone.
        DatabaseHelper.getWrapper().delete(VcardTable.table.toString(), VcardTable.jid + "=?", jidArgs);
    }

}
