/*
 * Counts distinct non-null values by setting the distinct flag, so repeated values are skipped
 * before A_Count counts them.
 */
package unity.functions;

/**
 * COUNT(DISTINCT x): COUNT over the distinct values.
 */
public class D_Count extends A_Count
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public D_Count(Expression expr)
    {
        super(expr);
        distinct = true;
    }
}
