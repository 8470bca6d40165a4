/*
 * Combines two number values for the operator classes and the aggregates. The constructor fixes
 * the result type from the operand types. evaluate turns a null operand into a null result.
 * calculate converts both values to numbers and picks the arithmetic by the widest class present:
 * bit operators first, then double, then BigDecimal, then long, then int.
 */
package unity.functions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * A binary operator on numbers (+ - * / % and the bit operators &amp; | ^), the arithmetic shared by
 * the operator classes and the aggregates. The result has the widest class of the two values:
 * Double (for Double or Float), else BigDecimal, else Long, else Integer; text is read as a
 * number. Integer division truncates; division by zero is an error.
 */
abstract class Arithmetic extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the operator and derives its type from the operands' types.
     *
     * @param op operator symbol
     * @param left left operand
     * @param right right operand
     */
    Arithmetic(String op, Expression left, Expression right)
    {
        super(op, left, right);
        returnType = resultType(left.getReturnType(), right.getReturnType());
    }

    /**
     * Evaluates both operands and applies the operator; null if either is null.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object a = args[0].evaluate(t), b = args[1].evaluate(t);
        return a == null || b == null ? null : apply(a, b);
    }

    /**
     * Applies the operator to two non-null values.
     *
     * @param a left value
     * @param b right value
     * @return the result
     * @throws SQLException if the values cannot be used
     */
    Object apply(Object a, Object b) throws SQLException
    {
        // The operator is the first character of the function's name, so the name must begin with
        // one of the symbols that calculate handles.
        return calculate(name.charAt(0), a, b);
    }

    /**
     * Returns the operation as text.
     */
    public String toString(Relation relation)
    {
        return "(" + args[0].toString(relation) + " " + name + " " + args[1].toString(relation) + ")";
    }

    /**
     * Returns the type of the result for operands of the given types: DOUBLE, DECIMAL, BIGINT or
     * INTEGER by the widest number type, the left type if neither is a number.
     */
    static int resultType(int t1, int t2)
    {
        // Each type is ranked from 0 (not a number) to 4 (double). For example, INTEGER with
        // DECIMAL gives rank 3, so DECIMAL, and VARCHAR with VARCHAR gives rank 0, so the left
        // type is kept.
        int rank = Math.max(rank(t1), rank(t2));
        return rank == 0 ? t1 : new int[] { 0, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE }[rank];
    }

    private static int rank(int t)
    {
        if (Attribute.isDoubleType(t) || t == Types.REAL)
            return 4;
        if (t == Types.DECIMAL || t == Types.NUMERIC || t == Attribute.TYPE_NUMBER)
            return 3;
        if (t == Types.BIGINT)
            return 2;
        return Attribute.isNumberType(t) ? 1 : 0;
    }

    /**
     * Returns a value as a number: a Number as it is, text as a BigDecimal.
     *
     * @param v a non-null value
     * @return the number
     * @throws SQLException if the value is not a number
     */
    static Number toNumber(Object v) throws SQLException
    {
        if (v instanceof Number)
            return (Number) v;
        try
        {
            if (v instanceof String)
                return new BigDecimal(((String) v).trim());
        }
        catch (NumberFormatException e)
        { // reported below
        }
        throw new SQLException(UnityDriver.i18n.getString("Function.InvalidOperand") + v);
    }

    /**
     * Applies an operator to two non-null values.
     *
     * @param op one of + - * / % &amp; | ^
     * @param a left value
     * @param b right value
     * @return the result
     * @throws SQLException if a value is not a number or the divisor is zero
     */
    static Object calculate(char op, Object a, Object b) throws SQLException
    {
        Number x = toNumber(a), y = toNumber(b);
        // The zero test uses doubleValue, so 0, 0L, 0.0 and a BigDecimal zero are all rejected
        // before any branch runs, including the double branch.
        if ((op == '/' || op == '%') && y.doubleValue() == 0)
            throw new SQLException(UnityDriver.i18n.getString("Function.DivisionByZero"));
        if (op == '&' || op == '|' || op == '^')
        {
            // The bit operators are checked before the class branches, and any fraction is cut off
            // first. For example, 2.7 & 3 becomes 2 & 3, which is 2.
            long l = x.longValue(), r = y.longValue();
            long v = op == '&' ? l & r : op == '|' ? l | r : l ^ r;
            // The result is an Integer unless an operand is a Long, even when an operand is a
            // BigDecimal or Double. The long result is then cut to 32 bits.
            return x instanceof Long || y instanceof Long ? (Object) v : (Object) (int) v;
        }
        if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float)
        {
            double l = x.doubleValue(), r = y.doubleValue();
            return op == '+' ? l + r : op == '-' ? l - r : op == '*' ? l * r : op == '/' ? l / r : l % r;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal || x instanceof BigInteger || y instanceof BigInteger)
        {
            // Both operands are rebuilt from their text, so a Long or Integer paired with a
            // BigDecimal keeps all its digits.
            BigDecimal l = new BigDecimal(x.toString()), r = new BigDecimal(y.toString());
            return op == '+' ? l.add(r) : op == '-' ? l.subtract(r) : op == '*' ? l.multiply(r)
                : op == '/' ? l.divide(r, MathContext.DECIMAL128) : l.remainder(r);
        }
        if (x instanceof Long || y instanceof Long)
        {
            long l = x.longValue(), r = y.longValue();
            // Long arithmetic wraps on overflow, and division truncates toward zero.
            return op == '+' ? l + r : op == '-' ? l - r : op == '*' ? l * r : op == '/' ? l / r : l % r;
        }
        int l = x.intValue(), r = y.intValue();
        // Integer, Short and Byte all end up here as int. For example, -7 / 2 is -3 and -7 % 2 is
        // -1.
        return op == '+' ? l + r : op == '-' ? l - r : op == '*' ? l * r : op == '/' ? l / r : l % r;
    }
}
