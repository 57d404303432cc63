/*
 * Fires database triggers by name: recordName inserts a name row into trigger_triggerer_table and
 * then deletes every row. triggerClause builds the matching clause, so a trigger fires only for
 * its own name.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

public final class TriggerTriggererTable extends BaseDao
{
    private static TriggerTriggererTable instance;
    
    private TriggerTriggererTable() {
    }
	
    public static synchronized TriggerTriggererTable getInstance() {
        if (instance == null) {
        	  instance = new TriggerTriggererTable();
        }
        return instance;
    }
	
	/**
	 * For "chats" this returns trigger_triggerer_table WHEN new.name = 'chats', which limits a
	 * trigger on that table to rows carrying this name.
	 */
	public static String triggerClause(String tableName) {
        return "trigger_triggerer_table WHEN new.name = '" + tableName + "'";
    }
	
    /**
     * The row lasts only until the DELETE that follows, so the table stays empty. If the insert
     * throws SQLiteException, the delete is skipped and the error is swallowed.
     */
    final synchronized void recordName(String name) {
	    ContentValues cv = new ContentValues();
	    cv.put("name", name);
        try {
            DatabaseHelper.getWrapper().insert("trigger_triggerer_table", cv);
            String stmt = "DELETE FROM trigger_triggerer_table;";
            DatabaseHelper.getWrapper().execSql(stmt);
        } catch (SQLiteException e) {}
    }
}
