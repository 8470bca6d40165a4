/*
 * Adds a group's values through Arithmetic.calculate, so the sum takes the widest number class
 * among the values.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

/**
 * SUM(x): the sum of the values, BIGINT for integers; null for no values.
 */
public class A_Sum extends AggregateFunction
{
    private static final long serialVersionUID = 1L;

    private Object sum;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public A_Sum(Expression expr)
    {
        super("SUM", expr);
        // Pairing the argument type with BIGINT makes integer arguments give BIGINT. For example,
        // INTEGER becomes BIGINT, while DOUBLE stays DOUBLE.
        returnType = Arithmetic.resultType(expr.getReturnType(), Types.BIGINT);
    }

    /**
     * Starts a new group.
     */
    public void reset()
    {
        super.reset();
        sum = null;
    }

    protected void accumulate(Object v) throws SQLException
    {
        // Starting from 0L pushes integer sums into the Long branch of calculate. For example,
        // Integer 2 gives Long 2, and Long arithmetic can overflow silently.
        sum = Arithmetic.calculate('+', sum == null ? (Object) 0L : sum, v);
    }

    /**
     * Returns the sum.
     */
    public Object getResult()
    {
        return sum;
    }
}
