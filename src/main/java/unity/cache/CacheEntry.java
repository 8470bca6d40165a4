/*
 * Holds a slice of cached query rows, each row as a byte array, with the row numbers the slice
 * covers.
 */
package unity.cache;

/**
 * Cached rows of a query: the tuples numbered from startTupleNum up to (not including)
 * lastTupleNum.
 */
public class CacheEntry {

    private final byte[][] tuples;
    private final int startTupleNum;
    private final int lastTupleNum;

    /**
     * Creates an entry with the rows [start, end) of another entry.
     */
    public CacheEntry(CacheEntry entry, int start, int end) {
        tuples = new byte[end - start][];
        // Row arrays are shared with entry, not copied. Example: for an entry starting at 100,
        // start 120 and end 130 copy ten rows from index 20.
        System.arraycopy(entry.tuples, start - entry.startTupleNum, tuples, 0, end - start);
        startTupleNum = start;
        lastTupleNum = end;
    }

    public int getStartTupleNum() {
        return startTupleNum;
    }

    public int getLastTupleNum() {
        return lastTupleNum;
    }
}
