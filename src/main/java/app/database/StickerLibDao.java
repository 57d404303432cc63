/*
 * Maps StickerLibRec objects to rows of stickers_libv2_table, keyed by library name, with the
 * schema declared once in a static block. Lookups by any column go through
 * StickerQuery.queryStickers and readLib, and getVisibleLibs filters a full scan in memory.
 * saveLib upserts by name, using the same column-to-field pairing that readLib reads back. upgrade
 * either replaces the legacy table or adds display_name, depending on the old schema version.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.StickerLibRec;
import sql.Column;
import sql.Table;

import com.solrivia.model.util.sticker.StickerQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * StickerLib table specific dao
 */
public final class StickerLibDao extends BaseDao {

    // Single instance, lazy loaded
    private static StickerLibDao instance;
    private static final Column nameColumn;
    private static final Column displayNameColumn;
    private static final Column versionColumn;
    private static final Column displayOrderColumn;
    private static final Column authorDescriptionColumn;
    private static final Column authorColumn;
    private static final Column priceColumn;
    private static final Column descriptionColumn;
    private static final Column typeColumn;
    private static final Column ownedColumn;
    /**
     * Public, unlike the other columns, so code outside this class can name it, for example when
     * calling getLibByColumn.
     */
    public static final Column playIdColumn;
    private static final Column fortumoIdColumn;
    private static final Column fortumoAppKeyColumn;

    public static final Table table;
    static {
        nameColumn = new Column("name", Column.ColumnType.TEXT);
        // name is the primary key, and saveLib matches rows on it.
        nameColumn.primaryKey = true;
        displayNameColumn = new Column("display_name", Column.ColumnType.TEXT);
        versionColumn = new Column("version", Column.ColumnType.INTEGER);
        displayOrderColumn = new Column("display_order", Column.ColumnType.INTEGER);
        authorDescriptionColumn = new Column("author_description", Column.ColumnType.TEXT);
        authorColumn = new Column("author", Column.ColumnType.TEXT);
        priceColumn = new Column("price", Column.ColumnType.TEXT);
        descriptionColumn = new Column("description", Column.ColumnType.TEXT);
        typeColumn = new Column("type", Column.ColumnType.INTEGER);

        ownedColumn = new Column("owned", Column.ColumnType.INTEGER);
        playIdColumn = new Column("play_id", Column.ColumnType.TEXT);
        fortumoIdColumn = new Column("fortumo_id", Column.ColumnType.TEXT);
        fortumoAppKeyColumn = new Column("fortumo_app_key", Column.ColumnType.TEXT);

        Table sysTable = new Table("stickers_libv2_table");
        sysTable.add(nameColumn);
        sysTable.add(displayNameColumn);
        sysTable.add(authorColumn);
        sysTable.add(authorDescriptionColumn);
        sysTable.add(priceColumn);
        sysTable.add(versionColumn);
        sysTable.add(displayOrderColumn);
        sysTable.add(typeColumn);
        sysTable.add(descriptionColumn);
        sysTable.add(playIdColumn);
        sysTable.add(fortumoIdColumn);
        sysTable.add(fortumoAppKeyColumn);
        sysTable.add(ownedColumn);
        table = sysTable;
    }

    public static synchronized StickerLibDao getInstance() {
        if (instance == null) {
            instance = new StickerLibDao();
        }
        return instance;
    }

    private StickerLibDao() {
        // Prevent instantiation
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL(table.toSql());
    }

    static void dropTable() {
        DatabaseHelper.getWrapper().execSql("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * Example: from 250 the legacy table is replaced by a fresh one that already has display_name;
     * from exactly 261 only display_name is added; from 262 up nothing changes. The ALTER is
     * limited to 261 because the freshly built table already has the column, and SQLite rejects
     * adding a duplicate.
     */
    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade to sticker version 2
        if (oldVersion < 261) {
            db.execSQL("DROP TABLE sticker_lib_table;");
            db.execSQL(table.toSql());
        }

        if (oldVersion == 261) {
            // Existing rows get NULL in the new display_name column.
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + displayNameColumn + " TEXT");
        }

        new StringBuilder("Upgrading sticker database from version ").append(oldVersion).append(" to ").append(newVersion);
    }

    public static StickerLibRec getLibByName(String libName) {
        return getLibByColumn(nameColumn.toString(), libName);
    }

    /**
     * Lets callers choose the separator: getLibByColumn passes a single quote and getNotOwnedLibs
     * passes an empty string.
     */
    private static Cursor queryLibs(String clause, String argument, String argSeperator) {
        return StickerQuery.queryStickers(table.toString(), clause, argument, argSeperator);
    }

