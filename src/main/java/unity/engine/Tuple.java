/*
 * Holds one row as a value array and converts it to and from a self-describing byte form. That
 * byte form is cached in bytes. setBytes and read fill the cache, and every method that hands out
 * or changes the values clears it, so a cached form never outlives the values it encodes. The
 * static helpers compareValues and keyValue give one ordering and one equality for values of mixed
 * classes. Under them, an Integer 3 and a Double 3.0 sort and hash alike. mergeTuple builds join
 * output from two input tuples.
 */
package unity.engine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import unity.predicates.Predicate;

/**
 * A row: an array of values described by a relation.<P>
 *
 * A tuple also has a byte form, used by the hash join to store rows in memory and on disk. It is
 * a 4-byte value count followed, for each value, by a 4-byte type code: java.sql.Types.NULL (0)
 * for a null value, which ends the entry; otherwise the java.sql.Types code of the value's class,
 * a 4-byte length and the value encoded by Attribute.convertToBytes with that code. Values of a
 * class that code does not give back (Boolean, byte[], ...) are written with Java serialization
 * under java.sql.Types.JAVA_OBJECT. The type is taken from each value, not from the relation, so a
 * tuple without a relation can be stored and a column may hold values of different classes. In a
 * partition file each tuple is preceded by its 4-byte length (see read).
 */
