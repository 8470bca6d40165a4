/*
 * Binds the / symbol and two operands to Arithmetic, which does all evaluation and result typing,
 * so this class adds no behaviour.
 */
package unity.functions;

/**
 * The / operator: divides two numbers (see Arithmetic for the result's class).
 */
public class Divide extends Arithmetic
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the operation.
     *
     * @param left left operand
     * @param right right operand
     */
    public Divide(Expression left, Expression right)
    {
        super("/", left, right);
    }
}
