/*
 * Turns integer conflict codes into SQLite ON CONFLICT clauses for table definitions, and tests
 * strings for content.
 */
package sql;

public final class SqlUtils {

	static boolean isNotEmpty(String str) {
		return str != null && ! str.isEmpty();
	}

    public static String conflictClause(int conflictCode){
        String conflictClause = "";
        // Code 0 yields an empty string, so no clause is appended. Any code other than 0, 1, 2, 4,
        // 8 or 16 throws; for example, 3 is rejected rather than combined.
        switch (conflictCode) {
        case 2:
        	conflictClause = " ON CONFLICT ROLLBACK ";
            break;
        case 1:
        	conflictClause = " ON CONFLICT ABORT ";
        	break;
        case 4:
        	conflictClause = " ON CONFLICT FAIL ";
        	break;
        case 8:
        	conflictClause = " ON CONFLICT IGNORE ";
        	break;
        case 16:
        	conflictClause = " ON CONFLICT REPLACE ";
        	break;
        case 0: 
        	conflictClause = "";
        	break;
        default:
            throw new IllegalArgumentException("Unknown conflict resolution code: " + conflictCode);
        }
        return conflictClause;
    }

	

}
