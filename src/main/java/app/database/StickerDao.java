/*
 * Maps LevelRec objects to rows of stickerv2_table, whose schema is built once in a static block
 * from Column definitions and rendered by Table.toSql for creation and upgrades. Reads go through
 * StickerQuery.queryStickers with a column name and a value, and readSticker copies each row into
 * a LevelRec. saveSticker writes the same fields back, updating when the sticker_id already exists
 * and inserting otherwise. upgrade rebuilds the table for old schema versions and may flag a
 * sticker resync in shared preferences.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.LevelRec;
import sql.Column;
import sql.Table;

import com.solrivia.app.App;
import com.solrivia.model.util.sticker.StickerQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker table specific dao
 */
public final class StickerDao extends BaseDao {

    // Single instance, lazy loaded
    private static StickerDao instance;
    private static final Column stickerIdColumn;
    private static final Column libNameColumn;
    private static final Column thumbnailColumn;
    private static final Column squenceColumn;
    private static final Column sPlayTimeColumn;
    private static final Column sFrameDurationColumn;
    private static final Column sSoundColumn;
    private static final Column squence1Column;
    private static final Column s1PlayTimeColumn;
    private static final Column s1FrameDurationColumn;
    private static final Column s1SoundColumn;
    private static final Column squence2Column;
    private static final Column s2PlayTimeColumn;
    private static final Column s2FrameDurationColumn;
    private static final Column s2SoundColumn;
    private static final Column stickerTypeColumn;
    private static final Column downloadedColumn;
    public static final Table table;
    static {
        // sticker_id is marked as the primary key; it is the row identity that saveSticker and
        // getSticker match on.
        stickerIdColumn = new Column("sticker_id", Column.ColumnType.TEXT);
        stickerIdColumn.primaryKey = true;
        libNameColumn = new Column("libname", Column.ColumnType.TEXT);
        thumbnailColumn = new Column("thumbnail", Column.ColumnType.TEXT);
        squenceColumn = new Column("squence", Column.ColumnType.TEXT);
        sPlayTimeColumn = new Column("s_play_time", Column.ColumnType.INTEGER);
        sFrameDurationColumn = new Column("s_frame_duration", Column.ColumnType.REAL);
        sSoundColumn = new Column("s_sound", Column.ColumnType.INTEGER);
        squence1Column = new Column("squence1", Column.ColumnType.TEXT);
        s1PlayTimeColumn = new Column("s1_play_time", Column.ColumnType.INTEGER);
        s1FrameDurationColumn = new Column("s1_frame_duration", Column.ColumnType.REAL);
        s1SoundColumn = new Column("s1_sound", Column.ColumnType.INTEGER);
        squence2Column = new Column("squence2", Column.ColumnType.TEXT);
        s2PlayTimeColumn = new Column("s2_play_time", Column.ColumnType.INTEGER);
        s2FrameDurationColumn = new Column("s2_frame_duration", Column.ColumnType.REAL);
        s2SoundColumn = new Column("s2_sound", Column.ColumnType.INTEGER);
        stickerTypeColumn = new Column("sticker_type", Column.ColumnType.INTEGER);
        downloadedColumn = new Column("downloaded", Column.ColumnType.INTEGER);

        Table sysTable = new Table("stickerv2_table");
        sysTable.add(stickerIdColumn);
        sysTable.add(libNameColumn);
        sysTable.add(squenceColumn);
        sysTable.add(thumbnailColumn);
        sysTable.add(sPlayTimeColumn);
        sysTable.add(sFrameDurationColumn);
        sysTable.add(sSoundColumn);
        sysTable.add(squence1Column);
        sysTable.add(s1PlayTimeColumn);
        sysTable.add(s1FrameDurationColumn);
        sysTable.add(s1SoundColumn);
        sysTable.add(squence2Column);
        sysTable.add(s2PlayTimeColumn);
        sysTable.add(s2FrameDurationColumn);
        sysTable.add(s2SoundColumn);
        sysTable.add(stickerTypeColumn);
        sysTable.add(downloadedColumn);
        table = sysTable;
    }

    /**
     * Synchronized lazy creation; every method of the DAO is static, so the instance carries no
     * state.
     */
    public static synchronized StickerDao getInstance() {
        if (instance == null) {
            instance = new StickerDao();
        }
        return instance;
    }

    private StickerDao() {
        // Prevent instantiation
    }

