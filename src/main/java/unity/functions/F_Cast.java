/*
 * Converts its one argument to the class JDBC uses for a target type code, given as a code or as
 * an SQL type name. The target is kept as returnType and drives both the conversion and the CAST
 * text. Function.validateTypes creates these when an argument's type does not fit.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * CAST(value AS type): the value converted to the Java class JDBC uses for the type.
 */
public class F_Cast extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the cast.
     *
     * @param expr the value
     * @param fromType type of the value
     * @param toType java.sql.Types code to convert to
     */
    public F_Cast(Expression expr, int fromType, int toType)
    {
        // fromType is not kept; only the target code matters for conversion and text.
        super("CAST", expr);
        returnType = toType;
    }

    /**
     * Creates the cast to a type given by its SQL name.
     *
     * @param expr the value
     * @param fromType type of the value
     * @param toTypeName SQL name of the type to convert to, such as VARCHAR(20)
     */
    public F_Cast(Expression expr, int fromType, String toTypeName)
    {
        this(expr, fromType, Attribute.getTypeBySQLName(toTypeName));
    }

    /**
     * Returns the converted value.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        // Conversion is left wholly to Convert with the target code, null values included.
        return Convert.convertObject(args[0].evaluate(t), returnType);
    }

    /**
     * Returns the cast as text.
     */
    public String toString(Relation relation)
    {
        // The text comes from returnType, so it shows the name for the stored code rather than the
        // name first given.
        return "CAST(" + args[0].toString(relation) + " AS " + Attribute.getTypeName(returnType) + ")";
    }
}
