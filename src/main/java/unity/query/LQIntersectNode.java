/*
 * Logical node for INTERSECT of two inputs: it writes the keyword when the tree becomes SQL and,
 * when a plan is built, becomes a SetOperation of kind INTERSECT over both child operators.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.operators.SetOperation;

/**
 * Set operation INTERSECT: the rows that both of its children output, without duplicates.
 */
public class LQIntersectNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the operation.
     */
    public LQIntersectNode() {
    }

    /** @return INTERSECT */
    public String generateSQL() {
        return "INTERSECT";
    }

    /**
     * Builds a SetOperation over the two inputs.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery)
        throws SQLException {
        // Both child operators are handed over in childOps order, and the node takes the
        // operator's output relation as its own.
        Operator op = new SetOperation(childOps, SetOperation.INTERSECT, false, this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
