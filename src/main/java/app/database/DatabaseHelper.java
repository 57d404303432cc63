/*
 * Creates, migrates and hands out the app's one SQLite database, solrivia_db, at schema version
 * 305. getWrapper builds the helper and its SerializedDatabase together on first use. Opening the
 * writable handle makes Android run onCreate for a new file or onUpgrade for an older version, and
 * both hand work to the table classes while running the trigger-bookkeeping SQL inline.
 * dropAllTables works through the shared wrapper, then closes the helper and deletes the file.
 * vacuum reads the wrapper field directly, so getWrapper must have been called first.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.util.Locale;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    public static SerializedDatabase getWrapper() {
        return getInstance(App.context);
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one helper and one wrapper;
     * the helper keeps this context for the UserProfileTable upgrade.
     */
    private static synchronized SerializedDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
            // getWritableDatabase runs onCreate or onUpgrade, when needed, before this line
            // assigns wrapper, so during those callbacks wrapper is still null and schema code
            // there has to use the db argument it receives.
            wrapper = new SerializedDatabase(instance.getWritableDatabase(), context);
        }
        return wrapper;
    }

    private static SerializedDatabase wrapper = null;

    private Context context = null;

    private DatabaseHelper(final Context context) {
        // Version 305 is compared with the version stored in the file; a file holding, say, 300
        // leads to onUpgrade(db, 300, 305).
        super(context, "solrivia_db", null, 305);
        this.context = context;
    }

    /**
     * Runs only when the file has no schema yet. The getInstance calls on TriggerDao, CacheDao and
     * TriggerTriggererTable just load those singletons; their tables come from the inline
     * statements next to each call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        RosterTable.createTable(db);
        ChannelTable.createTable(db);
        MessageTable.createTable(db);
        VcardTable.createTable(db);
        LegacyChatTable.getInstance().createTable();
        MucMemberTable.createTable(db);
        SoundCandyDao.getInstance().createTable(db);
        StickerDao.getInstance().createTable(db);
        StickerLibDao.getInstance().createTable(db);
        UserProfileTable.createTable(db);
        TriggerDao.getInstance();
        db.execSQL("CREATE TABLE IF NOT EXISTS trigger_name_table (name TEXT NOT NULL,  PRIMARY KEY (name) );");
        CacheDao.getInstance();
        db.execSQL("CREATE TABLE IF NOT EXISTS trigger_debug_table (autoid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, val TEXT NOT NULL );");
        TriggerTriggererTable.getInstance();
        db.execSQL("CREATE TABLE IF NOT EXISTS trigger_triggerer_table (name TEXT NOT NULL,  PRIMARY KEY (name) );");
        TriggerManager.createTable(db);
    }

    /**
     * Drops every table through the shared wrapper, then closes the helper and deletes the
     * solrivia_db file.
     */
    public static void dropAllTables() {
        RosterTable.dropTable();
        ChannelTable.dropTable();
        MessageTable.dropTable();
        VcardTable.dropTable();
        LegacyChatTable.getInstance().dropTable();
        MucMemberTable.dropTable();
        // With these arguments the format yields statements such as DROP TRIGGER IF EXISTS
        // only_one_primary_candy_INSERT; both triggers are removed before soundcandy_table itself.
        final String dropTriggersString = "DROP TRIGGER IF EXISTS %1$s_%2$s;";
        getInstance(App.context).execSql(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "INSERT"));
        getInstance(App.context).execSql(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "UPDATE"));

        getInstance(App.context).execSql("DROP TABLE IF EXISTS soundcandy_table;");

        StickerDao.getInstance().dropTable();
        StickerLibDao.getInstance().dropTable();
        UserProfileTable.dropTable();
        TriggerDao.getInstance();
        getInstance(App.context).execSql("DROP TABLE IF EXISTS trigger_name_table;");
        TriggerManager.getInstance().dropTable();
        CacheDao.getInstance();
        getInstance(App.context).execSql("DROP TABLE IF EXISTS trigger_debug_table;");
        TriggerTriggererTable.getInstance();
        getInstance(App.context).execSql("DROP TABLE IF EXISTS trigger_triggerer_table;");
        // Closing the helper closes the handle the wrapper uses; neither static field is cleared
        // here.
        instance.close();
        App.context.deleteDatabase("solrivia_db");
    }

    /**
     * Resets trigger bookkeeping first: every trigger named in trigger_name_table is dropped and
     * the list emptied, and trigger_triggerer_table is emptied. Each table class then migrates
     * itself from oldVersion, and trigger_table is rebuilt last.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TriggerDao triggerDao = TriggerDao.getInstance();
        // Files from before 264 never had this table, so it has to exist before getTriggerNames
        // reads it.
        if (oldVersion < 264)
            db.execSQL("CREATE TABLE IF NOT EXISTS trigger_name_table (name TEXT NOT NULL,  PRIMARY KEY (name) );");
        // Each drop is tried on its own; a trigger that is already gone throws SQLiteException,
        // which is caught so the remaining names still get dropped.
        for (String s : TriggerDao.getTriggerNames(db)) {
            try {
                db.execSQL("DROP TRIGGER " + s + ";");
            } catch (SQLiteException e) {
                new StringBuilder()
                        .append("Trying to drop trigger: ")
                        .append(s)
                        .append(" that no longer exists. Should only happen in rare shutdown cases.")
                        .append("  If you see this warning too much, annoy an android developer.");
            }
        }
        db.execSQL("DELETE FROM trigger_name_table;");
        db.execSQL("DELETE FROM trigger_name_table;");
        CacheDao cacheDao = CacheDao.getInstance();
        if (oldVersion < 265) {
            db.execSQL("CREATE TABLE IF NOT EXISTS trigger_debug_table (autoid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, val TEXT NOT NULL );");
        }
        TriggerTriggererTable triggererDao = TriggerTriggererTable.getInstance();
        if (oldVersion < 264) {
            db.execSQL("CREATE TABLE IF NOT EXISTS trigger_triggerer_table (name TEXT NOT NULL,  PRIMARY KEY (name) );");
        }
        db.execSQL("DELETE FROM trigger_triggerer_table;");


        UserProfileTable.upgrade(db, oldVersion, context);
        RosterTable.onUpgrade(db, oldVersion, newVersion);
        ChannelTable.logUpgrade(oldVersion, newVersion);
        MessageTable.onUpgrade(db, oldVersion, newVersion);
        VcardTable.upgradeTable(db, oldVersion, newVersion);
        MucMemberTable.upgradeTable(db, oldVersion, newVersion);
        LegacyChatTable.upgradeTable(db, oldVersion);
        // soundcandy_table has three paths. Tracing oldVersion: 260 only creates it; 269 drops its
        // two triggers and the table, then recreates it; 271 adds last_touched and then, being
        // below 303, drops and recreates it anyway; 303 or 304 leaves it alone.
        SoundCandyDao soundCandyDao = SoundCandyDao.getInstance();
        if (oldVersion < 268)
            soundCandyDao.createTable(db);
        else if (oldVersion < 271) {
            final String dropTriggersString = "DROP TRIGGER IF EXISTS %1$s_%2$s;";
            db.execSQL(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "INSERT"));
            db.execSQL(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "UPDATE"));

            db.execSQL("DROP TABLE soundcandy_table;");
            soundCandyDao.createTable(db);
        } else {
            if (oldVersion < 272) {
                // Formatted, this reads ALTER TABLE soundcandy_table ADD COLUMN last_touched
                // INTEGER.
                final String addLastTouchedString = "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER";
                db.execSQL(
                        String.format(
                                Locale.US, addLastTouchedString,
                                "soundcandy_table",
                                "last_touched"));
            }
            if (oldVersion < 303) {
                final String dropTriggersString = "DROP TRIGGER IF EXISTS %1$s_%2$s;";
                db.execSQL(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "INSERT"));
                db.execSQL(String.format(Locale.US, dropTriggersString, "only_one_primary_candy", "UPDATE"));
                db.execSQL("DROP TABLE soundcandy_table;");
                soundCandyDao.createTable(db);
            }
        }
        StickerDao.getInstance().upgrade(db, oldVersion, newVersion);
        StickerLibDao.getInstance().upgrade(db, oldVersion, newVersion);
        final SQLiteDatabase database = db;
        // trigger_table is rebuilt through AppUtils.execute2 using this call's db handle. Below 264
        // the table is only created. From 264 it is dropped first, and a failed drop is logged
        // without stopping the create.
        AppUtils.execute2(new Runnable() {
            @Override
            public final void run() {
                TriggerManager manager = TriggerManager.getInstance();
                SQLiteDatabase db = database;
                if (oldVersion >= 264)
                    try {
                        db.execSQL("DROP TABLE trigger_table;");
                    } catch (SQLiteException e) {
                        Crashlytics.logException(e);
                    }
                TriggerManager.createTable(db);
            }
        });
    }

    /**
     * Goes through execSql, so it passes the same beginSql gate as other statements and runs on
     * the calling thread; SQLite rebuilds the whole file.
     */
    public static void vacuum() {
        wrapper.execSql("VACUUM;");
    }

    private static final String TAG = DatabaseHelper.class.getSimpleName();

}
