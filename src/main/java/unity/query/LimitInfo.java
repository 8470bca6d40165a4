/*
 * Parses the LIMIT clause at the end of a query into public fields with one regular expression; no
 * other part of the text is examined.
 */
package unity.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LIMIT clause at the end of a query text: LIMIT rowCount [OFFSET startRow], optionally
 * followed by the terminating ';'. Callers change the fields and have StringFunc.replaceLimit
 * write them back into the text.
 */
public class LimitInfo {

    /** A trailing LIMIT n [OFFSET m] [;] */
    private static final Pattern LIMIT = Pattern.compile(
        "\\bLIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+(\\d+))?\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    /** True if the query has a LIMIT */
    public boolean hasLimit;

    /** True if the LIMIT has an OFFSET */
    public boolean hasOffset;

    /** The number of rows of the LIMIT */
    public int rowCount;

    /** The number of rows skipped by the OFFSET */
    public int startRow;

    /**
     * Reads the LIMIT clause at the end of a query text.
     *
     * @param sql the query text
     * @return the clause; hasLimit is false if there is none
     */
    public static LimitInfo parse(String sql) {
        LimitInfo info = new LimitInfo();
        // The pattern is anchored at the end, so a LIMIT inside a subquery or followed by other
        // text is not found; "SELECT * FROM t limit 10 offset 5;" gives rowCount 10 and startRow
        // 5.
        Matcher m = LIMIT.matcher(sql);

        if (m.find()) {
            info.hasLimit = true;
            // A digit run too large for an int makes parseInt throw NumberFormatException.
            info.rowCount = Integer.parseInt(m.group(1));

            // Without OFFSET, hasOffset stays false and startRow stays 0.
            if (m.group(2) != null) {
                info.hasOffset = true;
                info.startRow = Integer.parseInt(m.group(2));
            }
        }

        return info;
    }
}
