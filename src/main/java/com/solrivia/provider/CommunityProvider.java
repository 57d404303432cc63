/*
 * Serves community entries from a local SQLite database as a content provider. Queries read the
 * community table left-joined with the profile and joined tables. Inserts and bulk inserts write
 * rows and then subscribe to the inserted jids on a background task, and deletes remove rows.
 * onCreate must run first, because it sets the database helper and content resolver that every
 * other method uses. applyBatch runs all given operations inside one database transaction, and
 * getType and update throw UnsupportedOperationException.
 */
package com.solrivia.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import database.DatabaseHelper;
import database.DatabaseHelperFactory;
import database.DatabaseSchema;
import database.JoinedTable;
import database.ProfileTable;

import util.JidUtils;

import com.solrivia.app.App;
import com.solrivia.app.AppTasks;
import com.solrivia.comm.xmpp.managers.RosterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommunityProvider extends ContentProvider {

    /**
     * Set once in onCreate; used by query and the write methods to notify observers of changes.
     */
    private ContentResolver contentResolver;
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getContext returns null when the provider is not attached, and returning false reports
        // that creation failed.
        if(context == null) {
            return false;
        }
        dbHelper = DatabaseHelperFactory.create(context);
        contentResolver = context.getContentResolver();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public Cursor query(Uri uri, String[] columns,
                        String selection, String[] selectionArgs, String sortOrder) {


        // replace ambiguous columns (jid) with table.column.
        if(columns != null) {
            // The caller's array is copied before rewriting, so the projection the caller passed
            // stays unchanged.
            String [] newColumns = new String[columns.length];
            System.arraycopy(columns, 0, newColumns, 0, columns.length);
            columns = newColumns;
            for(int iLupe=0; iLupe<columns.length; iLupe++) {
                // Both joined tables also have a jid column, so a bare jid would be ambiguous to
                // SQLite; for example {"jid", "name"} becomes {DatabaseSchema.TABLE_NAME + ".jid",
                // "name"}.
                if(CommunityContract.COLUMN_JID.equals(columns[iLupe])) {
                    columns[iLupe] = DatabaseSchema.TABLE_NAME + "." + CommunityContract.COLUMN_JID;
                }
            }
        }

        new StringBuilder()
                .append("query(").append(uri).append(", ").append(Arrays.toString(columns))
                .append(", ").append(selection).append(", ")
                .append(Arrays.toString(selectionArgs))
                .append(", ").append(sortOrder).append(")");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // LEFT JOIN keeps every community row even when it has no matching profile or joined row,
        // and the missing columns come back as null.
        queryBuilder.setTables(DatabaseSchema.TABLE_NAME + " LEFT JOIN " + ProfileTable.TABLE_NAME + " ON "
                + DatabaseSchema.TABLE_NAME + "." + DatabaseSchema.COLUMN_JID + "=" + ProfileTable.TABLE_NAME + "." + ProfileTable.COLUMN_JID
                + " LEFT JOIN " + JoinedTable.TABLE_NAME + " ON "
                + DatabaseSchema.TABLE_NAME + "." + DatabaseSchema.COLUMN_JID + "=" + JoinedTable.TABLE_NAME + "." + JoinedTable.COLUMN_JID);

        // Only the projection was qualified; selection and sortOrder reach SQLite exactly as the
        // caller wrote them.
        Cursor cursor = queryBuilder.query(dbHelper.database, columns,
                selection, selectionArgs, null, null, sortOrder);

        // Cursors watch the requested uri, so they see the notifyChange calls made by delete,
        // bulkInsert and applyBatch.
        cursor.setNotificationUri(contentResolver, uri);

        return cursor;

    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        new StringBuilder()
                .append("insert(").append(uri).append(", ").append(values).append(")");

        // init runs before getTableName here, in delete and in each bulkInsert row, so the table
        // name is read only after it.
        DatabaseSchema.init();
        dbHelper.insert(DatabaseSchema.getTableName(), values);

        // The roster subscription runs on an AppTasks task instead of the caller's thread; values
        // is final so the task can read the jid later.
        AppTasks.execute(new Runnable() {
            @Override
            public void run() {
                RosterManager.subscribe(App.context, null,values.getAsString(CommunityContract.COLUMN_JID));
            }
        });

        return CommunityContract.buildJidUri(values.getAsString(CommunityContract.COLUMN_JID));

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        new StringBuilder()
                .append("delete(").append(uri).append(", ").append(selection)
                .append(", ").append(Arrays.toString(selectionArgs)).append(")");

        DatabaseSchema.init();
        // A null selection makes SQLiteDatabase.delete remove all rows; the returned count is the
        // number of rows removed.
        int deleted = dbHelper.database.delete(DatabaseSchema.getTableName(), selection, selectionArgs);
        contentResolver.notifyChange(uri, null);

        return deleted;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        new StringBuilder()
                .append("update(").append(uri).append(", ").append(values)
                .append(", ").append(selection).append(", ").append(Arrays.toString(selectionArgs)).append(")");

        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        new StringBuilder()
                .append("bulkInsert(").append(uri).append(", ").append("...").append(")");
        // All rows share one transaction: if insertOrThrow fails on any row,
        // setTransactionSuccessful is skipped, endTransaction rolls back every row, and the
        // exception leaves the method before any subscription or notification.
        dbHelper.database.beginTransaction();
        final List<String> jids = new ArrayList<String>();

        try {
            for(ContentValues contentValues : values) {
                DatabaseSchema.init();
                dbHelper.database.insertOrThrow(DatabaseSchema.getTableName(), null, contentValues);
            }
            dbHelper.database.setTransactionSuccessful();
            // Jids are collected only after every insert has succeeded.
            for (int iLupe = 0; iLupe < values.length; iLupe++) {
                new StringBuilder().append("adding jid=").append(values[iLupe].getAsString(CommunityContract.COLUMN_JID));
                jids.add(values[iLupe].getAsString(CommunityContract.COLUMN_JID));
            }
        }
        finally {
            dbHelper.database.endTransaction();
        }
        // subscribe to the inserted jids, depending on the region of the first entry
        final String[] jidArray = jids.toArray(new String[jids.size()]);
        // The first entry's region decides for the whole batch: a subscription happens only if
        // there is at least one row, that region is non-empty, and JidUtils does not accept it as
        // a jid. An empty array subscribes to nothing and returns 0.
        if(!jids.isEmpty() && AppTasks.isNotEmpty(values[0].getAsString(CommunityContract.COLUMN_REGION))
                && !JidUtils.isValid(values[0].getAsString(CommunityContract.COLUMN_REGION) )){
            AppTasks.execute(new Runnable(){
                @Override
                public void run() {
                    RosterManager.subscribe(App.context, null, jidArray);
                }
            });
        }
        contentResolver.notifyChange(uri, null);
        // Any failed row throws before this line, so the value returned equals the number of rows
        // inserted.
        return values.length;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Each operation calls back into this provider's own insert, delete or query; results is
        // passed along so later operations can refer back to earlier results. A throw skips
        // setTransactionSuccessful and rolls back the whole batch.
        dbHelper.database.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for(int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            dbHelper.database.setTransactionSuccessful();
            // Observers are notified once on the community content uri after all operations have
            // succeeded.
            contentResolver.notifyChange(CommunityUris.CONTENT_URI, null);
            return results;
        } finally {
            dbHelper.database.endTransaction();
        }

    }
}
