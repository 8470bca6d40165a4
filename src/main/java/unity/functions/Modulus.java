/*
 * Expression node for the % operator over two operand expressions; its evaluation is inherited
 * whole from Arithmetic.
 */
package unity.functions;

/**
 * The % operator: gives the remainder of two numbers (see Arithmetic for the result's class).
 */
public class Modulus extends Arithmetic
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the operation.
     *
     * @param left left operand
     * @param right right operand
     */
    public Modulus(Expression left, Expression right)
    {
        // Passes "%" as the operator symbol; this class adds no behaviour of its own.
        super("%", left, right);
    }
}
