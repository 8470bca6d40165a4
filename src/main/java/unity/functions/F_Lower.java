/*
 * Returns the argument's text in lower case as a VARCHAR, or null for a null argument.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;

/**
 * LOWER(s) (also LCASE): the string in lower case.
 */
public class F_Lower extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param expr the string
     */
    public F_Lower(Expression expr)
    {
        super("LOWER", expr);
        returnType = Types.VARCHAR;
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
     * Returns the string in lower case.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        // toLowerCase uses the default locale, so results can vary by locale; non-string values
        // are first turned into text with toString.
        return v == null ? null : v.toString().toLowerCase();
    }
}
