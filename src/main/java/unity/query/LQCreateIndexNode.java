/*
 * Records the parts of a CREATE INDEX statement set by the caller and writes them back as SQL.
 * Columns and directions are parallel lists filled together by addField. A unique index on t with
 * column a ASC gives "CREATE UNIQUE INDEX idx ON t (a ASC)".
 */
package unity.query;

import java.util.ArrayList;

/**
 * CREATE [UNIQUE] INDEX on columns of a table.
 */
public class LQCreateIndexNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** True for a unique index */
    private boolean unique;

    /** Index and table names */
    private String indexName, tableName;

    /** Index type as given after the columns, or null */
    private String indexType;

    /** Columns (text expressions) and their directions */
    private ArrayList<LQExprNode> columns = new ArrayList<LQExprNode>();
    /**
     * Entry i is the direction of column i; addField keeps both lists the same length.
     */
    private ArrayList<String> directions = new ArrayList<String>();

    /** @param unique true for a unique index */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /** @param name the index name */
    public void setIndexName(String name) {
        indexName = name;
    }

    /** @param name the table name */
    public void setTableName(String name) {
        tableName = name;
    }

    /**
     * Adds a column of the index.
     *
     * @param column the column name as a text expression
     * @param direction ASC or DESC
     */
    public void addField(LQExprNode column, String direction) {
        columns.add(column);
        directions.add(direction);
    }

    /** @param type the index type */
    public void setIndexType(String type) {
        indexType = type;
    }

    /** @return the statement */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder("CREATE " + (unique ? "UNIQUE " : "") + "INDEX "
            + indexName + " ON " + tableName + " (");

        for (int i = 0; i < columns.size(); i++) {
            // Every column is followed by a space and its direction.
            buffer.append(i > 0 ? ", " : "").append(columns.get(i).generateSQL()).append(' ')
                .append(directions.get(i));
        }

        // The index type, if any, follows the closing parenthesis.
        return buffer.append(')').append(indexType == null ? "" : " " + indexType).toString();
    }
}
