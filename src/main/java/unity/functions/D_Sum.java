/*
 * Builds SUM over distinct values by reusing A_Sum and setting the inherited distinct flag after
 * A_Sum's constructor has run.
 */
package unity.functions;

/**
 * SUM(DISTINCT x): SUM over the distinct values.
 */
public class D_Sum extends A_Sum
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public D_Sum(Expression expr)
    {
        super(expr);
        distinct = true;
    }
}
