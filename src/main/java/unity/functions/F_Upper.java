package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Tuple;

/**
 * UPPER(s) (also UCASE): the string in upper case.
 */
public class F_Upper extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param expr the string
     */
    public F_Upper(Expression expr)
    {
        super("UPPER", expr);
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
     * Returns the string in upper case.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        return v == null ? null : v.toString().toUpperCase();
    }
}
