/*
 * Writes the SQL of an INSERT statement from a target table, an ordered list of column references,
 * and either one row of values or a nested query. Columns are added one at a time with addField or
 * taken from a table's columns with addFields, and values must be added in the same order as their
 * columns. generateSQL prefers the nested query when one is set and otherwise writes a VALUES
 * list.
 */
package unity.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceField;
import unity.util.StringFunc;

/**
 * INSERT INTO a table: the columns and either a list of values or a query.
 */
public class LQInsertNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Columns given values */
    protected ArrayList<GQFieldRef> fields = new ArrayList<GQFieldRef>();

    /** Values, one per column */
    protected ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();

    /** Query giving the rows, or null */
    private GlobalQuery nestedQuery;

    /** Table the rows are inserted into */
    private GQTableRef sourceTable;

    /** @param field a column given a value */
    public void addField(GQFieldRef field) {
        fields.add(field);
    }

    /**
     * Adds the columns of a table that are output, in the table's order.
     *
     * @param table the table
     * @param fieldRefs the query's field references, by hash key
     */
    public void addFields(GQTableRef table, HashMap<String, GQFieldRef> fieldRefs) {
        // Walks the table's columns in their declared order and looks each one up by the hash key
        // of table name and column name; columns with no entry in fieldRefs are skipped, so only
        // referenced columns are added.
        for (Iterator<AnnotatedSourceField> it = table.getTable().fieldIterator(); it.hasNext();) {
            GQFieldRef field = fieldRefs.get(StringFunc.idHashKey(
                new String[] { table.getName(), it.next().getColumnName() }));

            if (field != null) {
                fields.add(field);
            }
        }
    }

    /** @param value the value of the next column */
    public void addValue(LQExprNode value) {
        values.add(value);
    }

    /** @param query the query giving the rows */
    public void setNestedQuery(GlobalQuery query) {
        nestedQuery = query;
    }

    /** @param table the table the rows are inserted into */
    public void setSourceTable(GQTableRef table) {
        sourceTable = table;
    }

    /** @return the table the rows are inserted into */
    public GQTableRef getSourceTable() {
        return sourceTable;
    }

    /** @return INSERT INTO t (c1, c2) */
    public String generateBaseSQL() {
        StringBuilder buffer = new StringBuilder("INSERT INTO " + sourceTable.getLocalName() + " (");

        for (int i = 0; i < fields.size(); i++) {
            buffer.append(i > 0 ? ", " : "").append(columnName(fields.get(i)));
        }

        return buffer.append(')').toString();
    }

    /** @return the statement with its values or query */
    public String generateSQL() {
        // A nested query takes precedence over any added values, which are then not written; its
        // SQL is built from the root of its logical tree.
        if (nestedQuery != null) {
            return generateBaseSQL() + " "
                + Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
        }

        StringBuilder buffer = new StringBuilder(generateBaseSQL() + " VALUES (");

        // Example: columns a, b and values 1, 'x' give INSERT INTO t (a, b) VALUES (1, 'x').
        for (int i = 0; i < values.size(); i++) {
            buffer.append(i > 0 ? ", " : "").append(values.get(i).generateSQL());
        }

        return buffer.append(')').toString();
    }

    /**
     * Returns the name of a field's column in its table.
     *
     * @param field the field
     * @return column name
     */
    static String columnName(GQFieldRef field) {
        // Uses the source column's own name when the reference is bound to a field, and the
        // reference's name otherwise.
        return (field.getField() != null) ? field.getField().getColumnName() : field.getName();
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        // Only the values are returned, as a new list; the column references are not included.
        return new ArrayList<LQNode>(values);
    }
}
