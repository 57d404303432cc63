package sql;

import android.util.Pair;

import java.util.Set;

public final class Column {

    public static enum ColumnType {
        TEXT, INTEGER, REAL;
    }

	public String defaultValue;
    public boolean primaryKey;
    public boolean notNull;
    public boolean boolCheck;
    public String checkExpression;
    /** Column-level UNIQUE constraint. */
    public boolean unique;
    /** Gives the column its own index; with a non-empty index predicate that index is partial. */
    public boolean indexed;
    /** WHERE predicate of a partial index on this column (implies an index). */
    public String index;
    boolean autoIncrement;
    Pair<String, String> foreignKey = null;
    Set<Column> uniqueKeys = null;
    String name;
    /**
     * 0 writes no clause; other values go through SqlUtils.conflictClause, which only accepts 1,
     * 2, 4, 8 or 16 and throws on anything else once toSql runs.
     */
    int conflictCode = 0; //default is no conflict clause
    ColumnType type;
	
	public Column(String name, ColumnType type){
		this.name = name;
		this.type = type;
	}

	@Override
	public final String toString() {
		return name;
	}

    /**
     * Returns column names in array order; a null element throws NullPointerException.
     */
    public static String[] toStrings(Column... cols){
        String[] output = new String[cols.length];
        for (int i = 0; i < cols.length; i++){
            output[i] = cols[i].toString();
        }
        return output;
    }



}
