/*
 * Counts the characters of the argument's text and returns an INTEGER, or null for a null
 * argument.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;

/**
 * LENGTH(s) (also CHAR_LENGTH, CHARACTER_LENGTH, LEN): the number of characters of the string.
 */
public class F_Length extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param expr the string
     */
    public F_Length(Expression expr)
    {
        super("LENGTH", expr);
        returnType = Types.INTEGER;
    }

    /**
     * Returns the types of the parameters: a string.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.VARCHAR };
    }

    /**
     * Returns the length of the string.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        // Any value is measured through toString, so the number 123 gives 3; String.length counts
        // UTF-16 units, so a character outside the Basic Multilingual Plane counts as 2.
        return v == null ? null : (Object) v.toString().length();
    }
}
