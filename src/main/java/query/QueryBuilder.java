package query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects a table (or join), selection clauses with their arguments, and the named columns of a
 * query; the clauses are ANDed.
 */
public final class QueryBuilder {

    public String table;
    /** The ANDed selection, complete after prepare(). */
    public final StringBuilder selection = new StringBuilder();

    private final List<String> clauses = new ArrayList<String>();
    private final List<String> selectionArgs = new ArrayList<String>();
    private final Map<String, String> projectionMap = new HashMap<String, String>();

    /** Adds a clause and its arguments; a null or empty clause adds nothing. */
    public QueryBuilder where(String clause, String[] args) {
        if (clause != null && !clause.isEmpty()) {
            clauses.add(clause);
            if (args != null) {
                for (String arg : args) selectionArgs.add(arg);
            }
        }
        return this;
    }

    /** Names the column col of the given table as col. */
    public QueryBuilder addColumn(String col, String ofTable) {
        projectionMap.put(col, ofTable + "." + col + " AS " + col);
        return this;
    }

    /** Names the SQL expression as alias. */
    public QueryBuilder addExpression(String alias, String expression) {
        projectionMap.put(alias, expression + " AS " + alias);
        return this;
    }

    /** Joins the clauses into selection: "(a) AND (b)". */
    public QueryBuilder prepare() {
        selection.setLength(0);
        for (String clause : clauses) {
            if (selection.length() > 0) selection.append(" AND ");
            selection.append('(').append(clause).append(')');
        }
        return this;
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    /** Runs the query; named columns are projected as named, other requested columns as they are. */
    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        prepare();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        if (!projectionMap.isEmpty()) {
            if (projection != null) {
                for (String col : projection) {
                    if (!projectionMap.containsKey(col)) projectionMap.put(col, col);
                }
            }
            builder.setProjectionMap(projectionMap);
        }
        return builder.query(db, projection, selection.toString(), getSelectionArgs(), null, null, sortOrder);
    }

    @Override
    public String toString() {
        return "QueryBuilder[table=" + table + " selection=" + selection + " args=" + selectionArgs + "]";
    }
}
