/*
 * Evaluates a fixed list of expressions on each row pulled from the single input and hands the
 * results to the caller in a new value array. The width and types of the output therefore come
 * from exprs and outputRelation, not from the input.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * Computes the output columns of each input row: output value i is expression i evaluated on the
 * input row.
 */
public class Projection extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] exprs;
    /**
     * Buffer for input rows; created on the first next and reused for every later row.
     */
    private Tuple inTuple;

    /**
     * Creates the projection.
     *
     * @param input input operator
     * @param exprs one expression per output column
     * @param outputRelation relation of the output rows
     * @param queryNode the query node of this operator
     */
    public Projection(Operator input, Expression[] exprs, Relation outputRelation, LQNode queryNode)
    {
        super(new Operator[] { input }, 0);
        this.exprs = exprs;
        this.outputRelation = outputRelation;
        this.queryNode = queryNode;
    }

    /**
     * Places the projection of the next input row in the tuple.
     *
     * @param t tuple to fill
     * @return false when the input has no more rows
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (inTuple == null)
            inTuple = new Tuple(input[0].getOutputRelation());
        if (!input[0].next(inTuple))
            return false;
        // A new array for each row, so the caller's tuple never shares storage with inTuple, which
        // the next call overwrites.
        Object[] vals = new Object[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            vals[i] = exprs[i].evaluate(inTuple);
        t.setValues(vals);
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    /** Describes the projection. */
    public String toString()
    {
        StringBuilder out = new StringBuilder("PROJECTION: ");
        for (int i = 0; i < exprs.length; i++)
            out.append(i > 0 ? ", " : "").append(exprs[i].toString(input[0].getOutputRelation()));
        return out.toString();
    }
}
