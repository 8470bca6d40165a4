/*
 * Scans an in-memory list of tuples as an operator. init sets the position to the first row, and
 * each next copies one row into the caller's tuple and counts it as output. Calling init again
 * replays the list from the start.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns the rows of a list held in memory. The list and the relation are kept, not copied, so
 * rows added and attributes set after construction are seen.
 */
public class ArrayListScan extends Operator
{
    private static final long serialVersionUID = 1L;

    private ArrayList<Tuple> rows;
    private int pos;

    /**
     * Creates the scan.
     *
     * @param rows the rows
     * @param rel relation of the rows
     */
    public ArrayListScan(ArrayList<Tuple> rows, Relation rel)
    {
        this.rows = rows;
        outputRelation = rel;
    }

    /** Starts again from the first row. */
    public void init() throws SQLException
    {
        pos = 0;
    }

    /**
     * Places a copy of the values of the next row in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last row
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (pos >= rows.size())
            return false;
        // The values array is cloned so that changes the caller makes to the tuple do not alter
        // the stored row. The clone is shallow, so the value objects themselves are shared.
        t.setValues(rows.get(pos++).getValues().clone());
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    /** Describes the scan. */
    public String toString()
    {
        return "ARRAYLIST SCAN: rows=" + rows.size();
    }
}
