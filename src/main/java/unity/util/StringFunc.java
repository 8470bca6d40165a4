/*
 * Builds and compares the keys under which identifiers are looked up, and rewrites or formats SQL
 * text and values. idHashKey joins the parts, splits them again with divideId so dots inside parts
 * also split, and lower-cases each unquoted part; generateDelimitedNames, equalIds and the
 * delimiter helpers follow the same rule that a part in double quotes keeps its case. The SQL
 * helpers replace a trailing LIMIT, quote literals and turn LIKE patterns into regular
 * expressions, and convertStringToDate parses date texts for Convert.
 */
package unity.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import unity.parser.uqlConstants;
import unity.query.LimitInfo;

/**
 * String functions for identifiers and SQL text.
 * Identifier keys: every name used to look up a database, table or field goes through idHashKey.
 * A key is the dotted list of the name's parts; a part in double quotes keeps its text and case,
 * any other part is lower-cased.
 */
public class StringFunc {

    /** Date formats tried by convertStringToDate, longest first. */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"};

    /** The grammar's token images: a keyword stands as "keyword", with its quotes. */
    private static final Set<String> TOKENS = new HashSet<String>(Arrays.asList(uqlConstants.tokenImage));

    /** A trailing LIMIT n [OFFSET m] clause, with an optional terminator. */
    private static final Pattern LIMIT_CLAUSE = Pattern.compile("(?is)\\s+LIMIT\\s+\\d+(\\s+OFFSET\\s+\\d+)?\\s*;?\\s*$");

    /**
     * One generator shared by every call of randomString.
     */
    private static final Random random = new Random();

