/*
 * Sorts the rows of its single input by a list of keys, each ascending or descending.
 * addExpression keeps exprList and directions in step by index; generateSQL renders them as an
 * ORDER BY list, and buildOperator turns them into Sort keys. A key that matches an input column
 * by position or by the same projected expression is read straight from that column instead of
 * being evaluated again.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.Operator;
import unity.operators.Sort;

/**
 * An ordering of the input rows by a list of expressions, each ascending or descending.
 */
public class LQOrderByNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Sort expressions, most significant first */
    private ArrayList<LQExprNode> exprList = new ArrayList<LQExprNode>();

    /** Direction of each expression: ASC or DESC */
    private ArrayList<String> directions = new ArrayList<String>();

    /** True if the ordering is placed below the projection */
    private boolean projectLast;

    /**
     * Constructs an empty ordering.
     */
    public LQOrderByNode() {
        type = LQTreeConstants.OrderByType;
    }

    /**
     * Adds a sort expression.
     *
     * @param expr the expression
     * @param direction ASC or DESC
     */
    public void addExpression(LQExprNode expr, String direction) {
        // Both lists grow together, so index i of each describes the same key.
        exprList.add(expr);
        directions.add(direction);
    }

    /** @return true if the ordering is placed below the projection */
    public boolean getProjectLast() {
        return projectLast;
    }

    /** @param projectLast true if the ordering is placed below the projection */
    public void setProjectLast(boolean projectLast) {
        this.projectLast = projectLast;
    }

    /** @return the sort expressions */
    public ArrayList<LQExprNode> getExprList() {
        return exprList;
    }

    /**
     * @param i expression index
     * @return the direction of an expression: ASC or DESC
     */
    public String getDirection(int i) {
        return directions.get(i);
    }

    /** @return the number of sort expressions */
    public int getOrderNumChildren() {
        return exprList.size();
    }

    /**
     * @param i expression index
     * @return a sort expression
     */
    public LQNode getOrderChild(int i) {
        return exprList.get(i);
    }

    /** @return the ORDER BY list: expressions with their directions */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < exprList.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            // Example: keys a ASC and b DESC give the text a ASC, b DESC.
            buffer.append(exprList.get(i).generateSQL()).append(' ').append(directions.get(i));
        }

        return buffer.toString();
    }

    /**
     * Builds a Sort of the input rows.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        Relation input = childOps[0].getOutputRelation();
        Expression[] keys = new Expression[exprList.size()];
        boolean[] ascending = new boolean[keys.length];

        for (int i = 0; i < keys.length; i++) {
            int column = findColumn(exprList.get(i));
            // A matched column is read directly from the row. Other keys are built as expressions
            // over the input relation, with no operator as context outside a correlated subquery.
            keys[i] = (column >= 0) ? new ExtractAttribute(column)
                : exprList.get(i).buildExpression(input, new Attribute(), query, subquery,
                    exprContext(null, subquery));
            // Only the exact text DESC sorts descending; any other direction, including ASC, sorts
            // ascending.
            ascending[i] = !directions.get(i).equals("DESC");
        }

        // The sort gets this node's memory budget.
        Operator op = new Sort(childOps[0], keys, ascending, getMemorySize(), this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }

    /**
     * Finds the column of the projection below (a sort by an alias of a computed column) that
     * is computed by the same expression as a sort key. A number n names the n-th column. Above a
     * set operation, the key names a column of its last block, as the grammar binds it there.
     *
     * @return the column position, or -1
     */
    private int findColumn(LQExprNode key) {
        if (key.getType() == LQTreeConstants.IntegerExpr) {
            // ORDER BY 2 has content 2 and maps to column index 1, because positions are counted
            // from 1.
            return (Integer) key.getContent() - 1;
        }
        LQNode node = getChild(0);

        boolean set = node instanceof LQUnionNode || node instanceof LQIntersectNode
            || node instanceof LQExceptNode;

        if (set) {
            // For a union of two blocks this selects the second block.
            node = node.getChild(node.getNumChildren() - 1);
        }
        if (node instanceof LQDupElimNode) {
            // A duplicate elimination is stepped over to reach the projection under it.
            node = node.getChild(0);
        }

        // Under a plain projection only keys whose type is not LQTreeConstants.Expr are matched;
        // above a set operation every key is.
        if ((set || key.getType() != LQTreeConstants.Expr) && node instanceof LQProjNode) {
            ArrayList<LQExprNode> exprs = ((LQProjNode) node).getExpressions();

            for (int i = 0; i < exprs.size(); i++) {
                // A renamed column is compared by the expression under its alias, so for SELECT
                // a+b AS s ... ORDER BY a+b, index 0 matches when a+b is listed first.
                LQNode expr = (exprs.get(i).getType() == LQTreeConstants.Rename)
                    ? exprs.get(i).getChild(0) : exprs.get(i);
                // Matching is by generated SQL text, so the key and the column must render
                // identically.
                if (expr.generateSQL().equals(key.generateSQL())) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        return new ArrayList<LQNode>(exprList);
    }
}
