/*
 * Wraps one SQLiteDatabase so that delete, insert and update run one at a time on a private
 * single-thread executor, while the query methods and execSql run on the caller's thread. execute
 * queues each write job, then a TriggerManager.runTriggers job behind it, and blocks until the
 * write finishes. Every statement is bracketed by beginSql and endSql, which pass through
 * writeLock and hold one of 9999 readLock permits. beginCreateTrigger keeps writeLock and waits
 * for the permits to return, so new statements stall and running ones drain.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public final class SerializedDatabase {

    // single threaded background executor that will synchronously queue our sql statements
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Package-visible so SerializedDatabaseInsertOrThrow can call insertOrThrow on it directly.
     */
    final SQLiteDatabase database;

    // allows us to wait for jobs to finish
    // we use two locks. the write lock blocks all threads from attempting to write data at
    // the same time as a trigger is being inserted.  The reason there is a read lock is
    // so that we can wait for reads to finish before running a create trigger job
    Semaphore writeLock = new Semaphore(1);
    /**
     * Each statement in flight holds one permit, so all 9999 being available means nothing is
     * running.
     */
    private Semaphore readLock = new Semaphore(9999);
    /**
     * Counts the statements currently open per thread, keyed by the id from Process.myTid.
     */
    private Map<Integer, Integer> threadDepths = new ConcurrentHashMap<>();

    /**
     * The get and put are separate steps, but each thread only touches the entry for its own id.
     */
    private void adjustDepth(int amount) {
        Integer depth = threadDepths.get(android.os.Process.myTid());
        if (depth == null)
            depth = 0;
        depth += amount;
        threadDepths.put(android.os.Process.myTid(), depth);
    }


    public SerializedDatabase(SQLiteDatabase database, Context context) {
        this.database = database;
        // If WAL cannot be turned on, the exception is ignored and the database keeps its current
        // journal mode.
        try {
            this.database.enableWriteAheadLogging();
        } catch (IllegalStateException ignored) {
        }
        final File directory = new File(context.getFilesDir().getAbsolutePath() + "/Solrivia/SQLtemp");
        try {
            directory.mkdirs();
            this.database.execSQL("PRAGMA temp_store_directory='" + directory.toString() + "';");
        } catch (SQLException ignored) {
        }
    }

    /**
     * The trigger job is queued straight after the write, so runTriggers runs on the executor
     * after every write, but the caller waits only for the write. An interrupt restores the
     * interrupt flag, and an ExecutionException goes to Crashlytics; both return null, which the
     * callers turn into -1. A job already on the executor must not call this, since it would wait
     * on work queued behind itself.
     */
    final <T> T execute(final Callable<T> sqlJob) {
        Future<T> future = executor.submit(sqlJob);
        executor.submit(new Callable() {
            @Override
            public final Object call() {
                TriggerManager.getInstance().runTriggers();
                return null;
            }
        });
        T result = null;
        try {
            result = future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Crashlytics.logException(e);
        }
        return result;
    }


    /**
     * Acquiring writeLock and releasing it at once makes it a gate that callers pass freely unless
     * beginCreateTrigger holds it; an interrupted wait skips the gate. The returned flag says
     * whether a read permit was taken and must be passed to endSql.
     */
    final boolean beginSql() {
        boolean acquiredReadSemaphore = false;
        boolean acquiredWriteSemaphore;
        try {
            Integer depth = threadDepths.get(android.os.Process.myTid());
            if (depth == null)
                depth = 0;
            if (depth > 0) {
                // already inside an SQL call on this thread
            }

            writeLock.acquire();
            acquiredWriteSemaphore = true;
        } catch (InterruptedException e) {
            Crashlytics.log("beginSql(): Could not acquire semaphore semCreateTrigger");
            Crashlytics.logException(e);
            acquiredWriteSemaphore = false;
        }
        try {
            readLock.acquire();
            acquiredReadSemaphore = true;
            adjustDepth(1);
        } catch (InterruptedException e) {
            Crashlytics.log("beginSql(): Could not acquire semaphore semRunAnySql, a huge number of queries running?");
            Crashlytics.logException(e);
        }

        if (acquiredWriteSemaphore) {
            writeLock.release();
        }

        return acquiredReadSemaphore;
    }


    /**
     * Releasing only when the permit was taken keeps readLock and the depth count balanced.
     */
    final void endSql(boolean readSemaphore) {
        if (readSemaphore) {
            readLock.release();
            adjustDepth(-1);
        }
    }

    /**
     * Leaves writeLock taken, then polls every 50 ms for up to 10L*1000*1000*1000 ns = 10 s until
     * all 9999 read permits are free; interrupts during the sleep are ignored. The result only
     * says whether writeLock was taken, and a timeout is only logged. While writeLock is held,
     * every beginSql blocks.
     */
    public final boolean beginCreateTrigger() {
        boolean result = false;
        try {
            final Semaphore s = writeLock;
            s.acquire();
            result = true;
        } catch (InterruptedException e) {
            Crashlytics.log("beginCreateTrigger(): Could not acquire semaphore semCreateTrigger");
            Crashlytics.logException(e);
        }
        final long endtime = System.nanoTime() + 10L * 1000L * 1000L * 1000L;
        while (readLock.availablePermits() < 9999 && System.nanoTime() < endtime) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }
        boolean failed = readLock.availablePermits() < 9999;
        if (failed) {
            Crashlytics.log("beginCreateTrigger: Timed out while waiting for other SQL statements to finish");
        }
        return result;
    }


    /*****
     * The following methods are all serialized versions of the default sql
     * helper functions
     *****/


    public final int delete(final String table, final String whereClause, final String[] whereArgs) {
        // The job runs on the executor; any exception from the delete is caught, so the caller
        // sees -1 rather than an error.
        Integer result = execute(
                new Callable<Integer>() {
                    private Integer deleteRows() {
                        Integer retval = -1;
                        new StringBuilder()
                                .append("delete from ")
                                .append(table);
                        boolean semaphored = beginSql();
                        try {
                                retval = database.delete(table, whereClause, whereArgs);
                        } catch (Exception e) {
                            //TODO:Log here
                        }
                        endSql(semaphored);
                        return retval;
                    }

                    @Override
                    public final Integer call() {
                        return deleteRows();
                    }
                });

        return result != null ? result : -1;
    }

    public final long insert(final String table, final ContentValues values) {
        Long result = execute(
                new Callable<Long>() {
                    private Long insertValues() {
                        Long retval = (long) -1;
                        boolean semaphored = beginSql();
                        try {
                            StringBuilder sb = new StringBuilder("insert to ");
                            sb.append(table);
                            retval = database.insert(table, null, values);
                        } catch (Exception e) {
                            //TODO:Log here
                        }
                        endSql(semaphored);
                        return retval;
                    }

                    @Override
                    public final Long call() {
                        return insertValues();
                    }

                }
        );
        return result != null ? result : -1;
    }

    /**
     * Returns the affected row count, or -1 when the update throws or execute returns null.
     */
    public final int update(final String table, final ContentValues values, final String where, final String[] whereArgs) {
        Integer result = execute(
                new Callable<Integer>() {
                    private Integer updateRows() {
                        Integer retval = -1;
                        boolean semaphored = beginSql();
                        try {
                            retval = database.update(table, values, where, whereArgs);
                        } catch (Exception e) {
                            //TODO:Log here
                        }

                        endSql(semaphored);
                        return retval;
                    }

                    @Override
                    public final Integer call() {
                        return updateRows();
                    }

                }
        );
        return result != null ? result : -1;
    }

    /**
     * Runs on the calling thread with no runTriggers job, and the having argument is always null.
     * endSql runs when query returns, so rows read later from the cursor are outside the bracket.
     */
    public final Cursor queryDistinct(final String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String orderBy, String limit) {
        Cursor result = null;
        boolean semaphored = beginSql();
        try {
            result = database.query(true, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
        } finally {
            endSql(semaphored);
        }
        return result;
    }


    public final Cursor query(String table, String[] columns, String selection,
                              String[] selectionArgs, String groupBy, String orderBy, String limit) {
        Cursor result = null;
        boolean semaphored = beginSql();
        try {
            result = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
        } finally {
            endSql(semaphored);
        }
        return result;
    }

    /***
     * This is the version of query() that does not provide a distinct keyword or a limit.
     * @return A Cursor containing the result.
     */
    public final Cursor query(String table, String[] columns, String selection,
                              String[] selectionArgs, String groupBy, String orderBy) {
        Cursor result = null;
        boolean semaphored = beginSql();
        try {
            result = database.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
        } finally {
            endSql(semaphored);
        }
        return result;
    }

    /**
     * Runs on the calling thread and queues no runTriggers job; an SQL error reaches the caller
     * after the finally block has released the permit.
     */
    public final void execSql(final String sql) {
        boolean semaphored = beginSql();
        try {
            database.execSQL(sql);
        } finally {
            endSql(semaphored);
        }
    }

    /**
     * Reads names from sqlite_master for one type; for example "trigger" lists every trigger. An
     * empty list comes back when none match.
     */
    public final List<String> getTableNames(String type) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = query("sqlite_master", new String[]{"name"}, "type = ?", new String[]{type}, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            int tableNameIndex = cursor.getColumnIndex("name");

            while (!cursor.isAfterLast()) {
                String tableName = cursor.getString(tableNameIndex);
                result.add(tableName);
                cursor.moveToNext();
            }

        }
        cursor.close();
        return result;
    }
}
