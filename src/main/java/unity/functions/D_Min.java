/*
 * MIN ignores duplicates anyway, so the distinct form reuses A_Min unchanged and only adds its own
 * serial version.
 */
package unity.functions;

/**
 * MIN(DISTINCT x): the same as MIN(x).
 */
public class D_Min extends A_Min
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public D_Min(Expression expr)
    {
        super(expr);
    }
}
