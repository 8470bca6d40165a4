/*
 * Encodes ints, longs, shorts, floats, doubles and length-prefixed strings into big-endian byte
 * arrays and decodes them back, and coerces a value to the Java class of a java.sql.Types code.
 * The readers take an array and an offset and do no bounds checks, so a short array throws
 * ArrayIndexOutOfBoundsException. The length-prefixed readers share an AtomicInteger cursor that
 * skipLen moves past each value, so several values can be read in turn from one buffer.
 * convertObject goes through the private helpers toBigDecimal, whole, toBoolean and toMillis, and
 * turns any RuntimeException they raise into an SQLException.
 */
package unity.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import unity.jdbc.UnityDriver;

/**
 * Converts values to and from bytes (big-endian) and between the Java classes of the SQL types.
 * A string written with toByteWithLen has a length prefix of one byte for fewer than 128 bytes of
 * UTF-8 text, else of four bytes with the top bit set.
 */
public class Convert {

    /** Reads a 4-byte int. */
    public static int toInt(byte[] b, int offset) {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
        // into the higher bytes; e.g. bytes 00 00 01 FF give 256 + 255 = 511, not -1.
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /** Reads an 8-byte long. */
    public static long toLong(byte[] b, int offset) {
        // The low word is masked with 0xffffffffL so its sign bit is not copied across the upper
        // 32 bits; e.g. a low word of 0x80000000 adds 2147483648 instead of overwriting the high
        // word with ones.
        return ((long) toInt(b, offset) << 32) | (toInt(b, offset + 4) & 0xffffffffL);
    }

    /** Reads a 2-byte short. */
    public static short toShort(byte[] b, int offset) {
        // The shift and OR happen in int and the cast keeps the low 16 bits, so bytes FF FE give
        // -2.
        return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
    }

    /** Reads a 4-byte float. */
    public static float toFloat(byte[] b, int offset) {
        return Float.intBitsToFloat(toInt(b, offset));
    }

    /** Reads an 8-byte double. */
    public static double toDouble(byte[] b, int offset) {
        return Double.longBitsToDouble(toLong(b, offset));
    }

    /** Reads a decimal written as len bytes of text at offset. Throws if they are not a number. */
    public static BigDecimal toBigDecimal(byte[] b, int len, int offset) {
        // Only len bytes from offset are decoded, so the text needs no terminator; e.g. the bytes
        // of 12.50 give a BigDecimal with scale 2.
        return new BigDecimal(new String(b, offset, len, StandardCharsets.UTF_8));
    }

    /** Reads a string written by toByteWithLen at offset. */
    public static String toStringWithLen(byte[] b, int offset) {
        // The cursor is created here and thrown away, so this caller does not learn where the
        // string ended.
        return toStringWithLen(b, new AtomicInteger(offset));
    }

    /** Reads a string written by toByteWithLen at pos and moves pos past it. */
    public static String toStringWithLen(byte[] b, AtomicInteger pos) {
        // skipLen has already moved pos past the value, so pos.get() - start is the byte length of
        // the text.
        int start = skipLen(b, pos);
        return new String(b, start, pos.get() - start, StandardCharsets.UTF_8);
    }

    /** Reads bytes written by toByteWithLen at pos and moves pos past them. */
    public static byte[] toBytesWithLen(byte[] b, AtomicInteger pos) {
        int start = skipLen(b, pos);
        // The value is copied out, so the returned array shares no storage with b.
        return Arrays.copyOfRange(b, start, pos.get());
    }

    /** Reads the length prefix at pos, moves pos past the value and returns where the value starts. */
    private static int skipLen(byte[] b, AtomicInteger pos) {
        int offset = pos.get();
        int len;
        // A non-negative first byte is the one-byte prefix, covering lengths 0 to 127; a negative
        // one has its top bit set and starts the four-byte form.
        if (b[offset] >= 0) {
            len = b[offset];
            offset++;
        } else {
            // Clearing the top bit, which only marks the long form, leaves the length; e.g. prefix
            // 80 00 00 C8 gives 200, and the value starts 4 bytes later.
            len = toInt(b, offset) & 0x7fffffff;
            offset += 4;
        }
        // The cursor is left on the byte after the value so the next read starts there.
        pos.set(offset + len);
        return offset;
    }

    /** Writes an int in 4 bytes. */
    public static byte[] toByte(int value) {
        // Allocates exactly the width of the type and delegates to the in-place writer at offset
        // 0.
        byte[] b = new byte[4];
        toByte(value, b, 0);
        return b;
    }

    /** Writes a long in 8 bytes. */
    public static byte[] toByte(long value) {
        byte[] b = new byte[8];
        toByte(value, b, 0);
        return b;
    }

    /** Writes a short in 2 bytes. */
    public static byte[] toByte(short value) {
        byte[] b = new byte[2];
        toByte(value, b, 0);
        return b;
    }

    /** Writes a float in 4 bytes. */
    public static byte[] toByte(float value) {
        // Writes the raw IEEE 754 bits; floatToIntBits folds every NaN into one bit pattern, so
        // toFloat reads back the canonical NaN.
        return toByte(Float.floatToIntBits(value));
    }

    /** Writes a double in 8 bytes. */
    public static byte[] toByte(double value) {
        return toByte(Double.doubleToLongBits(value));
    }

    /** Returns the bytes of a string in the platform charset, with no length. */
    public static byte[] toByte(String value) {
        return value.getBytes();
    }

    /** Writes an int into b at offset. */
    public static void toByte(int value, byte[] b, int offset) {
        // Unsigned shifts take the bytes from most to least significant, and each byte cast keeps
        // the low 8 bits.
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    /** Writes a long into b at offset. */
    public static void toByte(long value, byte[] b, int offset) {
        // High word first, matching toLong, which reads the first four bytes as the upper half.
        toByte((int) (value >>> 32), b, offset);
        toByte((int) value, b, offset + 4);
    }

    /** Writes a short into b at offset. */
    public static void toByte(short value, byte[] b, int offset) {
        b[offset] = (byte) (value >>> 8);
        b[offset + 1] = (byte) value;
    }

    /** Writes a string as its UTF-8 bytes after a length prefix. */
    public static byte[] toByteWithLen(String value) {
        return toByteWithLen(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes bytes with the length prefix of a string. */
    public static byte[] toByteWithLen(byte[] text) {
        // A length below 128 fits in one byte with a clear top bit; anything longer takes four
        // bytes, e.g. 200 bytes of text give prefix 80 00 00 C8 and a 204-byte array.
        int prefix = text.length < 128 ? 1 : 4;
        byte[] b = new byte[prefix + text.length];
        if (prefix == 1) b[0] = (byte) text.length;
        else toByte(text.length | 0x80000000, b, 0);
        System.arraycopy(text, 0, b, prefix, text.length);
        return b;
    }

    /**
     * Converts a value to the Java class that JDBC maps the java.sql.Types code to. Null stays
     * null; a type with no listed class returns the value unchanged.
     * @throws SQLException if the value cannot be converted
     */
    public static Object convertObject(Object value, int sqlType) throws SQLException {
        // Null returns before the switch, so no type code ever turns null into a default value.
        if (value == null) return null;
        try {
            switch (sqlType) {
                // The exact-value methods throw ArithmeticException on overflow, which the catch
                // turns into an SQLException; e.g. 3.9 becomes 3 for INTEGER, but 3000000000
                // fails.
                case Types.INTEGER: return Integer.valueOf(whole(value).intValueExact());
                case Types.BIGINT: return Long.valueOf(whole(value).longValueExact());
                case Types.SMALLINT: return Short.valueOf(whole(value).shortValueExact());
                case Types.TINYINT: return Byte.valueOf(whole(value).byteValueExact());
                case Types.DOUBLE:
                // DOUBLE and FLOAT both give a Double; passing through BigDecimal lets numeric
                // text and Boolean values convert as well.
                case Types.FLOAT: return Double.valueOf(toBigDecimal(value).doubleValue());
                case Types.REAL: return Float.valueOf(toBigDecimal(value).floatValue());
                case Types.DECIMAL:
                case Types.NUMERIC: return toBigDecimal(value);
                case Types.CHAR:
                case Types.VARCHAR:
                // Byte arrays are decoded as UTF-8; any other value uses its toString, so the
                // number 5 becomes the text 5.
                case Types.LONGVARCHAR: return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
                case Types.BIT:
                case Types.BOOLEAN: return toBoolean(value);
                case Types.DATE: return new java.sql.Date(toMillis(value));
                case Types.TIME: return new java.sql.Time(toMillis(value));
                case Types.TIMESTAMP:
                    // An existing Timestamp is returned as is so its nanoseconds survive; building
                    // a new one from toMillis would drop everything below a millisecond.
                    if (value instanceof java.sql.Timestamp) return value;
                    return new java.sql.Timestamp(toMillis(value));
                case Types.BINARY:
                case Types.VARBINARY:
                // Non-byte values are encoded from their text as UTF-8, the reverse of the
                // character branch.
                case Types.LONGVARBINARY: return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
                // Types with no case here, such as OTHER or ARRAY, get the value back unconverted.
                default: return value;
            }
        } catch (RuntimeException e) {
            // Catching RuntimeException covers NumberFormatException, ArithmeticException and the
            // helpers' IllegalArgumentException; the message carries the value and the numeric
            // type code.
            throw new SQLException(UnityDriver.i18n.getString("Convert.ConversionError") + value + " (" + sqlType + ")");
        }
    }

    /** The whole part of a number, as JDBC getters truncate. */
    private static BigDecimal whole(Object value) {
        // RoundingMode.DOWN truncates toward zero, so -2.7 becomes -2, not -3.
        return toBigDecimal(value).setScale(0, RoundingMode.DOWN);
    }

    /** A number from a Number, Boolean or numeric text. */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        // BigDecimal.valueOf uses the shortest decimal text of the double, so 0.1 stays 0.1
        // instead of its full binary expansion.
        if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
        // Other Number types are parsed from their text, which keeps the exact value of integer
        // types.
        if (value instanceof Number) return new BigDecimal(value.toString());
        // The text is trimmed because BigDecimal rejects surrounding spaces; non-numeric text
        // throws NumberFormatException.
        if (value instanceof String) return new BigDecimal(((String) value).trim());
        // Any other class, such as a Date, is not a number; this exception reaches the catch in
        // convertObject.
        throw new IllegalArgumentException();
    }

    /** A boolean from a Boolean, a Number (non-zero is true) or the text true/false/1/0/y/n. */
    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // The comparison is done in double, so 0.5 is true and both 0 and -0.0 are false.
        if (value instanceof Number) return Boolean.valueOf(((Number) value).doubleValue() != 0);
        // Case and surrounding spaces are ignored, so " Yes " is true.
        String s = value.toString().trim().toLowerCase();
        if (s.equals("true") || s.equals("1") || s.equals("y") || s.equals("yes")) return Boolean.TRUE;
        if (s.equals("false") || s.equals("0") || s.equals("n") || s.equals("no")) return Boolean.FALSE;
        // Text outside the listed words, such as maybe, fails the conversion.
        throw new IllegalArgumentException();
    }

    /** Epoch milliseconds from a date, a number or a date text. */
    private static long toMillis(Object value) {
        if (value instanceof java.util.Date) return ((java.util.Date) value).getTime();
        // A number is taken as epoch milliseconds already; longValue drops any fraction.
        if (value instanceof Number) return ((Number) value).longValue();
        // StringFunc.convertStringToDate returns null instead of throwing, so that null is turned
        // into an exception here.
        java.util.Date d = StringFunc.convertStringToDate(value.toString());
        if (d == null) throw new IllegalArgumentException();
        return d.getTime();
    }
}
