/*
 * Keeps the extreme value of a group by comparing each value against the current one with
 * Tuple.compareValues, scaled by the sign. The result type is the argument's type.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * MIN(x): the smallest value; null for no values.
 */
public class A_Min extends AggregateFunction
{
    private static final long serialVersionUID = 1L;

    /** -1 keeps the smallest value, 1 the largest. */
    private int sign;
    private Object value;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public A_Min(Expression expr)
    {
        this("MIN", expr, -1);
    }

    /**
     * Creates an aggregate that keeps the smallest (sign -1) or largest (sign 1) value.
     */
    A_Min(String name, Expression expr, int sign)
    {
        super(name, expr);
        this.sign = sign;
        returnType = expr.getReturnType();
    }

    /**
     * Starts a new group.
     */
    public void reset()
    {
        super.reset();
        value = null;
    }

    protected void accumulate(Object v) throws SQLException
    {
        // For MIN the sign is -1, so v replaces the kept value only when compareValues(v, value)
        // is negative. On a tie the value seen first is kept, along with its class.
        if (value == null || sign * Tuple.compareValues(v, value) > 0)
            value = v;
    }

    /**
     * Returns the smallest (or largest) value.
     */
    public Object getResult()
    {
        return value;
    }
}
