/*
 * Filters the rows pulled from its one input and passes them through unchanged. Because the output
 * relation is the input's, the caller's tuple is handed straight to the input and no copy is made.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;
import unity.query.LQNode;

/**
 * Returns the input rows that satisfy a condition.
 */
public class Selection extends Operator
{
    private static final long serialVersionUID = 1L;

    private SelectionPredicate pred;

    /**
     * Creates the selection. Its output relation is the input's.
     *
     * @param input input operator
     * @param pred the condition
     * @param queryNode the query node of this operator
     */
    public Selection(Operator input, SelectionPredicate pred, LQNode queryNode)
    {
        super(new Operator[] { input }, 0);
        this.pred = pred;
        this.queryNode = queryNode;
        outputRelation = input.getOutputRelation();
    }

    /**
     * Places the next input row that satisfies the condition in the tuple.
     *
     * @param t tuple to fill
     * @return false when the input has no more rows
     */
    public boolean next(Tuple t) throws SQLException
    {
        // A row that fails the condition is simply overwritten in t by the next input row. An
        // exhausted input ends the loop with false, so an empty input yields no rows.
        while (input[0].next(t))
            if (pred.evaluate(t))
            {
                incrementRowsOut();
                return true;
            }
        return false;
    }

    /** Describes the selection. */
    public String toString()
    {
        return "SELECTION: " + pred;
    }
}
