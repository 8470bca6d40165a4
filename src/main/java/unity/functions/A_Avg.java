/*
 * Averages a group's non-null values by keeping a running double sum and a count. Both are cleared
 * by reset.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

/**
 * AVG(x): the mean of the values as a DOUBLE; null for no values.
 */
public class A_Avg extends AggregateFunction
{
    private static final long serialVersionUID = 1L;

    private double sum;
    private long count;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public A_Avg(Expression expr)
    {
        super("AVG", expr);
        returnType = Types.DOUBLE;
    }

    /**
     * Starts a new group.
     */
    public void reset()
    {
        super.reset();
        sum = 0;
        count = 0;
    }

    protected void accumulate(Object v) throws SQLException
    {
        // Text values are parsed by Arithmetic.toNumber, so a string such as '2.5' is averaged as
        // a number, while text that is not a number throws.
        sum += Arithmetic.toNumber(v).doubleValue();
        count++;
    }

    /**
     * Returns the mean.
     */
    public Object getResult()
    {
        // A group with no non-null values has a count of 0 and gives null, not a division by zero.
        return count == 0 ? null : (Object) (sum / count);
    }
}
