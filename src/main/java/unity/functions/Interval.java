/*
 * Represents INTERVAL amount unit. The unit name is looked up in a fixed table that gives a
 * Calendar field, and the node evaluates to its bare amount. Static helpers do the date work for
 * F_Adddate, F_Datesub and F_Day: toDate turns a value into a date, add moves a date by a field,
 * and dateType predicts the result type. dateType and add share one rule: TIME and TIMESTAMP keep
 * their type, and a DATE moved by hours, minutes or seconds becomes a TIMESTAMP.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.util.Convert;

/**
 * A time interval, INTERVAL value unit, added to or subtracted from a date by F_Adddate and
 * F_Datesub. It evaluates to its amount.
 */
public class Interval extends Expression
{
    private static final long serialVersionUID = 1L;

    /** Unit names by type code (0 is no unit). */
    private static final String[] TYPES = { null, "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND" };
    /** Calendar field of each unit. */
    private static final int[] FIELDS = { 0, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

    private Expression value;
    /**
     * Upper-case unit name from the table, used in the text.
     */
    private String type;
    /**
     * Calendar field of the unit; F_Adddate reads it through getField.
     */
    private int field;

    /**
     * Creates the interval.
     *
     * @param value expression giving the amount
     * @param type unit name, as given by typeName
     * @throws SQLException if the unit is unknown
     */
    public Interval(Expression value, String type) throws SQLException
    {
        // Matching ignores case; a null type finds the null slot at index 0 and an unknown name
        // gives -1, so both fail the check below.
        int code = Arrays.asList(TYPES).indexOf(type == null ? null : type.toUpperCase());
        if (code <= 0)
            throw new SQLException(UnityDriver.i18n.getString("Interval.InvalidType") + type);
        this.value = value;
        // Stores the table's spelling, so "day" prints as DAY.
        this.type = TYPES[code];
        field = FIELDS[code];
        // TYPE_INTERVAL lets this node match an interval parameter in validateTypes by equal type.
        returnType = Attribute.TYPE_INTERVAL;
    }

    /**
     * Returns the name of an interval unit.
     *
     * @param code unit type code, from 1
     * @return the unit name, or null for an unknown code
     */
    public static String typeName(int code)
    {
        // Codes index the same table as the constructor, so 1 is YEAR and 6 is SECOND; 0 and codes
        // out of range give null.
        return code > 0 && code < TYPES.length ? TYPES[code] : null;
    }

    /**
     * Returns the amount of the interval.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        // Only the amount; callers get the unit separately through getField.
        return value.evaluate(t);
    }

    /**
     * Returns the Calendar field of the unit.
     *
     * @return a Calendar field
     */
    int getField()
    {
        return field;
    }

    /**
     * Returns the interval as text.
     */
    public String toString(Relation relation)
    {
        return "INTERVAL " + value.toString(relation) + " " + type;
    }

    /**
     * Returns the type of a date of the given type moved by a unit: TIMESTAMP for a DATE (or a
     * value that is not a date) moved by hours, minutes or seconds, else the date's type (DATE
     * for a value that is not a date).
     */
    static int dateType(int type, int field)
    {
        if (type == Types.TIMESTAMP || type == Types.TIME)
            return type;
        // Calendar numbers HOUR_OF_DAY, MINUTE and SECOND above YEAR, MONTH and DAY_OF_MONTH, so a
        // DATE plus days stays DATE and a DATE plus hours becomes TIMESTAMP.
        return field >= Calendar.HOUR_OF_DAY ? Types.TIMESTAMP : Types.DATE;
    }

    /**
     * Returns a value as a date; text is read as a DATE.
     *
     * @param v a non-null value
     * @return the date
     * @throws SQLException if the value is not a date
     */
    static java.util.Date toDate(Object v) throws SQLException
    {
        // Any java.util.Date, including Time and Timestamp, is used as is; other values go through
        // Convert to DATE.
        return v instanceof java.util.Date ? (java.util.Date) v : (java.util.Date) Convert.convertObject(v, Types.DATE);
    }

    /**
     * Moves a date by an amount of a unit, keeping its class (a DATE moved by a time unit becomes a
     * TIMESTAMP).
     *
     * @param date a non-null date
     * @param field Calendar field of the unit
     * @param amount amount to add (negative to subtract)
     * @return the moved date
     * @throws SQLException if the value is not a date
     */
    static Object add(Object date, int field, int amount) throws SQLException
    {
        java.util.Date d = toDate(date);
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.add keeps the day within the new month, so adding 1 MONTH to day 31 before a
        // 30-day month lands on day 30.
        c.add(field, amount);
        long ms = c.getTimeInMillis();
        // Checked before the field test, so a TIME stays a TIME even when moved by days.
        if (d instanceof Time)
            return new Time(ms);
        // A DATE moved by a time unit becomes a TIMESTAMP so that the hours are kept, matching
        // dateType.
        if (d instanceof Timestamp || field >= Calendar.HOUR_OF_DAY)
            return new Timestamp(ms);
        return new java.sql.Date(ms);
    }
}
