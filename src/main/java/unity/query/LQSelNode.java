/*
 * Filters its input by a condition that it holds itself rather than as a child. It also records
 * what the optimizer learns about the condition: whether it is a HAVING or source-only condition,
 * which tables each side covers, and which join it became. setComplexJoin links both ways, so the
 * join can find this selection. buildOperator evaluates the condition in a Selection over child 0.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.BooleanPredicate;
import unity.predicates.SelectionPredicate;

/**
 * A selection: the input rows that satisfy a condition (a WHERE or, if marked, a HAVING
 * condition). The condition is held by the node; child 0 is the input.
 */
public class LQSelNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Selection condition */
    private LQCondNode condition;

    /** True if this is a HAVING condition */
    protected boolean bHavingCondition;

    /** True if only the source can evaluate the condition: with local execution it goes with its table */
    protected boolean bSourceCondition;

    /** Join that this selection was turned into by the optimizer */
    private LQJoinNode complexJoin;

    /** Tables of the left and right side of an equality condition */
    private BitSet leftTables, rightTables;

    /**
     * Constructs an empty selection.
     */
    public LQSelNode() {
        type = LQTreeConstants.SelectType;
    }

    /** @return the condition */
    public LQCondNode getCondition() {
        return condition;
    }

    /** @param condition the condition */
    public void setCondition(LQCondNode condition) {
        this.condition = condition;
    }

    /** @param having true if this is a HAVING condition */
    public void setHavingCondition(boolean having) {
        bHavingCondition = having;
    }

    /** @param source true if only the source can evaluate the condition */
    public void setSourceCondition(boolean source) {
        bSourceCondition = source;
    }

    /** @return the join that this selection was turned into, or null */
    public LQJoinNode getComplexJoin() {
        return complexJoin;
    }

    /** @param join the join that this selection was turned into, or null */
    public void setComplexJoin(LQJoinNode join) {
        complexJoin = join;
        // The back link is set only for a non-null join; passing null clears this side only.
        if (join != null) {
            join.selNode = this;
        }
    }

    /** @return the tables of the left side of the condition */
    public BitSet getLeftTables() {
        return leftTables;
    }

    /** @param tables the tables of the left side of the condition */
    public void setLeftTables(BitSet tables) {
        leftTables = tables;
    }

    /** @return the tables of the right side of the condition */
    public BitSet getRightTables() {
        return rightTables;
    }

    /** @param tables the tables of the right side of the condition */
    public void setRightTables(BitSet tables) {
        rightTables = tables;
    }

    /** @return true if the condition is an OR */
    public boolean hasOR() {
        // The condition must be set before this is called; only a top-level OR counts, so a AND (b
        // OR c) gives false.
        return condition.getType() == LQTreeConstants.OR;
    }

    /** @return the fields the condition needs */
    public ArrayList<GQFieldRef> getRequiredFields() {
        return condition.getRequiredFields();
    }

    /** @return the condition's SQL */
    public String generateSQL() {
        return condition.generateSQL();
    }

    /**
     * Builds a Selection evaluating the condition on the input rows.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        // The selection is made first so that it can be the context of subqueries in the condition.
        SelectionPredicate[] pred = new SelectionPredicate[1];
        // The single predicate is wrapped in an AND; the array is filled after construction, and
        // the Selection sees the built predicate through it.
        Selection op = new Selection(childOps[0], new BooleanPredicate("AND", pred), this);

        // The predicate is built against the input's columns, with the Selection itself as context
        // unless the subquery is correlated.
        pred[0] = condition.buildSelectionPredicate(childOps[0].getOutputRelation(), query,
            subquery, exprContext(op, subquery));
        setOutputRelation(op.getOutputRelation());
        return op;
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        ArrayList<LQNode> list = new ArrayList<LQNode>();
        // The condition is the only held expression, so database assignment and getAllExprNodes
        // reach it through this list.
        list.add(condition);
        return list;
    }
}
