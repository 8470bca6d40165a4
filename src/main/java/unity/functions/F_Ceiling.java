/*
 * Rounds a number up to an integral value and keeps the argument's type as its own. Double and
 * Float values go through Math.ceil, a BigDecimal is set to scale 0 rounding toward positive
 * infinity, and any other number is returned unchanged.
 */
package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Tuple;

/**
 * CEILING(x) (also CEIL): the smallest integral value not less than x, of x's class.
 */
public class F_Ceiling extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param expr the number
     */
    public F_Ceiling(Expression expr)
    {
        super("CEILING", expr);
        returnType = expr.getReturnType();
    }

    /**
     * Returns the types of the parameters: a number.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Attribute.TYPE_NUMBER };
    }

    /**
     * Returns the ceiling of the value.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        if (v == null)
            return null;
        Number n = Arithmetic.toNumber(v);
        // A Float comes back as a Double, so 1.2f gives 2.0.
        if (n instanceof Double || n instanceof Float)
            return Math.ceil(n.doubleValue());
        if (n instanceof BigDecimal)
            return ((BigDecimal) n).setScale(0, RoundingMode.CEILING);
        return n;
    }
}
