/*
 * Expression node that either concatenates or adds. The constructor switches the declared type to
 * VARCHAR when either operand's type is a string, and apply concatenates in that case or when a
 * runtime value is a String; otherwise it passes the values to calculate.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;

/**
 * The + operator (also used for || and CONCAT): adds two numbers, or concatenates when either
 * operand is a string.
 */
public class Plus extends Arithmetic
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the operation; its type is VARCHAR when either operand is a string.
     *
     * @param left left operand
     * @param right right operand
     */
    public Plus(Expression left, Expression right)
    {
        super("+", left, right);
        // Runs after super, so it replaces whatever type Arithmetic chose; for example INTEGER +
        // VARCHAR is typed VARCHAR.
        if (Attribute.isStringType(left.getReturnType()) || Attribute.isStringType(right.getReturnType()))
            returnType = Types.VARCHAR;
    }

    /**
     * Returns the sum, or the concatenation of the values' text.
     */
    Object apply(Object a, Object b) throws SQLException
    {
        // Runtime strings also force concatenation, so 1 + 'a' gives "1a" even when the declared
        // type is numeric.
        if (returnType == Types.VARCHAR || a instanceof String || b instanceof String)
            return a.toString() + b.toString();
        return calculate('+', a, b);
    }
}
