/*
 * Maps the ^ operator onto Arithmetic and narrows the result type: any type other than BIGINT is
 * reported as INTEGER.
 */
package unity.functions;

import java.sql.Types;

/**
 * Bitwise XOR of two integers (the ^ operator, or BITXOR(a, b)): BIGINT when either is BIGINT,
 * else INTEGER.
 */
public class F_Bitxor extends Arithmetic
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the operation.
     *
     * @param left left operand
     * @param right right operand
     */
    public F_Bitxor(Expression left, Expression right)
    {
        super("^", left, right);
        // Two INTEGER operands, or even DOUBLE ones, give INTEGER; only BIGINT is kept.
        if (returnType != Types.BIGINT)
            returnType = Types.INTEGER;
    }

    /**
     * Returns the types of the parameters: two numbers.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.BIGINT, Types.BIGINT };
    }
}
