/*
 * Subtracts from a date in one of two ways, chosen once at construction from the second argument.
 * With an Interval or a number, it calls F_Adddate.add with sign -1. With a date-typed argument,
 * it returns the whole days between the two dates as an INTEGER.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Tuple;

/**
 * A date minus an interval or a number of days, giving a date, or a date minus a date, giving the
 * number of days between them.
 */
public class F_Datesub extends F_Adddate
{
    private static final long serialVersionUID = 1L;

    /** True when the second argument is a date. */
    private boolean dateDiff;

    /**
     * Creates the function.
     *
     * @param date the date
     * @param interval an Interval, a number of days or a date
     */
    public F_Datesub(Expression date, Expression interval)
    {
        super("DATESUB", date, interval);
        // Decided from the declared type, not the value, so a date-typed column takes the
        // difference path on every row.
        dateDiff = !(interval instanceof Interval) && Attribute.isDateType(interval.getReturnType());
        if (dateDiff)
            returnType = Types.INTEGER;
    }

    /**
     * Returns the date moved back by the interval, or the days between two dates.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        Object a = args[0].evaluate(t);
        if (!dateDiff)
            return add(a, t, -1);
        Object b = args[1].evaluate(t);
        if (a == null || b == null)
            return null;
        // Difference of epoch days: a first date 10 days after the second gives 10, and 10 days
        // before gives -10.
        return (int) (day(a) - day(b));
    }

    private static long day(Object date) throws SQLException
    {
        // Going through java.sql.Date to LocalDate in the default time zone drops the time of day,
        // so only calendar days count.
        return new java.sql.Date(Interval.toDate(date).getTime()).toLocalDate().toEpochDay();
    }
}
