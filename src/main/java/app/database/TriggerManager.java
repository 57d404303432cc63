/*
 * Installs SQL database triggers described by Trigger objects, then hands the rows those triggers
 * leave in trigger_table to the matching Trigger's task. Triggers registered before the singleton
 * exists wait in a static queue, and getInstance installs them when it first builds the instance.
 * After that, register installs each new one at once. installTrigger rebuilds a trigger in the
 * database when its name is missing there. runTriggers reads trigger_table, empties it, groups
 * values by trigger name and starts one task per active trigger.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ce.Trigger;

import com.solrivia.app.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TriggerManager extends BaseDao
{
    /**
     * Holds triggers registered while no instance exists; register adds to it under lock, and the
     * constructor drains it.
     */
    private static final List<Trigger<?>> pendingTriggers = new ArrayList<Trigger<?>>();

    private static TriggerManager instance;
    private static final Object lock = new Object();

    /**
     * Runs inside getInstance's synchronized(lock) block, so register cannot add to the queue
     * while it is drained; clearing it afterwards installs each queued trigger only once.
     */
    private TriggerManager() {
        for (Trigger<?> pendingTrigger : pendingTriggers) {
            installTrigger(pendingTrigger);
        }
        pendingTriggers.clear();
    }

    /**
     * Keyed by Trigger.name. Field initializers run before the constructor body, so this map
     * already exists when the constructor installs queued triggers.
     */
    final public Map<String, Trigger<?>> triggersByName = new HashMap<String, Trigger<?>>();
    /**
     * Once the instance exists, the trigger is installed on the caller's thread, which runs
     * database statements.
     */
    public static void register(Trigger<?> pt)
    {
        synchronized (lock) {
            if (instance == null) {
                pendingTriggers.add(pt);
            } else {
                instance.installTrigger(pt);
            }
        }
    }

    /**
     * Only the first Trigger stored under a name is kept, so a later one with the same name has
     * its SQL ignored; pendingTrigger below is always the stored one.
     */
    private void installTrigger(Trigger<?> pt) {
        final String triggerName = pt.name;
        if (!triggersByName.containsKey(triggerName))
            triggersByName.put(triggerName, pt);
        final Trigger<?> pendingTrigger = triggersByName.get(triggerName);

        final Set<String> dbTriggerNames = TriggerDao.getInstance().getTriggerNames(DatabaseHelper.getWrapper().database);
        final List<String> dbTables = DatabaseHelper.getWrapper().getTableNames("trigger");
        // The trigger is rebuilt when either lookup lacks the name; when both report it, nothing
        // is run.
        if (!dbTables.contains(pendingTrigger.name) || !dbTriggerNames.contains(pendingTrigger.name)) {
            // Dropping first lets the CREATE below succeed even if an older definition still
            // exists.
            DatabaseHelper.getWrapper().execSql("DROP TRIGGER IF EXISTS " + pendingTrigger.name);

            try {
                // An SQLiteException from recording the name is swallowed, so creating the trigger
                // still goes ahead.
                DatabaseHelper.getWrapper().execSql("INSERT INTO trigger_name_table VALUES('" + pendingTrigger.name + "');");
            } catch (SQLiteException e) {}

            try {
                final String sql = pendingTrigger.getSql();
                final SerializedDatabase sdb = DatabaseHelper.getWrapper();
                final boolean sdbLockHeld = sdb.beginCreateTrigger();
                try {
                    sdb.database.execSQL(sql);
                } finally {
                    // Release only when beginCreateTrigger reports that it took the semaphore.
                    if (sdbLockHeld) sdb.writeLock.release();
                }
            } catch (SQLiteException e) {
                // Debug builds rethrow so a bad trigger SQL fails loudly; other builds print the
                // trace and carry on.
                if (App.isDebugBuild()) throw e;
                else e.printStackTrace();
            }
        }
    }

    /**
     * The first call builds the instance, and that installs every queued trigger.
     */
    public static synchronized TriggerManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new TriggerManager();
            }
        }
        return instance;
    }

    /**
     * id holds the trigger name that runTriggers looks up in triggersByName; val holds one value
     * for that trigger's task.
     */
    static void createTable(SQLiteDatabase db) {
        String create = "CREATE TABLE IF NOT EXISTS trigger_table (autoid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, val TEXT NOT NULL ";
        create += ");";
        db.execSQL(create);
    }

    static void dropTable() {
        String stmt = "DROP TABLE IF EXISTS trigger_table;";
        DatabaseHelper.getWrapper().execSql(stmt);
    }

    private static void clearTable() {
        String stmt = "DELETE FROM trigger_table;";
        DatabaseHelper.getWrapper().execSql(stmt);
    }

    final synchronized void runTriggers() {
        try {
        	final String[] columns = { "id", "val" };
			Cursor cursor = DatabaseHelper.getWrapper().query("trigger_table", columns, null, null, null, "id");
			int cursorCount = cursor.getCount();

            // Rows are consumed once: the table is cleared here and again if anything fails, so they
            // are dropped even if dispatch fails.
            clearTable();
            // Groups values by trigger name; for example rows (a,1), (b,2), (a,3) give a=[1,3] and
            // b=[2].
            Map<String, List<String>> triggers = new HashMap<String, List<String>>();
            if (cursor.getCount() > 0) {
                int dbId = cursor.getColumnIndex("id");
                int dbVal = cursor.getColumnIndex("val");
                cursor.moveToFirst();

                while (! cursor.isAfterLast()) {

                    final String id = cursor.getString(dbId);
                    final String val = cursor.getString(dbVal);

                    if (!triggers.containsKey(id)) {
                        triggers.put(id, new ArrayList<String>());
                    }
                    triggers.get(id).add(val);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Values for a name with no registered Trigger, or for an inactive trigger, are not
            // dispatched, and since the table was already cleared they are lost.
            for (final String name : triggers.keySet()) {
                final Trigger<?> trigger = triggersByName.get(name);
                final List<String> dirtyIds = triggers.get(name);

                final String[] s = dirtyIds.toArray(new String[dirtyIds.size()]);
                if (trigger == null) {}
                else if (trigger.isActive())
                    trigger.new TriggerTask((byte) 0).executeOnExecutor(Trigger.executor, s);
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("this trigger closure is not currently active: ").append(trigger.name);
                }
            }
        } catch (Exception e) {
            e.toString();
            // Any failure empties the table again, so rows that were not read or dispatched are
            // dropped as well.
            clearTable();
        }
    }
}
