/*
 * Reads its whole input on the first next after init and stores each row together with its
 * evaluated keys in one list. It sorts that list with ArrayList.sort and then hands out one row
 * per call. Keys are evaluated once per row before sorting, so the comparator only compares stored
 * values.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * Sorts the input rows in memory by key expressions. The sort is stable and nulls sort lowest
 * (first in ascending order).
 */
public class Sort extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] keys;
    private boolean[] ascending;
    /**
     * The sorted rows (null until the input is read): each entry holds the key values followed by
     * the row's values array. pos is the position of the next row.
     */
    private ArrayList<Object[]> rows;
    private int pos;

    /**
     * Creates the sort. Its output relation is the input's.
     *
     * @param input input operator
     * @param keys sort key expressions, most significant first
     * @param ascending for each key, true for ascending order
     * @param memorySize memory quota in bytes
     * @param queryNode the query node of this operator
     */
    public Sort(Operator input, Expression[] keys, boolean[] ascending, long memorySize, LQNode queryNode)
    {
        super(new Operator[] { input }, memorySize);
        this.keys = keys;
        this.ascending = ascending;
        this.queryNode = queryNode;
        outputRelation = input.getOutputRelation();
    }

    /** Starts the input; the rows are read and sorted on the first next. */
    public void init() throws SQLException
    {
        super.init();
        // Clearing rows makes the next call read and sort the input again.
        rows = null;
    }

    /**
     * Places the next row in sorted order in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last row
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (rows == null)
            sort();
        if (pos >= rows.size())
            return false;
        // The row's values follow the keys. For example, with two keys an entry is [k0, k1,
        // values], and index 2 is taken.
        t.setValues((Object[]) rows.get(pos++)[keys.length]);
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    private void sort() throws SQLException
    {
        ArrayList<Object[]> in = new ArrayList<Object[]>();
        Tuple t = new Tuple(input[0].getOutputRelation());
        while (input[0].next(t))
        {
            Object[] entry = new Object[keys.length + 1];
            for (int i = 0; i < keys.length; i++)
                entry[i] = keys[i].evaluate(t);
            entry[keys.length] = t.getValues();
            in.add(entry);
            // A fresh tuple for each row keeps every stored values array apart from the tuple the
            // input fills next.
            t = new Tuple(input[0].getOutputRelation());
        }
        final SQLException[] error = new SQLException[1];
        // List.sort is guaranteed stable, which is what keeps rows with equal keys in input order.
        in.sort((a, b) -> {
            try
            {
                for (int i = 0; i < keys.length; i++)
                {
                    int c = Tuple.compareValues(a[i], b[i]);
                    if (c != 0)
                        return ascending[i] ? c : -c;
                }
            }
            catch (SQLException e)
            {
                // The lambda cannot throw the checked SQLException, so the error is stored and the
                // pair is treated as equal. The error is rethrown once the sort ends.
                error[0] = e;
            }
            return 0;
        });
        if (error[0] != null)
            throw error[0];
        rows = in;
        pos = 0;
    }

    /** Describes the sort. */
    public String toString()
    {
        StringBuilder out = new StringBuilder("SORT: ");
        for (int i = 0; i < keys.length; i++)
            out.append(i > 0 ? ", " : "").append(keys[i].toString(outputRelation))
                    .append(ascending[i] ? " ASC" : " DESC");
        return out.append("   (BufferSizeInBytes=" + MEMORY_SIZE_IN_BYTES + ")").toString();
    }
}