    /**
     * Queries the owned column for the value 0 with an empty separator; returns an empty list when
     * nothing matches.
     */
    public static List<StickerLibRec> getNotOwnedLibs() {
        List<StickerLibRec> libs = new ArrayList<StickerLibRec>();
        Cursor c = queryLibs(ownedColumn.toString(), "0", "");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            libs.add(readLib(c));
            c.moveToNext();
        }
        closeCursor(c);
        return libs;
    }

    /**
     * Scans every library and keeps those that are bought or owned, or whose price text (held in
     * thumbnailUrl) is "free" or "0" in any letter case. Example: not owned, not bought, price
     * "FREE" is kept; price "1.99" or null is dropped.
     */
    public static List<StickerLibRec> getVisibleLibs() {
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), null, null, null, null, null);
        List<StickerLibRec> allLibs = new ArrayList<StickerLibRec>();
        c.moveToFirst();

        while (!c.isAfterLast()) {
            StickerLibRec lib = readLib(c);
            if (lib.bought || lib.owned) {
                allLibs.add(lib);
            }
            else if (lib.thumbnailUrl != null && ("free".equalsIgnoreCase(lib.thumbnailUrl) ||
                    "0".equalsIgnoreCase(lib.thumbnailUrl))) {
                allLibs.add(lib);
            }
            c.moveToNext();
        }
        closeCursor(c);
        for (StickerLibRec rec : allLibs) {
            new StringBuilder("getAllStickerLibs: library: ").append(rec.name).append(" price=").append((rec.thumbnailUrl == null ? "null"
                    : "'" + rec.thumbnailUrl + "'")).append(" bought=").append(rec.bought)
                    .append(" owned=")
                    .append(rec.owned);
        }
        return allLibs;

    }

    /**
     * Columns and fields are not paired by name, and the pairing must match saveLib: price fills
     * thumbnailUrl, author fills iconUrl, description fills author, author_description fills
     * license, display_name fills description and type fills sizeBytes. owned is true for any
     * stored value above 0.
     */
    private static StickerLibRec readLib(Cursor c) {
        StickerLibRec lib = new StickerLibRec();
        lib.name = c.getString(c.getColumnIndex(nameColumn.toString()));
        lib.description = c.getString(c.getColumnIndex(displayNameColumn.toString()));
        lib.version = c.getInt(c.getColumnIndex(versionColumn.toString()));
        lib.sortOrder = c.getInt(c.getColumnIndex(displayOrderColumn.toString()));
        lib.license = c.getString(c.getColumnIndex(authorDescriptionColumn.toString()));
        lib.iconUrl = c.getString(c.getColumnIndex(authorColumn.toString()));
        lib.author = c.getString(c.getColumnIndex(descriptionColumn.toString()));
        lib.sizeBytes = c.getInt(c.getColumnIndex(typeColumn.toString()));
        lib.thumbnailUrl = c.getString(c.getColumnIndex(priceColumn.toString()));
        lib.owned = c.getInt(c.getColumnIndex(ownedColumn.toString())) > 0;
        lib.playId = c.getString(c.getColumnIndex(playIdColumn.toString()));
        lib.fortumoId = c.getString(c.getColumnIndex(fortumoIdColumn.toString()));
        lib.fortumoSku = c.getString(c.getColumnIndex(fortumoAppKeyColumn.toString()));
        return lib;
    }

    /**
     * Takes any column name and its value as text. A missing library yields a fresh, empty
     * StickerLibRec rather than null; when several rows match, only the first is read.
     */
    public static StickerLibRec getLibByColumn(String column, String value) {
        Cursor c = queryLibs(column, value, "'");
        StickerLibRec lib = null;
        if (c.getCount() == 0) {
            closeCursor(c);
            lib = new StickerLibRec();
        }
        else {
            c.moveToFirst();
            lib = readLib(c);
            closeCursor(c);
        }
        return lib;
    }

    /**
     * Upsert keyed by name: a one-column query decides between update and insert, and the
     * wrapper's result for that call is returned. String.valueOf maps a null name to the text
     * "null" for the lookup.
     */
    public static long saveLib(StickerLibRec lib) {
        ContentValues v = new ContentValues();
        new StringBuilder("CREATING: ").append(nameColumn).append(' ').append(lib.name).append(" displayName: ").append(lib.description);
        v.put(nameColumn.toString(), lib.name);
        v.put(displayNameColumn.toString(), lib.description);
        v.put(versionColumn.toString(), lib.version);
        v.put(displayOrderColumn.toString(), lib.sortOrder);
        v.put(authorColumn.toString(), lib.iconUrl);
        v.put(authorDescriptionColumn.toString(), lib.license);
        v.put(descriptionColumn.toString(), lib.author);
        v.put(typeColumn.toString(), lib.sizeBytes);
        v.put(priceColumn.toString(), lib.thumbnailUrl);
        // owned is stored from a boolean, and readLib reads it back as true for any value above 0.
        v.put(ownedColumn.toString(), lib.owned);
        v.put(playIdColumn.toString(), lib.playId);
        v.put(fortumoIdColumn.toString(), lib.fortumoId);
        v.put(fortumoAppKeyColumn.toString(), lib.fortumoSku);

        String whereClause = nameColumn + "=?";
        String[] whereArgs = new String[] { String.valueOf(lib.name) };
        Cursor c = DatabaseHelper.getWrapper().query(table.toString(), new String[] { nameColumn.toString() },
                whereClause, whereArgs, null, null, null);
        boolean libExist = c.getCount() > 0;
        closeCursor(c);
        return (libExist ?
                DatabaseHelper.getWrapper().update(table.toString(), v, whereClause, whereArgs) :
                DatabaseHelper.getWrapper().insert(table.toString(), v));

    }

}
