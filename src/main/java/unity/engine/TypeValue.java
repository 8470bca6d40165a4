package unity.engine;

/**
 * Holds a value parsed from a string together with the java.sql.Types code found for it
 * (filled by Attribute.getTypeByString).
 */
public class TypeValue
{
    /** The parsed value (Integer, Long, Double, Timestamp, or the original String). */
    public Object value;

    /** The java.sql.Types code of the value. */
    public int type;
}
