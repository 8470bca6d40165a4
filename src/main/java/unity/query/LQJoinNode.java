/*
 * Logical join node of the query tree, which the optimizer annotates with bit sets of tables to
 * reorder joins and which later becomes a physical join. Child 0 and child 1 are the inputs;
 * setSwap exchanges them together with the outer flags and the per-side table sets so the three
 * stay matched. buildOperator picks a DynamicHashJoin when every AND part of the condition is an
 * equality with a key on each input and there is no filter condition, and otherwise a
 * NestedLoopJoin that evaluates all conditions on the concatenated rows.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.DynamicHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.BooleanPredicate;
import unity.predicates.JoinPredicate;
import unity.predicates.SelectionPredicate;

/**
 * A join of its two children (left child 0, right child 1) on a condition, possibly an outer
 * join. The content is the condition's text. The optimizer records here the tables below each
 * side and the sets it uses to reorder joins.
 */
public class LQJoinNode extends LQNode implements LQTreeConstants {
    private static final long serialVersionUID = 1L;

    /** Join condition */
    private LQCondNode condition;

    /** Conditions of the ON clause that are not join conditions */
    private LQCondNode filterCondition;

    /** Join type (0, LQTreeConstants.Cross, or a distributed join type of the optimizer) */
    private int joinType;

    /** Outer join sides */
    protected boolean isLeftOuterJoin, isRightOuterJoin;

    /** True if the condition is not a plain equality of the fields of two tables */
    protected boolean isComplexJoin;

    /** True if the optimizer must not make this a distributed join */
    private boolean noDistributedJoin;

    /** True if this join may conflict with others in a hypergraph */
    private boolean mayConflict;

    /** Selection this join was made from */
    protected LQSelNode selNode;

    /** Joins the AND parts of the condition were split into */
    private ArrayList<LQJoinNode> splitJoins;

    /** Tables below each side, tables of each side of the condition, required tables and TES */
    private BitSet leftTables, rightTables, lCondTables, rCondTables, requiredTables, tes;

    /**
     * Constructs an empty join.
     */
    public LQJoinNode() {
        type = LQTreeConstants.JoinType;
    }

    /** @return the join condition */
    public LQCondNode getCondition() {
        return condition;
    }

    /** @param condition the join condition */
    public void setCondition(LQCondNode condition) {
        this.condition = condition;
    }

    /** @param condition the conditions of the ON clause that are not join conditions */
    public void setFilterCondition(LQCondNode condition) {
        filterCondition = condition;
    }

    /** @param joinType the join type */
    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    /**
     * Swaps the inputs, so that the left one becomes the right one.
     */
    public void setSwap() {
        // All three pairs are swapped together; swapping only the children would leave the outer
        // side and the table sets describing the other input.
        LQNode left = children.get(0);
        children.set(0, children.get(1));
        children.set(1, left);

        boolean outer = isLeftOuterJoin;
        isLeftOuterJoin = isRightOuterJoin;
        isRightOuterJoin = outer;

        BitSet tables = leftTables;
        leftTables = rightTables;
        rightTables = tables;
    }

    /** @param outer true for a left outer join */
    public void setLeftOuterJoin(boolean outer) {
        isLeftOuterJoin = outer;
    }

    /** @param outer true for a right outer join */
    public void setRightOuterJoin(boolean outer) {
        isRightOuterJoin = outer;
    }

    /** @return true for a left outer join */
    public boolean isLeftOuterJoin() {
        return isLeftOuterJoin;
    }

    /** @return true for a right outer join */
    public boolean isRightOuterJoin() {
        return isRightOuterJoin;
    }

    /** @return true for an outer join */
    public boolean isOuterJoin() {
        return isLeftOuterJoin || isRightOuterJoin;
    }

    /** @return true if the condition is not a plain equality of the fields of two tables */
    public boolean isComplex() {
        // A join with no condition counts as complex.
        return condition == null || !condition.isJoinCondition();
    }

    /**
     * Marks the join as complex.
     */
    public void setComplex() {
        isComplexJoin = true;
    }

    /** @return the tables below the left input */
    public BitSet getLeftTables() {
        return leftTables;
    }

