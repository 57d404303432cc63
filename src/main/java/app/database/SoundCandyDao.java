/*
 * Stores sound candy records in soundcandy_table, keyed by name and version. Each row holds
 * exactly one source (create URL, local resource name or display URL), a primary flag and a
 * last-touched time. createTable builds the table with CHECK constraints and two triggers.
 * saveCandy upserts a ResourceInfo, findCandy and queryCandy read single rows through readCandy,
 * and the list getters pick primary or non-primary rows. After any write that sets the flag, the
 * triggers leave only that row primary among rows of its name, so saveCandy never clears older
 * flags itself.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.ResourceInfo;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.SoundCandyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Houses the logic to fetch sound candy database records for all the various
 * query columns and set them as the appropriate values within the
 * ResourceInfo.
 */
public final class SoundCandyDao extends BaseDao {

    /**
     * Passes only when exactly one of create_url, create_resource_name and display_url is
     * non-null; for example create_url set with the other two NULL matches the first branch, while
     * all three NULL, or any two set, matches none.
     */
    private final String checkConstraint = String.format(Locale.US, "(%1$s) OR (%2$s) OR (%3$s)",

            // One and only one of the is not null or name is set
            String.format(Locale.US, "%1$s IS NOT NULL AND %2$s IS NULL AND %3$s IS NULL", "create_url",
                    "create_resource_name", "display_url"),

            String.format(Locale.US, "%1$s IS NOT NULL AND %2$s IS NULL AND %3$s IS NULL", "create_resource_name",
                    "create_url", "display_url"),

            String.format(Locale.US, "%1$s IS NOT NULL AND %2$s IS NULL AND %3$s IS NULL", "display_url",
                    "create_resource_name", "create_url"));

    /**
     * (name, version) is the primary key, so saveCandy's name/version lookups hit at most one row.
     * The source CHECK is attached to the display_url column. is_primary_create_version may be 1
     * only when create_url or create_resource_name is set, so a display-only row cannot be
     * primary; 0 is always allowed.
     */
    private final String createTableSql = String.format(Locale.US,
            "CREATE TABLE %1$s (" +
            "%2$s TEXT NOT NULL , " +
            "%3$s TEXT NOT NULL , " +
            "%4$s TEXT , " +
            "%5$s TEXT , " +
            "%6$s TEXT CHECK(%7$s) , " +
            "%8$s INTEGER CHECK((%8$s = 1 AND (%4$s IS NOT NULL OR %5$s IS NOT NULL)) OR %8$s = 0) , " +
            "%9$s INTEGER ," +
            "PRIMARY KEY (%2$s, %3$s)" +
            ");",

            "soundcandy_table",
            "name", "version", "create_url",
            "create_resource_name", "display_url", checkConstraint,
            "is_primary_create_version", "last_touched");

    /**
     * After a row is inserted with the flag 1, clears the flag on every other row with the same
     * name and a different version. Example: a/1 is primary; inserting a/2 as primary leaves only
     * a/2 flagged.
     */
    private final String primaryInsertTrigger = String.format(Locale.US,
            "CREATE TRIGGER %1$s_%2$s AFTER %2$s ON %3$s WHEN (%4$s.%5$s = 1) BEGIN  UPDATE %3$s SET %5$s = 0 WHERE %6$s = %4$s.%6$s AND %7$s != %4$s.%7$s; END; ",

            "only_one_primary_candy",
            "INSERT",
            "soundcandy_table",
            "new",
            "is_primary_create_version",
            "name",
            "version");

    /**
     * Same rule for updates, so re-marking an existing version as primary clears its siblings; the
     * trigger's own UPDATE writes 0, which does not meet its WHEN condition.
     */
    private final String primaryUpdateTrigger = String.format(Locale.US,
            "CREATE TRIGGER %1$s_%2$s AFTER %2$s ON %3$s WHEN (%4$s.%5$s = 1) BEGIN  UPDATE %3$s SET %5$s = 0 WHERE %6$s = %4$s.%6$s AND %7$s != %4$s.%7$s; END; ",

            "only_one_primary_candy",
            "UPDATE",
            "soundcandy_table",
            "new",
            "is_primary_create_version",
            "name",
            "version");

