/*
 * MAX reuses A_Min with sign 1, so a new value replaces the kept one only when it compares
 * greater.
 */
package unity.functions;

/**
 * MAX(x): the largest value; null for no values.
 */
public class A_Max extends A_Min
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the aggregate.
     *
     * @param expr the argument
     */
    public A_Max(Expression expr)
    {
        super("MAX", expr, 1);
    }
}