    /** @param tables the tables below the left input */
    public void setLeftTables(BitSet tables) {
        leftTables = tables;
    }

    /** @return the tables below the right input */
    public BitSet getRightTables() {
        return rightTables;
    }

    /** @param tables the tables below the right input */
    public void setRightTables(BitSet tables) {
        rightTables = tables;
    }

    /** @return the tables below both inputs */
    public BitSet getBelowTables() {
        // Cloned so that the OR leaves leftTables unchanged. Example: left {0, 1} and right {2}
        // give {0, 1, 2}.
        BitSet tables = (BitSet) leftTables.clone();
        tables.or(rightTables);
        return tables;
    }

    /**
     * Sets the tables of each side of the condition; both together are the required tables and
     * the first TES.
     *
     * @param left tables of the left side of the condition
     * @param right tables of the right side of the condition
     */
    public void setLRTablesTES(BitSet left, BitSet right) {
        lCondTables = left;
        rCondTables = right;
        // The clone keeps the caller's left set unchanged when the right tables are OR-ed in.
        BitSet tables = (BitSet) left.clone();
        tables.or(right);
        setReqTablesTES(tables);
    }

    /** @return the tables of the left side of the condition */
    public BitSet getLCondTables() {
        return lCondTables;
    }

    /** @return the tables of the right side of the condition */
    public BitSet getRCondTables() {
        return rCondTables;
    }

    /**
     * Sets the tables the condition requires; they are also the first TES.
     *
     * @param tables the required tables
     */
    public void setReqTablesTES(BitSet tables) {
        requiredTables = tables;
        // The TES starts as a copy, so later addTES calls grow it without changing requiredTables.
        tes = (BitSet) tables.clone();
    }

    /** @return the tables the condition requires */
    public BitSet getRequiredTables() {
        return requiredTables;
    }

    /** @return the TES (tables that must be below the join) */
    public BitSet getTES() {
        return tes;
    }

    /** @param tables tables to add to the TES */
    public void addTES(BitSet tables) {
        // setReqTablesTES or setLRTablesTES must run first, since tes is null until then.
        tes.or(tables);
    }

    /** @return the joins the AND parts of the condition were split into, or null */
    public ArrayList<LQJoinNode> getSplitJoins() {
        return splitJoins;
    }

    /** @param joins the joins the AND parts of the condition were split into */
    public void setSplitJoins(ArrayList<LQJoinNode> joins) {
        splitJoins = joins;
    }

    /** @param conflict true if this join may conflict with others in a hypergraph */
    public void setMayConflict(boolean conflict) {
        mayConflict = conflict;
    }

    /** @return the selection this join was made from, or null */
    public LQSelNode getSelNode() {
        return selNode;
    }

    /** @param no true if the optimizer must not make this a distributed join */
    public void setNoDistributedJoin(boolean no) {
        noDistributedJoin = no;
    }

    /** @return true if the optimizer must not make this a distributed join */
    public boolean getNoDistributedJoin() {
        return noDistributedJoin;
    }

    /** @return the join keyword written between the inputs in a FROM clause */
    public String generateJoinSQL() {
        // When both outer flags are set the result is a full outer join, so that case is tested
        // before either single side.
        if (isLeftOuterJoin && isRightOuterJoin) {
            return " FULL OUTER JOIN ";
        } else if (isLeftOuterJoin) {
            return " LEFT OUTER JOIN ";
        } else if (isRightOuterJoin) {
            return " RIGHT OUTER JOIN ";
        }
        return " INNER JOIN ";
    }

    /** @return the SQL of the condition and of the other ON conditions */
    public String generateSQL() {
        // With no join condition only the filter conditions are written; with both, they are
        // joined by AND.
        if (condition == null) {
            return filterCondition.generateSQL();
        }
        return condition.generateSQL()
            + (filterCondition == null ? "" : " AND " + filterCondition.generateSQL());
    }

