package sql;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class Table extends ArrayList<Column> {
	
	private final String tempMarker = "_tEmp0RarY"; 
	public String tableName;
	public boolean temporary = false;
	/** Set while tableName carries the temporary marker during an upgrade copy. */
	public boolean renamed = false;
	
	public Table(String name){
		super();
		this.tableName = name;
	}
	
	@Override
	public final String toString(){
		return tableName;
	}
	
	
	/**
	 * Appended after every UNIQUE clause; nothing here assigns it, so it stays 0 and adds no ON
	 * CONFLICT text.
	 */
	private int conflictResolution = 0; //ON CONFLICT clause for the UNIQUE constraints


	public final String toSql(){

        String sql = "";
        // A null or empty table name gives an empty string, not an error.
        if (!SqlUtils.isNotEmpty(tableName)){
            return sql;
        }

		sql = "CREATE " + (temporary ? "TEMPORARY" : "") + " TABLE " + tableName + " ( ";
		
		List<Column> primaryKeys = new ArrayList<Column>();
		boolean hasAutoincrementColumn = false;
		for (int i =0; i < size(); i++){
			if (i > 0){
				sql = sql + " , ";
			}
			sql = sql + MessageFormat.format("{0} {1}{2}{3}{4}{5}{6}{7}{8}{9}", 
					get(i).name, 
					get(i).type, //TYPE
					get(i).notNull ? " NOT NULL" : "", //NOT NULL
					!get(i).autoIncrement || !get(i).primaryKey ? "" : " PRIMARY KEY",
                    //if aucoincremnt set, we need to do a primary key within the definition
                    get(i).autoIncrement ? " AUTOINCREMENT" : "",
					get(i).unique ? " UNIQUE" : "", //individual UNIQUE constraint; compound unique keys are added later
					SqlUtils.isNotEmpty(get(i).defaultValue) ? " DEFAULT " + get(i).defaultValue : "", //DEFAULT
					get(i).boolCheck ? " CHECK (" + get(i).toString() + " IN (0,1)" + (SqlUtils.isNotEmpty(get(i).checkExpression) ? "" : ")") : "", //BOOLEAN CHECK, if necessary
                    SqlUtils.isNotEmpty(get(i).checkExpression) ? ((get(i).boolCheck ? " AND " : " CHECK ") + "(" + get(i).checkExpression + ")" + (get(i).boolCheck ? ")" : "")) : "", //CHECK with custom expression
                    SqlUtils.conflictClause(get(i).conflictCode)
            );
			// Once any column is auto-increment, the table-level PRIMARY KEY clause is left out.
			hasAutoincrementColumn |= get(i).autoIncrement; //any one column can set the whole thing
			if (get(i).primaryKey){
				primaryKeys.add(get(i));
			}
		}
		
		// With auto-increment the key is already inline, so more than one key column cannot be
		// expressed and an empty string is returned.
		if (primaryKeys.size() > 1 && hasAutoincrementColumn){
            //ERROR - TODO ADJUST THIS
			new StringBuilder("table named ").append(tableName).append(" can only have one primary key if auto-increment is enabled");
			return "";
		}
		
		// Any non-null uniqueKeys, even an empty set, gives that column its own UNIQUE clause.
		List<Column> uniqueColumns = new ArrayList<Column>(); //get unique constraint columns
		for (int i =0; i < size(); i++){
			Column curC = get(i);
			if (curC.uniqueKeys != null){
				uniqueColumns.add(curC);
			}
		}
		
		List<Column> foreignKeyColumns = new ArrayList<Column>(); //get foreign key columns
		for (int i =0; i < size(); i++){
			Column curC = get(i);
			if (curC.foreignKey != null){
				foreignKeyColumns.add(curC);
			}
		}
		
        //FOREIGN KEYS
		for (int i =0; i < foreignKeyColumns.size(); i++){			
            Column curCol = foreignKeyColumns.get(i);
        	// The pair is read as referenced table first, referenced column second.
        	sql = sql + ", FOREIGN KEY(" + curCol + ") REFERENCES " + curCol.foreignKey.first + "(" + curCol.foreignKey.second + ") ";
        }
		
		//UNIQUE
        for (int i =0; i < uniqueColumns.size(); i++){			
            Column curCol = uniqueColumns.get(i);
        	sql = sql + ", UNIQUE ( " + curCol ;
            for (Column uniqueCol : curCol.uniqueKeys){
                sql = sql + " , " + uniqueCol;
            }
            sql = sql + " ) " + SqlUtils.conflictClause(conflictResolution);
    	}
        
        // Skipped with auto-increment because the key was declared inline, and SQLite rejects a
        // table with two PRIMARY KEY declarations; a table without key columns gets no clause.
        if (!hasAutoincrementColumn && primaryKeys.size() > 0){ //magic only happens with single primary key
            sql = sql + ", PRIMARY KEY ( ";
            for (int i = 0; i < primaryKeys.size(); i++){
                if (i > 0){
                    sql = sql + " , ";
                }
                sql = sql + primaryKeys.get(i);
            }
            sql = sql + ")";
        }
		//trix over - this completes the table creation string
		sql = sql + ");";
        return sql;
	}

	/**
	 * CREATE INDEX statements for the columns marked indexed or given an index predicate, one per
	 * column, to run after toSql() (execSQL runs a single statement).
	 */
	public final List<String> toIndexSql(){
		List<String> statements = new ArrayList<String>();
		for (Column c : this){
			if (c.indexed || SqlUtils.isNotEmpty(c.index)){
				statements.add("CREATE INDEX IF NOT EXISTS " + tableName + "_" + c + "_index ON " + tableName + " ( " + c + " )"
						+ (SqlUtils.isNotEmpty(c.index) ? " WHERE " + c.index : "") + ";");
			}
		}
		return statements;
	}
	

	

}
