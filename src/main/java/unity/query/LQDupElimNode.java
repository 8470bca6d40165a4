/*
 * Logical node for SELECT DISTINCT: it writes the DISTINCT keyword when the tree becomes SQL and
 * becomes a DupElim operator over its single input when a plan is built.
 */
package unity.query;

import unity.operators.DupElim;
import unity.operators.Operator;

/**
 * Duplicate elimination (SELECT DISTINCT) of its child's rows.
 */
public class LQDupElimNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a duplicate elimination.
     */
    public LQDupElimNode() {
        type = LQTreeConstants.DupElimType;
    }

    /** @return DISTINCT */
    public String generateSQL() {
        return "DISTINCT";
    }

    /**
     * Builds a DupElim of the input rows.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery) {
        // Only childOps[0] is used, and the node takes the operator's output relation as its own.
        Operator op = new DupElim(childOps[0], this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