    /**
     * Returns the lookup key of an identifier given as parts. Parts may hold dots themselves, so
     * idHashKey({"a.b"}) equals idHashKey({"a","b"}). Null parts are skipped.
     */
    public static String idHashKey(String[] ids) {
        // Joining and then re-splitting makes the key independent of how the caller grouped the
        // parts.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            // Skipping null parts makes {null, "T"} and {"T"} give the same key, t.
            if (ids[i] == null) continue;
            if (joined.length() > 0) joined.append('.');
            joined.append(ids[i]);
        }
        String[] parts = divideId(joined.toString());
        StringBuilder key = new StringBuilder(joined.length());
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) key.append('.');
            // e.g. Db and "MyTable" give db."MyTable"; the quotes stay in the key, so a quoted
            // name never collides with the lower-cased key of an unquoted one.
            key.append(isDelimited(parts[i], '"') ? parts[i] : parts[i].toLowerCase());
        }
        return key.toString();
    }

    /**
     * Returns the lookup key of the parts ids[start..end).
     */
    public static String idHashKey(String[] ids, int start, int end) {
        // end is exclusive; start greater than end gives a negative size and throws
        // NegativeArraySizeException.
        String[] part = new String[end - start];
        System.arraycopy(ids, start, part, 0, end - start);
        return idHashKey(part);
    }

    /**
     * Splits a dotted identifier into its parts. Dots inside double quotes do not split; the quotes
     * stay on the parts.
     */
    public static String[] divideId(String id) {
        ArrayList<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c == '"') {
                // Each double quote toggles the state, so a doubled quote inside a quoted part
                // toggles twice and the part stays quoted.
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                parts.add(id.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last dot is always added, so a string with no dot gives one part and
        // a trailing dot gives an empty last part; e.g. a."b.c".d gives a, "b.c" and d.
        parts.add(id.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns the keys of every quoted and unquoted spelling of the parts ids[start..end), the
     * plain spelling first.
     */
    public static String[] generateDelimitedNames(String[] ids, int start, int end) {
        int n = end - start;
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        // Each bit of mask decides the quoting of one part, giving 2^n spellings; e.g. parts A and
        // B give the keys a.b, "A".b, a."B" and "A"."B" in that order.
        for (int mask = 0; mask < (1 << n); mask++) {
            String[] parts = new String[n];
            for (int i = 0; i < n; i++) {
                // Existing quotes are stripped first so the mask bit alone decides how each part
                // is quoted.
                String base = undelimitName(ids[start + i], '"');
                parts[i] = ((mask >> i) & 1) == 1 ? delimitName(base) : base;
            }
            // The LinkedHashSet keeps insertion order, so the mask-0 plain spelling stays first
            // and a repeated key appears once.
            keys.add(idHashKey(parts));
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Returns true if the name starts and ends with the delimiter.
     */
    public static boolean isDelimited(String name, char delimiter) {
        // Fewer than two characters cannot hold both an opening and a closing delimiter, so a lone
        // quote is not delimited.
        if (name == null || name.length() < 2) return false;
        // Only [ has a different closing character; every other delimiter closes with itself.
        char close = delimiter == '[' ? ']' : delimiter;
        return name.charAt(0) == delimiter && name.charAt(name.length() - 1) == close;
    }

    /**
     * Removes the delimiters around a name, if it has them.
     */
    public static String undelimitName(String name, char delimiter) {
        if (!isDelimited(name, delimiter)) return name;
        return name.substring(1, name.length() - 1);
    }

    /**
     * Puts a name in double quotes. A name already in double quotes is returned as is.
     */
    public static String delimitName(String name) {
        if (name == null || isDelimited(name, '"')) return name;
        return '"' + name + '"';
    }

    /**
     * Puts a name in the given delimiter, replacing any double quotes around it.
     */
    public static String delimitName(String name, char delimiter) {
        if (name == null) return null;
        char close = delimiter == '[' ? ']' : delimiter;
        // e.g. "Order" with [ gives [Order]; a name in any other delimiters keeps them inside the
        // new ones.
        return delimiter + undelimitName(name, '"') + close;
    }

    /**
     * Returns true if the bare name is not a regular identifier or is a keyword of the grammar, so
     * it must be quoted in SQL.
     */
    public static boolean delimitedIdentifier(String name) {
        // The name is lower-cased and wrapped in double quotes to match the form of the token
        // images; a name such as 2col or my-name already fails the regular-identifier pattern.
        return !name.matches("[A-Za-z_][A-Za-z0-9_]*")
            || TOKENS.contains('"' + name.toLowerCase() + '"');
    }

    /**
     * Compares two identifiers: unquoted names ignore case, two quoted names must match exactly.
     * A null name equals only null.
     */
    public static boolean equalIds(String id1, String id2) {
        // With a null on either side, id1 == id2 is true only when both are null.
        if (id1 == null || id2 == null) return id1 == id2;
        String u1 = undelimitName(id1, '"'), u2 = undelimitName(id2, '"');
        // Case matters only when both are quoted: quoted "Abc" and quoted "abc" differ, but quoted
        // "Abc" and bare ABC match.
        if (isDelimited(id1, '"') && isDelimited(id2, '"')) return u1.equals(u2);
        return u1.equalsIgnoreCase(u2);
    }

    /**
     * Returns the index where the trailing number of the text starts, or -1 if it ends in no digit.
     */
    public static int extractNumber(String text) {
        int i = text.length();
        while (i > 0 && Character.isDigit(text.charAt(i - 1))) i--;
        // e.g. col12 gives 3, 12 gives 0, col gives -1, and an empty text also gives -1.
        return i == text.length() ? -1 : i;
    }

    /**
     * Removes one pair of single or double quotes around the text.
     */
    public static String removeQuotes(String text) {
        // The two quote kinds must match, so text opening with a single quote and closing with a
        // double quote is returned unchanged.
        if (isDelimited(text, '\'') || isDelimited(text, '"')) return text.substring(1, text.length() - 1);
        return text;
    }

    /**
     * Returns the statement trimmed and ending in a semicolon.
     */
    public static String verifyTerminator(String sql) {
        sql = sql.trim();
        // Trimming first means spaces after an existing semicolon do not cause a second one to be
        // added.
        return sql.endsWith(";") ? sql : sql + ';';
    }

    /**
     * Replaces the trailing LIMIT clause of a query, or adds one, with LIMIT rowCount and, if the
     * limit has an offset, OFFSET startRow. A terminator is dropped.
     */
    public static String replaceLimit(String sql, LimitInfo li) {
        // The pattern is anchored at the end, needs whitespace before LIMIT and ignores case, so
        // only a final LIMIT n [OFFSET m] is removed; a LIMIT inside a subquery or followed by
        // other text stays.
        sql = LIMIT_CLAUSE.matcher(sql).replaceFirst("").trim();
        // A terminator that was not removed along with a LIMIT clause is dropped here so the new
        // clause does not come after a semicolon.
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
        // e.g. SELECT a FROM t LIMIT 10; with rowCount 5 and an offset of 20 becomes SELECT a FROM
        // t LIMIT 5 OFFSET 20.
        sql += " LIMIT " + li.rowCount;
        if (li.hasOffset) sql += " OFFSET " + li.startRow;
        return sql;
    }

    /**
     * Returns the SQL text on one line: line breaks and tabs become spaces.
     */
    public static String oneLineSQL(String sql) {
        if (sql == null) return null;
        // Each run of line breaks and tabs becomes one space, so CRLF gives a single space; other
        // spacing is left as it is.
        return sql.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    /**
     * Returns a value as an SQL literal: NULL, numbers and booleans as they are, other values in
     * single quotes with their quotes doubled. Dates and times use the JDBC escape-free text forms.
     */
    public static String formatSQLValue(Object value) {
        if (value == null) return "NULL";
        // Numbers use toString, so a Double can come out in exponent form, such as 1.0E10.
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        // A plain java.util.Date becomes a Timestamp so its text takes the JDBC form, not the form
        // of Date.toString; the java.sql subclasses already print that way.
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof java.sql.Timestamp))
            value = new java.sql.Timestamp(((Date) value).getTime());
        // e.g. O'Brien becomes 'O''Brien'.
        return "'" + escapeSQLString(value.toString()) + "'";
    }

    /**
     * Doubles the single quotes of a string for use in an SQL literal.
     */
    public static String escapeSQLString(String text) {
        return text.replace("'", "''");
    }

    /**
     * Converts an SQL LIKE pattern (optionally in single quotes) to a Java regular expression: %
     * matches any text, _ one character, everything else itself.
     */
    public static String convertSQLPatternToJavaPattern(String pattern) {
        // Quoted input loses its outer quotes and has doubled quotes undone, so '50%''s' becomes
        // the pattern 50%'s.
        if (isDelimited(pattern, '\'')) pattern = pattern.substring(1, pattern.length() - 1).replace("''", "'");
        StringBuilder regex = new StringBuilder(pattern.length() + 10);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    /**
     * Parses a date, time or timestamp text (yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd HH:mm:ss[.SSS]).
     * Returns null if the text is none of them.
     */
    public static Date convertStringToDate(String text) {
        if (text == null) return null;
        text = text.trim();
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            // A new SimpleDateFormat for each format and call, since the class is not thread-safe
            // and setLenient changes its state.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[i]);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // The ParsePosition form returns null on failure instead of throwing.
            Date d = format.parse(text, pos);
            // Requiring the whole text to be consumed rejects trailing characters; a time-only
            // text parses to that time on the epoch day in the default time zone.
            if (d != null && pos.getIndex() == text.length()) return d;
        }
        return null;
    }

    /**
     * Returns a string of random letters of the given length.
     */
    public static String randomString(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) ('a' + random.nextInt(26));
        return new String(chars);
    }

    /**
     * Returns a string of n spaces.
     */
    public static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        // n of zero or less gives the empty string.
        for (int i = 0; i < n; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * Returns the stack trace of an exception as text.
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // The text includes the cause chain, as printStackTrace writes it.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
