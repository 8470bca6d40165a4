/*
 * Returns the day of the month of a date argument as an INTEGER from 1 to 31, or null for null.
 * Interval.toDate turns the value into a date, reading text as a DATE, and a default-zone Calendar
 * reads the day.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import unity.engine.Tuple;

/**
 * DAY(date) (also DAYOFMONTH): the day of the month, 1 to 31.
 */
public class F_Day extends Function
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the function.
     *
     * @param expr the date
     */
    public F_Day(Expression expr)
    {
        super("DAY", expr);
        returnType = Types.INTEGER;
    }

    /**
     * Returns the types of the parameters: a date.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        return new int[] { Types.DATE };
    }

    /**
     * Returns the day of the month of the date.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        if (v == null)
            return null;
        // A new Calendar for each row avoids sharing mutable calendar state between calls.
        Calendar c = Calendar.getInstance();
        c.setTime(Interval.toDate(v));
        return c.get(Calendar.DAY_OF_MONTH);
    }
}
