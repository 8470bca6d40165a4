/*
 * Applies an offset and a row limit to one input. The read counter covers both phases: next first
 * consumes rows until read reaches start, then returns rows while fewer than count have been
 * returned since then. init resets the counter so the input can be run again.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.query.LQNode;

/**
 * Skips the first rows of its input and returns at most a given number of the rows after them.
 */
public class Limit extends Operator
{
    private static final long serialVersionUID = 1L;

    private long start;
    private long count;
    /** Number of input rows read so far. */
    private long read;

    /**
     * Creates the limit. Its output relation is the input's (again at init, for an input whose
     * columns are known only once it has run).
     *
     * @param input input operator
     * @param start number of rows to skip
     * @param count maximum number of rows to return (negative for no maximum)
     * @param queryNode the query node of this operator
     */
    public Limit(Operator input, long start, long count, LQNode queryNode)
    {
        super(new Operator[] { input }, 0);
        this.start = start;
        this.count = count;
        this.queryNode = queryNode;
        outputRelation = input.getOutputRelation();
    }

    /** Starts the input and the count again. */
    public void init() throws SQLException
    {
        super.init();
        outputRelation = input[0].getOutputRelation();
        read = 0;
    }

    /**
     * Places the next row within the limit in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last row within the limit
     */
    public boolean next(Tuple t) throws SQLException
    {
        while (read < start)
        {
            if (!input[0].next(t))
                return false;
            read++;
        }
        // For example, start 2 and count 3 skip input rows 1 and 2, return rows 3 to 5, and stop
        // when read is 5 without reading row 6. A count of 0 still skips the first start rows
        // before returning nothing.
        if (count >= 0 && read - start >= count)
            return false;
        if (!input[0].next(t))
            return false;
        read++;
        incrementRowsOut();
        return true;
    }

    /** Describes the limit. */
    public String toString()
    {
        return "LIMIT: start=" + start + " count=" + count;
    }
}
