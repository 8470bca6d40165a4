/*
 * Computes one output value per listed expression for every input row. Expressions are added with
 * addExpression or addNoDupExpression, looked up by name with hasExpression and replaced as a
 * whole with setProjectionExpressions. For execution, buildOutputRelation gives the columns of the
 * rows a local query returns, and buildOperator builds a Projection that the engine evaluates.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.operators.Projection;

/**
 * A projection: the list of expressions output for each input row. A base table is a projection
 * of the columns the query uses over a table expression.
 */
public class LQProjNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Projected expressions */
    private ArrayList<LQExprNode> expressions = new ArrayList<LQExprNode>();

    /** True if the projection outputs all columns of its input (web drivers) */
    private boolean selectAll;

    /**
     * Constructs an empty projection.
     */
    public LQProjNode() {
        type = LQTreeConstants.ProjectType;
    }

    /** @param expr expression to add to the projection */
    public void addExpression(LQExprNode expr) {
        expressions.add(expr);
    }

    /**
     * Adds an expression unless the projection already has one for the same field or, for other
     * expressions, with the same text.
     *
     * @param expr expression to add
     */
    public void addNoDupExpression(LQExprNode expr) {
        for (LQExprNode e : expressions) {
            // A field reference counts as a duplicate only if it is the same GQFieldRef object;
            // other expressions count as duplicates when their toString texts are equal, such as
            // two copies of a+1.
            if (expr.getContent() instanceof GQFieldRef ? e.getContent() == expr.getContent()
                    : e.toString().equals(expr.toString())) {
                return;
            }
        }
        expressions.add(expr);
    }

    /** @return the projected expressions */
    public ArrayList<LQExprNode> getExpressions() {
        return expressions;
    }

    /** @return the number of projected expressions */
    public int getNumColumns() {
        return expressions.size();
    }

    /**
     * Tells if the projection outputs an expression of the given text, a field of the given name
     * or a column of the given alias.
     *
     * @param name expression text, field name or alias
     * @return true if the projection has it
     */
    public boolean hasExpression(String name) {
        for (LQExprNode e : expressions) {
            if (e.getType() == LQTreeConstants.Rename) {
                // Child 1 of a Rename holds the alias and child 0 the renamed expression, so x+1
                // AS total matches both total and x+1.
                if (name.equalsIgnoreCase(e.getChild(1).getContent().toString())) {
                    return true;
                }
                e = (LQExprNode) e.getChild(0);
            }
            // Matching ignores case, and a field also matches by its name alone.
            if (name.equalsIgnoreCase(e.toString()) || (e.getContent() instanceof GQFieldRef
                    && name.equalsIgnoreCase(((GQFieldRef) e.getContent()).getName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the projected expressions.
     *
     * @param exprs expression nodes
     */
    public void setProjectionExpressions(ArrayList<LQNode> exprs) {
        expressions = new ArrayList<LQExprNode>();
        for (LQNode node : exprs) {
            // Each entry must be an LQExprNode; otherwise the cast throws ClassCastException, and
            // expressions keeps only the entries added before it.
            expressions.add((LQExprNode) node);
        }
    }

    /** @param selectAll true if the projection outputs all columns of its input */
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /** @return true if the projection outputs all columns of its input */
    public boolean isSelectAll() {
        return selectAll;
    }

    /**
     * Builds the relation of the rows a local query of this projection returns: one attribute per
     * expression.
     *
     * @param query global query
     * @return the relation
     * @throws SQLException if an attribute cannot be built
     */
    public Relation buildOutputRelation(GlobalQuery query) throws SQLException {
        Attribute[] attrs = new Attribute[expressions.size()];

        for (int i = 0; i < attrs.length; i++) {
            // Attributes come from the expressions alone, in projection order, without an input
            // relation.
            attrs[i] = expressions.get(i).buildAttribute(query);
        }

        return new Relation(attrs);
    }

    /**
     * Generates the select list.
     *
     * @return expressions separated by commas
     */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < expressions.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(expressions.get(i).generateSQL());
        }

        return buffer.toString();
    }

    /**
     * Builds a Projection evaluating the expressions on the input rows.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        Relation input = childOps[0].getOutputRelation();
        Expression[] exprs = new Expression[expressions.size()];
        Attribute[] attrs = new Attribute[exprs.length];
        // The Projection is built before its expressions so that it can be the context of
        // subqueries in them; the loop below fills in place the expression and attribute arrays it
        // was given.
        Projection op = new Projection(childOps[0], exprs, new Relation(attrs), this);

        for (int i = 0; i < exprs.length; i++) {
            attrs[i] = new Attribute();
            // Each expression is built against the input relation and fills in its own output
            // attribute.
            exprs[i] = expressions.get(i).buildExpression(input, attrs[i], query, subquery,
                exprContext(op, subquery));
        }

        setOutputRelation(op.getOutputRelation());
        return op;
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        return new ArrayList<LQNode>(expressions);
    }
}
