package app.database;

import sql.Column;
import sql.Table;

/**
 * Base for table classes that describe their own schema.
 */
public abstract class TableSchema extends BaseDao {
    /**
     * Subclasses describe one table: its name, key column and columns.
     */
    public abstract String getTableName();

    public abstract Column getKeyColumn();

    public abstract Table getTable();

    public abstract Column[] getColumns();
}