    /**
     * Builds the table from the static definition on the database handed in, not through the
     * wrapper.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL(table.toSql());
    }

    /**
     * Goes through the DatabaseHelper wrapper, and IF EXISTS tolerates a missing table; the
     * Table's string form supplies the table name here and in the queries.
     */
    static void dropTable() {
        DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * Below 261, the legacy sticker_table is replaced by a fresh table. From 261 up to 272, the
     * current table is dropped and rebuilt empty, and shouldSyncStickers is set in the DorneRen
     * preferences so the stickers are fetched again. Example: 250 and 270 both end with an empty
     * table, but only 270 sets the flag; 273 or above changes nothing here.
     */
    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade to sticker v2
        if (oldVersion < 261) {
            // The legacy table is dropped before the new one is created, and both steps run on the
            // database passed to upgrade.
            db.execSQL("DROP TABLE sticker_table;");
            db.execSQL(table.toSql());
        }

        // Drop and recreate the table and make them download the stickers
        // again
        if (oldVersion >= 261 && oldVersion < 273) {
            // Dropping and recreating discards every stored sticker, which is why the resync flag
            // is set below.
            db.execSQL("DROP TABLE " + table + ";");
            db.execSQL(table.toSql());

            Context context = App.context;
            // With no App.context the table is still emptied, but the flag is not written.
            if (context != null) {
                context.getSharedPreferences("DorneRen", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("shouldSyncStickers", true)
                        .apply();
            }
        }

        new StringBuilder("Upgrading sticker database from version ").append(oldVersion).append(" to ").append(newVersion);
    }

    /**
     * Never returns null: a missing sticker yields a fresh, empty LevelRec, so callers cannot tell
     * a missing sticker from a blank one by a null check.
     */
    public static LevelRec getSticker(String stickerId) {
        Cursor c = querySticker(stickerIdColumn.toString(), stickerId);
        LevelRec sticker = null;
        if (c.getCount() == 0) {
            closeCursor(c);
            sticker = new LevelRec();
        }
        else {
            c.moveToFirst();
            sticker = readSticker(c);
            closeCursor(c);
        }
        return sticker;
    }

    /**
     * The column-to-field pairs here must stay in step with saveSticker, which writes the same
     * pairs; for example thumbnail fills textHigh and squence fills textLow. Frame durations are
     * read as doubles, play times and sound values as ints.
     */
    private static LevelRec readSticker(Cursor c) {
        LevelRec sticker = new LevelRec();
        sticker.key = c.getString(c.getColumnIndex(stickerIdColumn.toString()));
        sticker.title = c.getString(c.getColumnIndex(libNameColumn.toString()));
        sticker.textHigh = c.getString(c.getColumnIndex(thumbnailColumn.toString()));
        sticker.textLow = c.getString(c.getColumnIndex(squenceColumn.toString()));
        sticker.minValue = c.getInt(c.getColumnIndex(sPlayTimeColumn.toString()));
        sticker.minRatio = c.getDouble(c.getColumnIndex(sFrameDurationColumn.toString()));
        sticker.lowValue = c.getInt(c.getColumnIndex(sSoundColumn.toString()));
        sticker.mediumText = c.getString(c.getColumnIndex(squence1Column.toString()));
        sticker.mediumValue = c.getInt(c.getColumnIndex(s1PlayTimeColumn.toString()));
        sticker.mediumRatio = c.getDouble(c.getColumnIndex(s1FrameDurationColumn.toString()));
        sticker.highValue = c.getInt(c.getColumnIndex(s1SoundColumn.toString()));
        sticker.highText = c.getString(c.getColumnIndex(squence2Column.toString()));
        sticker.maxValue = c.getInt(c.getColumnIndex(s2PlayTimeColumn.toString()));
        sticker.maxRatio = c.getDouble(c.getColumnIndex(s2FrameDurationColumn.toString()));
        sticker.topValue = c.getInt(c.getColumnIndex(s2SoundColumn.toString()));
        return sticker;
    }

    /**
     * Every sticker lookup passes a single-quote separator to StickerQuery.queryStickers, along
     * with the column name and the value.
     */
    private static Cursor querySticker(String clause, String argument) {
        return StickerQuery.queryStickers(table.toString(), clause, argument, "'");
    }

    /**
     * Returns every sticker whose libname equals libName, or an empty list when none match.
     */
    public static List<LevelRec> getStickersByLib(String libName) {
        List<LevelRec> stickers = new ArrayList<LevelRec>();
        Cursor c = querySticker(libNameColumn.toString(), libName);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            stickers.add(readSticker(c));
            c.moveToNext();
        }
        closeCursor(c);
        return stickers;
    }

    /**
     * Upsert keyed by sticker_id: a one-column query decides between update and insert, and the
     * wrapper's result for that call is returned.
     */
    public static long saveSticker(LevelRec sticker) {
        ContentValues v = new ContentValues();
        v.put(stickerIdColumn.toString(), sticker.key);
        v.put(libNameColumn.toString(), sticker.title);
        v.put(squenceColumn.toString(), sticker.textLow);
        v.put(thumbnailColumn.toString(), sticker.textHigh);
        v.put(sPlayTimeColumn.toString(), sticker.minValue);
        v.put(sFrameDurationColumn.toString(), sticker.minRatio);
        v.put(sSoundColumn.toString(), sticker.lowValue);
        v.put(squence1Column.toString(), sticker.mediumText);
        v.put(s1PlayTimeColumn.toString(), sticker.mediumValue);
        v.put(s1FrameDurationColumn.toString(), sticker.mediumRatio);
        v.put(s1SoundColumn.toString(), sticker.highValue);
        v.put(squence2Column.toString(), sticker.highText);
        v.put(s2PlayTimeColumn.toString(), sticker.maxValue);
        v.put(s2FrameDurationColumn.toString(), sticker.maxRatio);
        v.put(s2SoundColumn.toString(), sticker.topValue);

        String whereClause = stickerIdColumn + "=?";
        // String.valueOf turns a null key into the text "null" for the lookup.
        String[] whereArgs = new String[] { String.valueOf(sticker.key) };
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), new String[] { stickerIdColumn.toString() },
                whereClause, whereArgs, null, null, null);
        boolean stickerExist = c.getCount() > 0;
        // The existence cursor is closed before the write so it is not left open.
        closeCursor(c);
        return (stickerExist ?
                DatabaseHelper.getWrapper().update(table.toString(), v, whereClause, whereArgs) :
                DatabaseHelper.getWrapper().insert(table.toString(), v));

    }

}
