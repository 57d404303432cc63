package app.profile;

/**
 * Builds "col IN (?,?)" selection clauses; the caller passes the same values as selection
 * arguments.
 */
public final class SqlClause {

    private SqlClause() {
    }

    /**
     * "" when values is null; otherwise "[ AND ]col IN (?, …)" with one placeholder per value.
     */
    public static String build(String column, boolean prependAnd, String... values) {
        if (values == null) return "";
        StringBuilder clause = new StringBuilder(prependAnd ? " AND " : "").append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) clause.append(i == 0 ? "?" : ",?");
        return clause.append(')').toString();
    }
}
