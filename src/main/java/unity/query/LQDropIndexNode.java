/*
 * Holds the names set on it and writes a DROP INDEX statement that names the index exactly as
 * given, with no quoting.
 */
package unity.query;

/**
 * DROP INDEX of a table.
 */
public class LQDropIndexNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Index and table names */
    private String indexName, tableName;

    /** @param name the index name */
    public void setIndexName(String name) {
        indexName = name;
    }

    /** @param name the table name */
    public void setTableName(String name) {
        tableName = name;
    }

    /** @return the statement */
    public String generateSQL() {
        return "DROP INDEX " + indexName;
    }
}