public class Tuple implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Object[] values;
    private Relation relation;
    /** Byte form of the values, kept while the values are unchanged since setBytes/read. */
    private byte[] bytes;
    /** 1 when the tuple is a null tuple (a join key is null) that can match nothing, else 0. */
    private int status;

    /**
     * Creates an empty tuple with no relation.
     */
    public Tuple()
    {
    }

    /**
     * Creates a tuple for a relation, with one null value per attribute.
     *
     * @param r relation of the tuple
     */
    public Tuple(Relation r)
    {
        relation = r;
        if (r != null)
            values = new Object[r.getNumAttributes()];
    }

    /**
     * Creates a tuple holding the given values.
     *
     * @param vals values (kept, not copied)
     * @param r relation of the tuple
     */
    public Tuple(Object[] vals, Relation r)
    {
        values = vals;
        relation = r;
    }

    /**
     * Returns the value array itself, which the caller may change.
     *
     * @return the values
     */
    public Object[] getValues()
    {
        // The cache is dropped because the caller gets the live array and may change it without
        // going through setObject.
        bytes = null;
        return values;
    }

    /**
     * Replaces the value array.
     *
     * @param vals new values (kept, not copied)
     */
    public void setValues(Object[] vals)
    {
        values = vals;
        bytes = null;
    }

    /**
     * Returns a value.
     *
     * @param index position, starting at 0
     * @return the value
     */
    public Object getObject(int index)
    {
        return values[index];
    }

    /**
     * Sets a value.
     *
     * @param index position, starting at 0
     * @param value the value
     */
    public void setObject(int index, Object value)
    {
        values[index] = value;
        bytes = null;
    }

    /**
     * Returns a value as a string.
     *
     * @param index position, starting at 0
     * @return the value's text, or null for a null value
     */
    public String getString(int index)
    {
        return values[index] == null ? null : values[index].toString();
    }

    /**
     * Returns the relation describing the values.
     *
     * @return the relation, possibly null
     */
    public Relation getRelation()
    {
        return relation;
    }

    /**
     * Sets the relation describing the values.
     *
     * @param r the relation
     */
    public void setRelation(Relation r)
    {
        relation = r;
    }

    /**
     * Returns the status: 1 for a null tuple (a join key value is null), else 0.
     *
     * @return the status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Sets the status: 1 for a null tuple (a join key value is null), else 0.
     *
     * @param s the status
     */
    public void setStatus(int s)
    {
        status = s;
    }

    /**
     * Returns the byte form of the values (see the class description).
     *
     * @return the bytes
     * @throws SQLException if a value cannot be encoded
     */
    public byte[] getBytes() throws SQLException
    {
        if (bytes != null)
            return bytes;
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // A tuple with no value array encodes as a count of 0 and nothing else, and decodes to
            // an empty array.
            int n = values == null ? 0 : values.length;
            out.writeInt(n);
            for (int i = 0; i < n; i++)
            {
                int type = getCodeType(values[i]);
                out.writeInt(type);
                // A null entry is only its type code, with no length. setBytes relies on this by
                // reading a length only for non-null codes.
                if (type != Types.NULL)
                {
                    byte[] b = type == Types.JAVA_OBJECT ? serialize(values[i])
                            : Attribute.convertToBytes(type, values[i]);
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
            return buf.toByteArray();
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Sets the values from their byte form (see the class description).
     *
     * @param b the bytes, as returned by getBytes
     * @throws SQLException if a value cannot be decoded
     */
    public void setBytes(byte[] b) throws SQLException
    {
        ByteBuffer in = ByteBuffer.wrap(b);
        // The first 4 bytes give the number of values. Entries that stay unread stay null, which
        // matches how getBytes wrote them.
        Object[] vals = new Object[in.getInt()];
        for (int i = 0; i < vals.length; i++)
        {
            int type = in.getInt();
            if (type != Types.NULL)
            {
                int len = in.getInt();
                // Both decoders start reading at the current position. The buffer is then moved
                // past the entry by the stored length, so the next type code is read at the right
                // offset.
                vals[i] = type == Types.JAVA_OBJECT ? deserialize(b, in.position(), len)
                        : Attribute.convertToObject(b, in.position(), type);
                in.position(in.position() + len);
            }
        }
        values = vals;
        // The given array becomes the cached byte form, so a later getBytes returns this same
        // array without encoding again.
        bytes = b;
    }

    /**
     * Reads the next tuple of a partition file: a 4-byte length, then the tuple's byte form.
     *
     * @param in the file
     * @return false at the end of the file
     * @throws SQLException if reading fails
     */
    public boolean read(BufferedInputStream in) throws SQLException
    {
        try
        {
            DataInputStream din = new DataInputStream(in);
            byte[] b;
            try
            {
                // Running out of bytes while reading the length is the normal end of the file.
                // Running out inside readFully instead throws an EOFException, which is an
                // IOException and so becomes an SQLException.
                b = new byte[din.readInt()];
            }
            catch (EOFException e)
            {
                return false;
            }
            din.readFully(b);
            setBytes(b);
            return true;
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Sets this tuple to the values of left followed by the values of right.
     *
     * @param left tuple whose values come first
     * @param right tuple whose values follow
     * @param out relation of the merged tuple
     * @param newArray true to place the values in a new array, false to reuse this tuple's array
     * when it has the right size
     */
    public void mergeTuple(Tuple left, Tuple right, Relation out, boolean newArray)
    {
        // Both input tuples must have a value array. For example, with 2 left values and 3 right
        // values, an existing array of length 5 is overwritten in place unless newArray is true.
        int n = left.values.length, m = right.values.length;
        if (newArray || values == null || values.length != n + m)
            values = new Object[n + m];
        System.arraycopy(left.values, 0, values, 0, n);
        System.arraycopy(right.values, 0, values, n, m);
        relation = out;
        bytes = null;
        // A merged tuple is always a normal tuple, even if this tuple had been marked as a null
        // tuple before.
        status = 0;
    }

    /**
     * Returns the java.sql.Types code under which a value is encoded.
     */
    private static int getCodeType(Object v)
    {
        // The order of the checks matters. Timestamp and Time are tested before java.util.Date,
        // because both are subclasses of it, while a java.sql.Date falls through to DATE.
        if (v == null) return Types.NULL;
        if (v instanceof Integer) return Types.INTEGER;
        if (v instanceof Long) return Types.BIGINT;
        if (v instanceof Short) return Types.SMALLINT;
        if (v instanceof Double) return Types.DOUBLE;
        if (v instanceof Float) return Types.REAL;
        if (v instanceof BigDecimal) return Types.DECIMAL;
        if (v instanceof java.sql.Timestamp) return Types.TIMESTAMP;
        if (v instanceof java.sql.Time) return Types.TIME;
        if (v instanceof java.util.Date) return Types.DATE;
        if (v instanceof List) return Types.ARRAY;
        // Strings, and any value that cannot be serialized, are handed to Attribute.convertToBytes
        // under VARCHAR. Other serializable classes, such as Boolean or Byte, go through Java
        // serialization.
        if (v instanceof String || !(v instanceof Serializable)) return Types.VARCHAR;
        return Types.JAVA_OBJECT;
    }

    private static byte[] serialize(Object v) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buf);
        out.writeObject(v);
        // Closing flushes the object stream's buffered data, so that toByteArray returns the whole
        // object.
        out.close();
        return buf.toByteArray();
    }

    private static Object deserialize(byte[] b, int offset, int len) throws SQLException
    {
        try
        {
            // Only the len bytes of this entry are exposed to the object stream, so it cannot read
            // into the next entry.
            return new ObjectInputStream(new ByteArrayInputStream(b, offset, len)).readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Compares two values: nulls first, numbers by value whatever their classes, other values
     * after Predicate.convertTypes through Comparable (by their text if not comparable).
     *
     * @param a first value
     * @param b second value
     * @return negative, zero or positive as a is less than, equal to or greater than b
     * @throws SQLException if the values cannot be converted for comparison
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compareValues(Object a, Object b) throws SQLException
    {
        // Nulls sort first. For example, compareValues(null, 5) is -1, compareValues(5, null) is
        // 1, and two nulls are equal.
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        // Numbers of the same class skip this step and use their own compareTo below. Mixed
        // classes are compared as BigDecimal, so Integer 3 against Double 3.0 gives 0, because
        // BigDecimal.compareTo ignores scale.
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass())
        {
            try
            {
                return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b));
            }
            catch (NumberFormatException e)
            { // NaN or infinity
                // The text of NaN or an infinity cannot be parsed as a BigDecimal, so those fall
                // back to Double.compare, which places NaN above positive infinity.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
        }
        Object[] ops = Predicate.convertTypes(a, b);
        try
        {
            // Values that are not Comparable, or whose compareTo rejects the other operand's
            // class, fall through to comparing their text.
            if (ops[0] instanceof Comparable)
                return ((Comparable) ops[0]).compareTo(ops[1]);
        }
        catch (ClassCastException e)
        { // compared by text below
        }
        return ops[0].toString().compareTo(ops[1].toString());
    }

    /**
     * Returns the form of a value used as a hash or grouping key: numbers become a BigDecimal
     * without trailing zeros, so numbers that compare equal are equal keys; other values are kept.
     *
     * @param v the value
     * @return its key form
     */
    public static Object keyValue(Object v)
    {
        if (!(v instanceof Number))
            return v;
        try
        {
            // Stripping the zeros is needed because BigDecimal.equals and hashCode depend on
            // scale. For example, Integer 5 gives 5 and Double 5.0 gives 5.0, and after stripping
            // both are 5, so they match in a HashSet.
            return toBigDecimal((Number) v).stripTrailingZeros();
        }
        catch (NumberFormatException e)
        {
            // NaN and infinite values cannot become a BigDecimal, so they are kept in their own
            // class.
            return v;
        }
    }

    private static BigDecimal toBigDecimal(Number n)
    {
        // Going through toString keeps every digit of a Long. It also gives a Double or Float its
        // short decimal text, so 0.1 becomes 0.1 rather than its exact binary expansion.
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }
}
