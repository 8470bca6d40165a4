/*
 * Averages only distinct values by setting the distinct flag, so AggregateFunction.add drops
 * repeats before A_Avg accumulates.
 */
package unity.functions;

/**
 * AVG(DISTINCT x): AVG over the distinct values.
 */
public class D_Avg extends A_Avg
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public D_Avg(Expression expr)
    {
        super(expr);
        distinct = true;
    }
}
