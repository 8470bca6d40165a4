/*
 * Wraps ResultSetScan so its rows survive re-execution. The parent's init, next and close are used
 * once to copy every row into a list. After that, init only rewinds the position and next serves
 * copies from the list. The kept rows stay in memory for the life of the operator.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.LocalQuery;

/**
 * A result set scan whose rows are read once and kept, so it can be run again: it serves the
 * local queries of a correlated subquery, which is executed once per outer row. The first init
 * reads all rows of the result set and closes it; each later init starts again from the first
 * kept row.
 */
public class BufferedResultSetScan extends ResultSetScan
{
    private static final long serialVersionUID = 1L;

    private ArrayList<Object[]> rows;
    private int pos;

    /**
     * Creates the scan.
     *
     * @param query the local query producing the rows
     * @param queryNode the query node of this operator
     */
    public BufferedResultSetScan(LocalQuery query, LQNode queryNode)
    {
        super(query, queryNode);
    }

    /** Reads the rows the first time, then starts again from the first row. */
    public void init() throws SQLException
    {
        if (rows == null)
        {
            super.init();
            ArrayList<Object[]> read = new ArrayList<Object[]>();
            Tuple t = new Tuple(outputRelation);
            while (super.next(t))
                read.add(t.getValues());
            super.close();
            // The list is assigned only after every row is read and the result set is closed. If
            // reading fails, rows stays null and the next init reads again.
            rows = read;
        }
        pos = 0;
    }

    /**
     * Places the next kept row in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last row
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (rows == null)
            init();
        if (pos >= rows.size())
            return false;
        // Each row is handed out as a clone, so changes to the tuple leave the kept row intact for
        // later runs.
        t.setValues(rows.get(pos++).clone());
        t.setRelation(outputRelation);
        return true;
    }

    /** Does nothing: the result set was closed once its rows were read. */
    public void close() throws SQLException
    {
    }

}
