/*
 * Represents a pass-through query whose SQL text is kept unchanged apart from quote unescaping.
 * Its only database is the one it was given, which the optimizer reads through getDatabaseRefs,
 * and it returns its text through generateSQL.
 */
package unity.query;

import java.util.HashSet;

/**
 * A native pass-through query #np(database, 'sql', type): the SQL text is sent as it is to the
 * database.
 */
public class LQNPNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** The native SQL text */
    private String sql;

    /**
     * Constructs a native query.
     *
     * @param dbName name of the database
     * @param sql the native SQL text, as quoted in the query
     * @param type result type given in the query
     * @param db the database
     */
    public LQNPNode(String dbName, String sql, int type, GQDatabaseRef db) {
        // Doubled single quotes from the quoted literal are turned back into single ones, so x =
        // ''a'' becomes x = 'a'.
        this.sql = sql.replaceAll("''", "'");
        this.database = db;
    }

    /** @return its own database */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        HashSet<GQDatabaseRef> set = new HashSet<GQDatabaseRef>();
        set.add(database);
        return set;
    }

    /** @return the native SQL text */
    public String generateSQL() {
        return sql;
    }
}
