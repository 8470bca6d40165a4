/*
 * Removes a set of characters from the start, the end or both ends of a string; the set defaults
 * to a single space. The mode string picks the sides and is used only in evaluation and in the
 * TRIM text; the optional set is the second argument.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * TRIM([BOTH | LEADING | TRAILING] [chars] FROM s), LTRIM(s) and RTRIM(s): s without the given
 * characters (spaces by default) at its start, its end or both.
 */
public class F_Trim extends Function
{
    private static final long serialVersionUID = 1L;

    private String mode;

    /**
     * Creates the function.
     *
     * @param str the string
     * @param mode BOTH, LEADING or TRAILING
     * @param chars the characters to remove, or null for spaces
     */
    public F_Trim(Expression str, String mode, Expression chars)
    {
        // chars may be null, which leaves args[1] null and selects spaces.
        super("TRIM", str, chars);
        this.mode = mode;
        returnType = Types.VARCHAR;
    }

    /**
     * Returns the types of the parameters: the string, the mode or characters, the characters.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    }

    /**
     * Returns the trimmed string; null if the string or the characters are null.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object s = args[0].evaluate(t);
        // Each character of the set counts on its own, so "xy" strips any run of x and y, not the
        // sequence xy.
        Object c = args[1] == null ? " " : args[1].evaluate(t);
        if (s == null || c == null)
            return null;
        String str = s.toString(), chars = c.toString();
        int start = 0, end = str.length();
        // Every mode but TRAILING trims the start and every mode but LEADING trims the end, so
        // BOTH, or any other mode text, trims both.
        if (!mode.equals("TRAILING"))
            while (start < end && chars.indexOf(str.charAt(start)) >= 0)
                start++;
        if (!mode.equals("LEADING"))
            while (end > start && chars.indexOf(str.charAt(end - 1)) >= 0)
                end--;
        return str.substring(start, end);
    }

    /**
     * Returns the function as text.
     */
    public String toString(Relation relation)
    {
        // The mode is always printed; the characters only when they were given.
        return "TRIM(" + mode + (args[1] == null ? "" : " " + args[1].toString(relation)) + " FROM "
            + args[0].toString(relation) + ")";
    }
}
