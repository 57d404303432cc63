/*
 * Static helpers shared by the DAO subclasses: closing cursors, reading string and int cells with
 * a fallback default, and inserting a row through the serialized database wrapper. The by-column
 * readers turn a Column's text into an index and pass it on, so every read ends in getStringAtOr
 * or getIntAtOr.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import sql.Column;

/**
 * Holds basic methods 
 */
public class BaseDao {

    protected BaseDao() {
        // Prevent instantiation
    }
    
    /**
     * Accepts null and already-closed cursors, so callers can call it without checking first.
     */
    public static void closeCursor(final Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
    
    protected static String getStringAt(final Cursor c, final int column) {
        return getStringAtOr(c, column, null);
    }

    /**
     * An unknown column name gives index -1 from getColumnIndex, and the failed read is then
     * handled inside getStringAtOr.
     */
    protected static String getStringByColumn(final Cursor c, final Column col) {
        return getStringAtOr(c, c.getColumnIndex(col.toString()), null);
    }
    
    protected static String getStringByColumnOr(final Cursor c, final Column col,final String defaultValue) {
        return getStringAtOr(c, c.getColumnIndex(col.toString()), defaultValue);
    }
    
    /**
     * Returns the cell's text, or defaultValue when the cell is SQL NULL (getString returns null)
     * or when the read throws, for example at column -1.
     */
    protected static String getStringAtOr(final Cursor c, final int column,final String defaultValue) {
        String value = defaultValue;
        try {
            final String str = c.getString(column);
            value = str != null ? str : defaultValue;
        } catch (final Exception e) {
            if (column < 0) {
                new StringBuilder("Attempting to access column ").append(column).append(" of cursor");
            }
        }
        return value;
    }

    protected static int getIntByColumnOr(final Cursor c, final Column col,final int defaultValue) {
        return getIntAtOr(c, c.getColumnIndex(col.toString()), defaultValue);
    }
    
    /**
     * Unlike getStringAtOr, a NULL cell is not mapped to defaultValue: whatever getInt returns for
     * it is kept, and only an exception yields defaultValue.
     */
    protected static int getIntAtOr(final Cursor c, final int column,final int defaultValue) {
        int value = defaultValue;
        try {
            value = c.getInt(column);
        } catch (final Exception e) {
            if (column < 0) {
                new StringBuilder("Attempting to access column ").append(column).append(" of cursor");
            }
        }
        return value;
    }
    
    
    /**
     * Insert a new record for the specified table.
     */
    protected static long insertRow(final String table, final ContentValues values) {
        // -1 signals failure: a caught constraint violation leaves it in place, and a null id from
        // the wrapper also maps to -1. Other exceptions propagate to the caller.
        long rowId = -1;
        try {
            new StringBuilder("insert into ").append(table).append(" values (").append(values.toString()).append(")");
            final SerializedDatabase db = DatabaseHelper.getWrapper();
            // The insert runs as a SerializedDatabaseInsertOrThrow through the wrapper's execute,
            // which hands back the new row id as a boxed Long.
            final Long id = db.execute(new SerializedDatabaseInsertOrThrow(db, table, values));
            rowId = (id == null) ? -1 : id.longValue();
        } catch (final SQLiteConstraintException e) {
            new StringBuilder("IGNORED: ").append(e.toString());
        }
        return rowId;
    }
    

}
