/*
 * Reads the distinct trigger names stored in trigger_name_table, using a lazily created singleton
 * DAO whose lookup is a static method.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Set;
import java.util.TreeSet;

/**
 * Trigger table specific dao
 */
public final class TriggerDao extends BaseDao {

    // Single instance, lazy loaded
    private static TriggerDao instance;

    public static synchronized TriggerDao getInstance() {
        if (instance == null) {
            instance = new TriggerDao();
        }
        return instance;
    }

    private TriggerDao() {
        // Prevent instantiation
    }

    /**
     * Queries the database passed in, groups by name to drop duplicates, and returns the names
     * sorted in a TreeSet; an empty table gives an empty set. The cursor is closed before
     * returning.
     */
    public static Set<String> getTriggerNames(final SQLiteDatabase db) {
        final Cursor c = db.query("trigger_name_table", new String[] {
            "name"
        }, null, null, "name", null, null);

        final Set<String> triggerNames = new TreeSet<String>();
        if (c.getCount() > 0) {
            c.moveToFirst();
            final int nameColumn = c.getColumnIndex("name");
            while (!c.isAfterLast()) {
                triggerNames.add(c.getString(nameColumn));
                c.moveToNext();
            }
        }
        c.close();
        return triggerNames;
    }
}
