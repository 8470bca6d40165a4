/*
 * Counts the values that AggregateFunction.add passes on, which are only the non-null ones, and
 * for a DISTINCT aggregate only new ones.
 */
package unity.functions;

import java.sql.Types;

/**
 * COUNT(x): the number of non-null values (COUNT(*) counts every row); 0 for no rows.
 */
public class A_Count extends AggregateFunction
{
    private static final long serialVersionUID = 1L;

    private int count;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument (a constant for COUNT(*))
     */
    public A_Count(Expression expr)
    {
        super("COUNT", expr);
        returnType = Types.INTEGER;
    }

    /**
     * Starts a new group.
     */
    public void reset()
    {
        super.reset();
        count = 0;
    }

    protected void accumulate(Object v)
    {
        // The value itself is not looked at. The filtering for null and DISTINCT has already
        // happened in add.
        count++;
    }

    /**
     * Returns the count.
     */
    public Object getResult()
    {
        return count;
    }
}
