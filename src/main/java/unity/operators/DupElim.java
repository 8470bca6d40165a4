/*
 * Filters its single input so that each distinct row is returned once, in the order first seen.
 * Each row's values become a key through GroupBy.key, and the key is added to a set. The set grows
 * with the number of distinct rows. init and close empty it, so a re-run returns the rows again.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import unity.engine.Tuple;
import unity.query.LQNode;

/**
 * Removes duplicate rows: a row is returned only if no earlier row has all values equal to it.
 */
public class DupElim extends Operator
{
    private static final long serialVersionUID = 1L;

    /** Keys of the rows returned so far. */
    private HashSet<List<Object>> seen = new HashSet<List<Object>>();

    /**
     * Creates the duplicate elimination. Its output relation is the input's.
     *
     * @param input input operator
     * @param queryNode the query node of this operator
     */
    public DupElim(Operator input, LQNode queryNode)
    {
        super(new Operator[] { input }, 0);
        this.queryNode = queryNode;
        outputRelation = input.getOutputRelation();
    }

    /** Starts the input and forgets the rows returned. */
    public void init() throws SQLException
    {
        super.init();
        seen.clear();
    }

    /**
     * Places the next row not returned before in the tuple.
     *
     * @param t tuple to fill
     * @return false when the input has no more rows
     */
    public boolean next(Tuple t) throws SQLException
    {
        // Skips rows whose key is already in the set. For example, input (1,a), (1.0,a), (2,b)
        // yields (1,a) and (2,b), because 1 and 1.0 give equal keys.
        while (input[0].next(t))
            if (seen.add(GroupBy.key(t.getValues())))
            {
                incrementRowsOut();
                return true;
            }
        return false;
    }

    /** Releases the rows returned and closes the input. */
    public void close() throws SQLException
    {
        seen.clear();
        super.close();
    }

    /** Describes the duplicate elimination. */
    public String toString()
    {
        return "DUPLICATE ELIMINATION";
    }
}
