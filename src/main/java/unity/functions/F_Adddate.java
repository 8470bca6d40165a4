/*
 * Adds an interval to a date: the second argument is either an Interval, whose Calendar unit is
 * used, or a plain number counted in days. The result type is fixed at construction from the
 * date's type and the unit. Evaluation goes through add, which F_Datesub also calls with sign -1
 * to subtract.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import unity.engine.Attribute;
import unity.engine.Tuple;

/**
 * A date plus an interval (date + INTERVAL n unit, or ADDDATE(date, interval or days)).
 */
public class F_Adddate extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param date the date
     * @param interval an Interval, or a number of days
     */
    public F_Adddate(Expression date, Expression interval)
    {
        this("ADDDATE", date, interval);
    }

    /**
     * Creates a function of a date and an interval.
     */
    F_Adddate(String name, Expression date, Expression interval)
    {
        super(name, date, interval);
        // Runs after super so that args is set, since unit() reads args[1]; a DATE plus INTERVAL 3
        // HOUR is typed TIMESTAMP.
        returnType = Interval.dateType(date.getReturnType(), unit());
    }

    /**
     * Returns the types of the parameters: a date and an interval (or number of days).
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.DATE, Attribute.TYPE_INTERVAL };
    }

    /**
     * Returns the date moved forward by the interval.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        return add(args[0].evaluate(t), t, 1);
    }

    /**
     * Moves a date by the interval argument.
     *
     * @param date the date, or null
     * @param t row the interval is evaluated on
     * @param sign 1 to add, -1 to subtract
     * @return the moved date, null if the date or the amount is null
     * @throws SQLException if a value cannot be used
     */
    Object add(Object date, Tuple t, int sign) throws SQLException
    {
        // The amount is evaluated even when the date is null, so its exceptions still surface.
        Object amount = args[1].evaluate(t);
        if (date == null || amount == null)
            return null;
        // intValue drops any fraction, and the sign flips the amount: INTERVAL 5 DAY with sign -1
        // moves by -5 days.
        return Interval.add(date, unit(), sign * Arithmetic.toNumber(amount).intValue());
    }

    private int unit()
    {
        // A second argument that is not an Interval means a number of days.
        return args[1] instanceof Interval ? ((Interval) args[1]).getField() : Calendar.DAY_OF_MONTH;
    }
}
