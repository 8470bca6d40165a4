/*
 * Represents UNION or UNION ALL in the logical tree, giving the keyword for SQL text and a
 * SetOperation for execution.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.operators.SetOperation;

/**
 * Set operation UNION: the union of the rows of its two children, without duplicates unless ALL
 * is given.
 */
public class LQUnionNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** True for UNION ALL */
    private boolean all;

    /**
     * Constructs a union.
     *
     * @param all true for UNION ALL
     */
    public LQUnionNode(boolean all) {
        this.all = all;
    }

    /** @return UNION or UNION ALL */
    public String generateSQL() {
        return all ? "UNION ALL" : "UNION";
    }

    /**
     * Builds a SetOperation over the two inputs.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery)
        throws SQLException {
        // childOps holds the operators of the two inputs and the all flag is passed through as
        // given; the resulting relation is stored so the parent can read it.
        Operator op = new SetOperation(childOps, SetOperation.UNION, all, this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