    /**
     * Builds a DynamicHashJoin when the condition is a conjunction of equalities between an
     * expression of each input, else a NestedLoopJoin evaluating the conditions on the joined
     * rows (a product if there is none).
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        Relation left = childOps[0].getOutputRelation();
        Relation right = childOps[1].getOutputRelation();
        Operator op;

        // A hash join is tried only when there is a join condition and no filter condition.
        if (filterCondition == null && condition != null) {
            ArrayList<LQCondNode> parts = new ArrayList<LQCondNode>();
            // The condition is flattened into its AND parts, and each part must become one key
            // pair. Example: a.x = b.y AND a.z = b.w gives two parts and key arrays of length 2.
            findConjuncts(condition, parts);
            Expression[] keys1 = new Expression[parts.size()];
            Expression[] keys2 = new Expression[parts.size()];

            for (int i = 0; i < parts.size(); i++) {
                LQCondNode part = parts.get(i);

                // A part that is not an = operator ends the search with its key still null, which
                // sends the build to the nested loop below.
                if (part.getType() != LQTreeConstants.Op || !"=".equals(part.getContent())) {
                    break;
                }
                // Side 0 tries the part's left operand on the left input and its right operand on
                // the right input; side 1 tries them crossed, so b.y = a.x also fits. A side
                // counts only when both keys build, so a half-built pair is reset to null.
                for (int side = 0; side < 2 && keys1[i] == null; side++) {
                    keys1[i] = buildKey(part.getChild(side), left, query);
                    keys2[i] = buildKey(part.getChild(1 - side), right, query);
                    if (keys2[i] == null) {
                        keys1[i] = null;
                    }
                }
                if (keys1[i] == null) {
                    break;
                }
            }
            // The loop breaks at the first part without keys, so a non-null last key shows that
            // every part produced a pair; findConjuncts always adds at least one part, so the
            // array is never empty.
            if (keys1[keys1.length - 1] != null) {
                op = new DynamicHashJoin(childOps, new JoinPredicate(keys1, keys2),
                    getMemorySize(), isLeftOuterJoin, isRightOuterJoin, this);
                setOutputRelation(op.getOutputRelation());
                return op;
            }
        }

        // The nested-loop join sees rows as the left input's columns followed by the right
        // input's, and the conditions are built against this merged relation.
        Relation joined = new Relation(left);
        joined.mergeRelation(right);
        SelectionPredicate pred = null;

        // Both conditions are combined with AND into one predicate; pred stays null when neither
        // condition is set.
        for (LQCondNode cond : new LQCondNode[] { condition, filterCondition }) {
            if (cond != null) {
                SelectionPredicate p = cond.buildSelectionPredicate(joined, query, subquery,
                    exprContext(null, subquery));
                pred = (pred == null) ? p
                    : new BooleanPredicate("AND", new SelectionPredicate[] { pred, p });
            }
        }

        op = new NestedLoopJoin(childOps, pred, isLeftOuterJoin, isRightOuterJoin, this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }

    /**
     * Collects the parts of an AND condition.
     */
    private static void findConjuncts(LQCondNode cond, ArrayList<LQCondNode> parts) {
        // Recurses through nested ANDs in left-to-right order, so (p AND q) AND r gives p, q, r;
        // any other node is kept whole as one part.
        if (cond.getType() == LQTreeConstants.AND) {
            findConjuncts((LQCondNode) cond.getChild(0), parts);
            findConjuncts((LQCondNode) cond.getChild(1), parts);
        } else {
            parts.add(cond);
        }
    }

    /**
     * Builds a key expression of a hash join: an expression with fields, all of them in the
     * relation of the input.
     *
     * @return the expression, or null if it does not fit
     */
    private static Expression buildKey(LQNode expr, Relation input, GlobalQuery query) {
        // Operands that are not expression nodes, or that use no fields, such as a constant,
        // cannot be hash keys.
        if (!(expr instanceof LQExprNode) || expr.getRequiredFields().isEmpty()) {
            return null;
        }
        try {
            // A build that throws SQLException is reported as null, which the caller treats as a
            // key that does not fit this input before it tries the other side.
            return ((LQExprNode) expr).buildExpression(input, new Attribute(), query, null, null);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The condition comes first, then the filter condition, and whichever is not set is skipped.
     */
    protected ArrayList<LQNode> getNodeExpressions() {
        ArrayList<LQNode> list = new ArrayList<LQNode>();
        if (condition != null) {
            list.add(condition);
        }
        if (filterCondition != null) {
            list.add(filterCondition);
        }
        return list;
    }
}
