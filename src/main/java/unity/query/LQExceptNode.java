/*
 * Logical node for EXCEPT between two inputs: it writes the keyword when the tree becomes SQL and,
 * when a plan is built, becomes a SetOperation of kind EXCEPT over both child operators.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.operators.SetOperation;

/**
 * Set operation EXCEPT: the rows of its first child that its second child does not output,
 * without duplicates.
 */
public class LQExceptNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the operation.
     */
    public LQExceptNode() {
    }

    /** @return EXCEPT */
    public String generateSQL() {
        return "EXCEPT";
    }

    /**
     * Builds a SetOperation over the two inputs.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery)
        throws SQLException {
        // childOps must hold the first input at index 0 and the second at index 1, since for
        // EXCEPT the order decides which rows are removed.
        Operator op = new SetOperation(childOps, SetOperation.EXCEPT, false, this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
