/*
 * Builds the SQL text of a DELETE statement from a table reference and an optional condition; the
 * nested query is only stored here. generateSQL gives the whole statement, while generateBaseSQL
 * and generateConditionSQL give its pieces for a statement whose key list is supplied separately.
 */
package unity.query;

import java.util.ArrayList;

/**
 * DELETE FROM a table the rows that satisfy a condition.
 */
public class LQDeleteNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Condition of the rows deleted, or null */
    private LQCondNode condition;

    /** Query of another database giving the keys of the rows deleted, or null */
    private GlobalQuery nestedQuery;

    /** Table the rows are deleted from */
    private GQTableRef sourceTable;

    /** @param condition condition of the rows deleted */
    public void setCondition(LQCondNode condition) {
        this.condition = condition;
    }

    /** @param query query of another database giving the keys of the rows deleted */
    public void setNestedQuery(GlobalQuery query) {
        nestedQuery = query;
    }

    /** @param table the table the rows are deleted from */
    public void setSourceTable(GQTableRef table) {
        sourceTable = table;
    }

    /** @return DELETE FROM t */
    public String generateBaseSQL() {
        return "DELETE FROM " + sourceTable.getLocalName();
    }

    /** @return the start of the condition whose list of values the nested query gives: k IN ( */
    public String generateConditionSQL() {
        // Takes child 0 of the condition as the left operand and the condition's content as the
        // operator, and leaves the parenthesis open: a condition with child 0 id and content IN
        // gives "id IN (". A condition must be set first.
        return condition.getChild(0).generateSQL() + " " + condition.getContent() + " (";
    }

    /** @return the statement */
    public String generateSQL() {
        // With no condition no WHERE clause is written, so every row of the table is deleted.
        return generateBaseSQL()
            + (condition == null ? "" : " WHERE " + condition.generateSQL());
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        ArrayList<LQNode> list = new ArrayList<LQNode>();
        // The list is empty when no condition is set.
        if (condition != null) {
            list.add(condition);
        }
        return list;
    }
}
