/*
 * Returns a substring from a 1-based start with an optional length. The range is clamped to the
 * string, so positions out of range give a shorter or empty string, never an error.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;

/**
 * SUBSTRING(s, start [, length]): the characters of s from position start (the first is 1), up to
 * length of them or to the end. Positions outside the string are cut off.
 */
public class F_Substring extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param str the string
     * @param start position of the first character, from 1
     * @param length number of characters, or null for the rest of the string
     */
    public F_Substring(Expression str, Expression start, Expression length)
    {
        super("SUBSTRING", str, start, length);
        returnType = Types.VARCHAR;
    }

    /**
     * Returns the types of the parameters: a string and two integers.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER };
    }

    /**
     * Returns the substring; null if an argument is null.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object s = args[0].evaluate(t), from = args[1].evaluate(t);
        // A missing length expression means "to the end"; a length expression that evaluates to
        // null makes the whole result null.
        Object len = args[2] == null ? null : args[2].evaluate(t);
        if (s == null || from == null || (args[2] != null && len == null))
            return null;
        String str = s.toString();
        long start = Arithmetic.toNumber(from).longValue();
        // end is 1-based and exclusive: start 2 with length 3 gives end 5, that is characters 2 to
        // 4.
        long end = len == null ? str.length() + 1 : start + Arithmetic.toNumber(len).longValue();
        // Clamping after end is computed lets a start below 1 use up length: on "hello", start 0
        // with length 3 gives end 3, then start 1, so "he".
        start = Math.max(start, 1);
        end = Math.min(end, str.length() + 1);
        // Empty when nothing remains, such as a start past the end or a length of 0 or less; the
        // int casts are bounded by the clamping.
        return end <= start ? "" : str.substring((int) start - 1, (int) end - 1);
    }
}
