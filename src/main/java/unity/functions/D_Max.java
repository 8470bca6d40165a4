/*
 * MAX ignores duplicates anyway, so the distinct form reuses A_Max unchanged and only adds its own
 * serial version.
 */
package unity.functions;

/**
 * MAX(DISTINCT x): the same as MAX(x).
 */
public class D_Max extends A_Max
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public D_Max(Expression expr)
    {
        super(expr);
    }
}
