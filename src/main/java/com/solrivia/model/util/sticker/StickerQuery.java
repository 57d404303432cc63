/*
 * Looks up the rows of a table where one column equals a value, and returns a cursor over all
 * their columns.
 */
package com.solrivia.model.util.sticker;

import android.database.Cursor;

import app.database.DatabaseHelper;

/**
 * Common sticker db queries.
 */
public final class StickerQuery {
    public static Cursor queryStickers(String table, String column, String value,
                                String columnQuote) {
        // The value is bound as a query argument instead of being joined into the SQL text.
        final String query = column
                + "=?";

        return DatabaseHelper.getWrapper().query(table, null, query, new String[] { value },
                null, null);
    }
}