    // Single instance, lazy loaded
    private static SoundCandyDao instance;

    public static synchronized SoundCandyDao getInstance() {
        if (instance == null) {
            instance = new SoundCandyDao();
        }
        return instance;
    }

    private SoundCandyDao() {
        // Prevent instantiation
    }

    /**
     * The table is created first because both triggers reference it.
     */
    final void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);

        // Attach a trigger so that only one row can be marked 'primary'
        db.execSQL(primaryInsertTrigger);
        db.execSQL(primaryUpdateTrigger);
    }

    /**
     * Stamps last_touched with the current epoch milliseconds on the row matching the record's
     * name and version; getPrimaryCandies sorts on this value, newest first. A null record is
     * ignored, and a missing row simply updates nothing.
     */
    public static void touch(ResourceInfo rec) {
        if (rec != null) {
            String name = rec.name;
            String version = rec.version;
            final ContentValues tv = new ContentValues();
            tv.put("last_touched", System.currentTimeMillis());
            DatabaseHelper.getWrapper().update("soundcandy_table", tv,
                    String.format(Locale.US, "%1$s = ? AND %2$s = ?", "name", "version"),
                    new String[] {
                            name, version
                    });
        }
    }

    public static void delete(ResourceInfo rec) {
        // Requires a non-null record whose name and version both pass AppUtils.isNotEmpty;
        // otherwise it returns without touching the table.
        if (rec == null || !AppUtils.isNotEmpty(rec.name) || !AppUtils.isNotEmpty(rec.version)) {
            new StringBuilder("cannot delete candy rec: ").append(rec == null ? "" : rec.toString());
            return;
        }

        DatabaseHelper.getWrapper().delete("soundcandy_table",
                String.format(Locale.US, "%1$s = ? AND %2$s = ?", "name", "version"),

                new String[] {
                        rec.name, rec.version
                });
    }

    /**
     * 
     * @return Get's a list of all the candies that belong to the primary create
     *         version name
     */
    public static List<ResourceInfo> getPrimaryCandies() {
        List<ResourceInfo> recs = new ArrayList<ResourceInfo>();
        // Only rows whose version equals SoundCandyManager.readBundledVersion() are returned, most
        // recently touched first; when that value fails isNotEmpty, no query runs and the list is
        // empty.
        if (AppUtils.isNotEmpty(SoundCandyManager.readBundledVersion())) {
            Cursor c = DatabaseHelper.getWrapper()
                    .query("soundcandy_table",
                            null,
                            String.format(Locale.US, "%1$s = 1 AND %2$s = ?", "is_primary_create_version",
                                    "version"),
                            new String[] {
                                SoundCandyManager.readBundledVersion()
                            }, null, "last_touched DESC");
            // moveToFirst on an empty cursor leaves isAfterLast true, so the loop adds nothing.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                recs.add(readCandy(c));
                c.moveToNext();
            }
            closeCursor(c);
        }
        return recs;
    }

    public static List<ResourceInfo> getNonPrimaryCandies() {
        // Selects non-primary rows with no display_url; by the table's CHECK these are rows
        // carrying a create_url or a create_resource_name. No ordering is requested.
        Cursor c = DatabaseHelper.getWrapper().query(
                "soundcandy_table",
                null,
                String.format(Locale.US, "%1$s = 0 AND %2$s IS NULL", "is_primary_create_version",

                "display_url"),
                null, null, null);
        List<ResourceInfo> recs = new ArrayList<ResourceInfo>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            recs.add(readCandy(c));
            c.moveToNext();
        }
        closeCursor(c);
        return recs;
    }

    /**
     * Read a candy rec from a cursor that supports "name", "version"
     * "create url", "display url" and "create resource name" columns.
     */
    private static ResourceInfo readCandy(Cursor c) {
        // Only name, version and the three source columns are read; the primary flag and
        // last_touched never reach the ResourceInfo.
        ResourceInfo rec = new ResourceInfo();
        rec.name = c.getString(c.getColumnIndex("name"));
        rec.version = c.getString(c.getColumnIndex("version"));
        String createUrl = c.getString(c.getColumnIndex("create_url"));
        String displayUrl = c.getString(c.getColumnIndex("display_url"));
        String resourceName = c.getString(c.getColumnIndex("create_resource_name"));
        rec.resource = new ResourceInfo.ResourceSource(createUrl, displayUrl, resourceName);
        return rec;
    }

    /**
     * Returns the first row matching the caller's clause and arguments, or null when nothing
     * matches; with a clause that matches several rows, SQLite's order decides which one comes
     * first.
     */
    public static ResourceInfo queryCandy(String whereClause, String[] whereArgs) {
        new StringBuilder("querying= ").append(whereClause).append(" args=").append(Arrays.toString(whereArgs));
        ResourceInfo rec = null;
        Cursor c = DatabaseHelper.getWrapper().query("soundcandy_table", null, whereClause, whereArgs, null, null);
        if (c.getCount() == 0) {
            closeCursor(c);
        }
        else {
            c.moveToFirst();
            rec = readCandy(c);
            closeCursor(c);
        }
        return rec;
    }

    public static ResourceInfo findCandy(String name, String version) {
        new StringBuilder("passing in name=").append(name).append(" version=").append(version);
        ResourceInfo rec = null;

        // Both key parts must pass isNotEmpty; otherwise null is returned without a query, the
        // same as for a missing row.
        if (AppUtils.isNotEmpty(name) && AppUtils.isNotEmpty(version)) {
            String whereClause = String.format(Locale.US, "%1$s = ? AND %2$s = ?", "name", "version");
            rec = queryCandy(whereClause, new String[] {
                    name, version
            });
        }

        return rec;
    }

    /**
     * Upserts by (name, version): findCandy decides between update and insert, and the wrapper's
     * result for that call is returned. info and info.resource must be non-null. If the name or
     * version fails isNotEmpty, findCandy returns null and the insert path is taken.
     */
    public static long saveCandy(ResourceInfo info, boolean markAsPrimary) {
        ContentValues v = new ContentValues();
        new StringBuilder("CREATING: ").append(info.toString());

        // Set the basics of the create record
        v.put("name", info.name);
        v.put("version", info.version);

        // 2 out of 3 of these will be null
        v.put("create_resource_name", info.resource.localFile);
        v.put("create_url", info.resource.downloadUrl);
        v.put("display_url", info.resource.displayUrl);

        // If it is marked as primary, that creates a possibility of a
        // constraint violation that will be detected and thrown in
        // the sqlite3 layer. This constraint will NOT turn off the others,
        // that is what the trigger is for in the database.
        int primaryNum = (markAsPrimary ? 1 : 0);
        // Example: markAsPrimary true with only displayUrl set breaks the flag's CHECK, so the
        // write fails.
        v.put("is_primary_create_version", primaryNum);

        String whereClause = String.format(Locale.US, "%1$s = ? AND %2$s = ?", "name", "version");

        ResourceInfo existingRec = findCandy(info.name, info.version);
        String insertOrUpdateStr = (existingRec != null ? "updating candy: " : "inserting candy");

        new StringBuilder().append(insertOrUpdateStr).append(v);

        return (existingRec != null ?

        DatabaseHelper.getWrapper().update("soundcandy_table", v, whereClause, new String[] {
                info.name, info.version
        }) :

        DatabaseHelper.getWrapper().insert("soundcandy_table", v));

    }
}
