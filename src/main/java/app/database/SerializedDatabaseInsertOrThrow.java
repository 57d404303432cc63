/*
 * Inserts one row through the owner's database with insertOrThrow inside the owner's beginSql and
 * endSql bracket and returns the new row id; being a Callable<Long>, it can be queued like the
 * other write jobs.
 */
package app.database;

import android.content.ContentValues;

import java.util.concurrent.Callable;

final class SerializedDatabaseInsertOrThrow implements Callable<Long> {
    final SerializedDatabase owner;
    final String table;
    final String nullColumnHack;
    final ContentValues values;

    SerializedDatabaseInsertOrThrow(final SerializedDatabase owner, final String table, final ContentValues values) {
        super();
        this.owner = owner;
        this.table = table;
        this.nullColumnHack = null;
        this.values = values;
    }

    @Override
    public final Long call() {
        return this.insertOrThrow();
    }

    private Long insertOrThrow() {
        long result;
        boolean semaphored = owner.beginSql();
        try {
            final StringBuilder sb = new StringBuilder("insert to (or throw) ").append(this.table);
            result = owner.database.insertOrThrow(this.table, nullColumnHack, values);
            owner.endSql(semaphored);
        } catch (Exception e) {
            // The permit is released before the exception is rethrown, so a failed insert keeps
            // readLock balanced.
            owner.endSql(semaphored);
            throw e;
        }

        long bleh = result;
        return bleh;
    }
}
