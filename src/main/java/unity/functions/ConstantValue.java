/*
 * Holds a fixed value that evaluate returns for every row. The constructor removes the quotes from
 * a quoted literal and takes the type from the value's class. setReturnType can later turn a plain
 * java.util.Date into the JDBC class that matches a date type.
 */
package unity.functions;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A constant. A string literal given with its single quotes holds the text between them (with ''
 * read as '); the type is that of the value's class until it is set.
 */
public class ConstantValue extends Expression
{
    private static final long serialVersionUID = 1L;

    private Object value;

    /**
     * Creates the constant.
     *
     * @param value the value, a quoted string literal, or null
     */
    public ConstantValue(Object value)
    {
        if (value instanceof String)
        {
            String s = (String) value;
            // For example, 'it''s' becomes it's. A string shorter than 2 characters, or one not
            // enclosed in quotes, is kept as it is.
            if (s.length() >= 2 && s.charAt(0) == '\'' && s.endsWith("'"))
                value = s.substring(1, s.length() - 1).replace("''", "'");
        }
        this.value = value;
        returnType = Attribute.getType(value);
    }

    /**
     * Sets the type; a date value then becomes the JDBC class of a DATE, TIME or TIMESTAMP.
     */
    public void setReturnType(int type)
    {
        super.setReturnType(type);
        // The test is for the exact class, so a value that is already a java.sql date class is
        // left unchanged.
        if (value != null && value.getClass() == java.util.Date.class && Attribute.isDateType(type))
        {
            long ms = ((java.util.Date) value).getTime();
            // A date type other than DATE or TIME becomes a Timestamp, carrying the same
            // milliseconds.
            value = type == Types.DATE ? new java.sql.Date(ms) : type == Types.TIME ? new Time(ms) : new Timestamp(ms);
        }
    }

    /**
     * Returns the value.
     */
    public Object evaluate(Tuple t)
    {
        return value;
    }

    /**
     * Returns the bare value as text.
     */
    public String toString(Relation relation)
    {
        return String.valueOf(value);
    }
}
