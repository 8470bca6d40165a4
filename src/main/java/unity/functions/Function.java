/*
 * Base for named functions and operators: holds a name and an argument array, prints them as
 * name(args), and provides validateTypes. validateTypes checks the given arguments in order
 * against the declared types. Arguments that fit are kept, string, number or date mismatches are
 * wrapped in an F_Cast in the caller's array, and any other mismatch throws. Subclasses call super
 * with their arguments and then set returnType.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;

/**
 * A function of argument expressions. A function found by name (LQExprNode.buildFunctionExpression)
 * is a class F_Name, A_Name or D_Name with a public constructor taking only Expression arguments
 * and a <code>public static int[] getParamListTypes()</code> giving the type of each argument.
 */
public abstract class Function extends Expression
{
    private static final long serialVersionUID = 1L;

    /** Name of the function, used in its text. */
    protected String name;

    /** Argument expressions (an optional argument may be null). */
    protected Expression[] args;

    /**
     * Creates a function that keeps its arguments itself.
     */
    public Function()
    {
    }

    /**
     * Creates a function of the given arguments.
     *
     * @param name name of the function
     * @param args argument expressions
     */
    protected Function(String name, Expression... args)
    {
        this.name = name;
        // The varargs array is kept as given, so an optional argument passed as null stays a null
        // slot that evaluate and toString must check.
        this.args = args;
    }

    /**
     * Checks that the first numParams parameters fit the types the function takes: equal types, two
     * numbers (Attribute.TYPE_NUMBER accepts any number), two strings, two date types, a number for
     * an interval, or an unknown type (Types.NULL) on either side. A string, number or date
     * parameter of another type is cast to the type wanted.
     *
     * @param fn function name, for the error text
     * @param paramTypes types the function takes
     * @param params parameter expressions (changed in place where a cast is added)
     * @param numParams number of parameters given
     * @return the parameters to use
     * @throws SQLException if there are too many parameters or one cannot be used
     */
    public static Expression[] validateTypes(String fn, int[] paramTypes, Expression[] params,
        int numParams) throws SQLException
    {
        // Fewer arguments than declared types is allowed and leaves the trailing parameters
        // unchecked; only too many fails.
        if (numParams > paramTypes.length)
            throw new SQLException(UnityDriver.i18n.getString("LQExprNode.WrongNumParameters") + fn);

        for (int i = 0; i < numParams; i++)
        {
            int want = paramTypes[i], type = params[i].getReturnType();
            // Types.NULL on either side passes, so an argument of unknown type is never cast; a
            // plain number also passes where an interval is wanted, and F_Adddate counts it as
            // days.
            if (want == type || want == Types.NULL || type == Types.NULL
                || (Attribute.isNumberType(want) && Attribute.isNumberType(type))
                || (Attribute.isStringType(want) && Attribute.isStringType(type))
                || (Attribute.isDateType(want) && Attribute.isDateType(type))
                || (want == Attribute.TYPE_INTERVAL && Attribute.isNumberType(type)))
                continue;
            // A wanted type outside the number, string and date kinds cannot be cast to, so the
            // error names the 1-based position and the argument's type.
            if (!Attribute.isNumberType(want) && !Attribute.isStringType(want) && !Attribute.isDateType(want))
                throw new SQLException(UnityDriver.i18n.getString("Function.InvalidParameterType") + fn
                    + " (" + (i + 1) + ": " + Attribute.getTypeName(type) + ")");
            // TYPE_NUMBER is a category rather than a concrete type, so casts to it use DOUBLE: a
            // VARCHAR where a number is wanted becomes a cast to DOUBLE.
            params[i] = new F_Cast(params[i], type, want == Attribute.TYPE_NUMBER ? Types.DOUBLE : want);
        }
        return params;
    }

    /**
     * Checks all parameters against the types the function takes (see the four-argument form).
     *
     * @param fn function name, for the error text
     * @param paramTypes types the function takes
     * @param params parameter expressions
     * @return the parameters to use
     * @throws SQLException if there are too many parameters or one cannot be used
     */
    public static Expression[] validateTypes(String fn, int[] paramTypes, Expression[] params)
        throws SQLException
    {
        // Checks every element, so here none may be null, since getReturnType is called on each.
        return validateTypes(fn, paramTypes, params, params.length);
    }

    /**
     * Returns the function as text: its name and its arguments.
     */
    public String toString(Relation relation)
    {
        // Needs name and args set; the no-argument constructor leaves both null.
        StringBuilder out = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            // Null optional arguments are left out of the text.
            if (args[i] != null)
                out.append(i > 0 ? ", " : "").append(args[i].toString(relation));
        }
        return out.append(')').toString();
    }
}
