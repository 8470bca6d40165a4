/*
 * Collects an UPDATE's SET pairs (addSet keeps fields and values index-aligned), its table and
 * optional condition, and renders them two ways. generateSQL gives the plain UPDATE statement.
 * buildSQ gives a SELECT across every table of the update's plan that yields each row's primary
 * key followed by its new values, and fills pkFields. buildSQ must run before getSubqueryString,
 * getPKFields or getPKField, which otherwise report null or zero.
 */
package unity.query;

import java.util.ArrayList;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceKey;

/**
 * UPDATE a table: SET columns to values in the rows that satisfy a condition. When the values or
 * the condition come from another database, a query gives the key of each row and its new values.
 */
public class LQUpdateNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Columns set */
    private ArrayList<LQExprNode> fields = new ArrayList<LQExprNode>();

    /** New values, one per column */
    private ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();

    /** Condition of the rows updated, or null */
    private LQCondNode condition;

    /** Table updated */
    private GQTableRef table;

    /** Key columns of the table */
    private ArrayList<String> pkFields = new ArrayList<String>();

    /** Query giving the key and the new values of each row */
    private String subqueryString;

    /** @param condition condition of the rows updated */
    public void setCondition(LQCondNode condition) {
        this.condition = condition;
    }

    /**
     * Adds a column and its new value.
     *
     * @param field the column
     * @param value the new value
     */
    public void addSet(LQExprNode field, LQExprNode value) {
        fields.add(field);
        values.add(value);
    }

    /** @param table the table updated */
    public void setTable(GQTableRef table) {
        this.table = table;
    }

    /**
     * Builds the query that gives, for each row to update, the key columns of the table followed
     * by the new values.
     *
     * @param update the update command
     */
    public void buildSQ(GlobalUpdate update) {
        // A table without a primary key gives null here, and the SELECT list then starts directly
        // with the new values.
        AnnotatedSourceKey key = (AnnotatedSourceKey) table.getTable().getPrimaryKey();
        StringBuilder buffer = new StringBuilder("SELECT ");
        // The alias is preferred so the key columns are qualified the same way the table is named
        // in the FROM list built below.
        String name = (table.getAliasName() != null) ? table.getAliasName() : table.getName();

        if (key != null) {
            for (Object field : key.getFields()) {
                // pkFields is appended to, not cleared, so it matches the key only after a single
                // call of buildSQ.
                pkFields.add(((AnnotatedSourceField) field).getColumnName());
                buffer.append(name).append('.').append(pkFields.get(pkFields.size() - 1))
                    .append(", ");
            }
        }
        // Result column k+i holds the value of field i, where k is the number of key columns; with
        // key (id), alias e and SET a = x + 1 the list reads "e.id, x + 1".
        for (int i = 0; i < values.size(); i++) {
            buffer.append(i > 0 ? ", " : "").append(values.get(i).generateSQL());
        }

        buffer.append(" FROM ");
        int i = 0;
        // Every table reference of the update's plan is listed, each prefixed with its database
        // name and followed by its alias when it has one, e.g. "db1.emp e, db2.rate".
        for (GQTableRef ref : update.getPlan().getTableRefs().values()) {
            buffer.append(i++ > 0 ? ", " : "").append(ref.getParentDB().getName()).append('.')
                .append(ref.getTable().getFullSQLTableName())
                .append(ref.getAliasName() != null ? " " + ref.getAliasName() : "");
        }

        if (condition != null) {
            buffer.append(" WHERE ").append(condition.generateSQL());
        }
        subqueryString = buffer.toString();
    }

    /** @return the query built by buildSQ */
    public String getSubqueryString() {
        return subqueryString;
    }

    /** @return the number of key columns */
    public int getPKFields() {
        return pkFields.size();
    }

    /**
     * @param i key column index
     * @return the name of a key column
     */
    public String getPKField(int i) {
        return pkFields.get(i);
    }

    /**
     * @param i index of a column set
     * @return the name of the column
     */
    public String getField(int i) {
        // Field nodes hold GQFieldRef content; the column name is formed the same way as for
        // inserts.
        return LQInsertNode.columnName((GQFieldRef) fields.get(i).getContent());
    }

    /** @return UPDATE t SET */
    public String generateBaseSQL() {
        return "UPDATE " + table.getLocalName() + " SET ";
    }

    /** @return the statement */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder(generateBaseSQL());

        // With SET a = 1, b = 'x' this yields "UPDATE t SET a = 1, b = 'x'" plus any WHERE clause;
        // the table's local name is used, not its alias.
        for (int i = 0; i < fields.size(); i++) {
            buffer.append(i > 0 ? ", " : "").append(getField(i)).append(" = ")
                .append(values.get(i).generateSQL());
        }
        if (condition != null) {
            buffer.append(" WHERE ").append(condition.generateSQL());
        }

        return buffer.toString();
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        // The set column nodes are left out: only the new values and the condition, if any, are
        // returned.
        ArrayList<LQNode> list = new ArrayList<LQNode>(values);
        if (condition != null) {
            list.add(condition);
        }
        return list;
    }
}
