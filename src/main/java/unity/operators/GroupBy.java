/*
 * Computes grouped aggregates over one input. Nothing is read until the first next. group then
 * drains the input, builds one row per group and stores the rows, and later calls hand them out by
 * position. init drops the stored rows, so the next run groups again. key is shared with DupElim,
 * so both treat equal values the same way.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.AggregateFunction;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * Groups the input rows by the values of group expressions and computes aggregates per group. It
 * returns one row per group, in the order the groups are first seen: the group values followed by
 * the result of each aggregate. Without group expressions all rows form one group, and one row is
 * returned even for no input rows.
 */
public class GroupBy extends Operator
{
    private static final long serialVersionUID = 1L;

    private Expression[] groupExprs;
    private AggregateFunction[] aggregates;
    /** The output rows (null until the input is read) and the position of the next one. */
    private ArrayList<Object[]> rows;
    private int pos;

    /**
     * Creates the grouping.
     *
     * @param input input operator
     * @param groupExprs group expressions (none for a single group)
     * @param aggregates aggregates computed per group (each group uses its own copies)
     * @param outputRelation relation of the output rows
     * @param queryNode the query node of this operator
     */
    public GroupBy(Operator input, Expression[] groupExprs, AggregateFunction[] aggregates,
            Relation outputRelation, LQNode queryNode)
    {
        super(new Operator[] { input }, 0);
        this.groupExprs = groupExprs;
        // The given aggregates serve only as prototypes. newAggregates copies them so each group
        // keeps its own state, and the prototypes themselves never receive rows.
        this.aggregates = aggregates;
        this.outputRelation = outputRelation;
        this.queryNode = queryNode;
    }

    /** Starts the input; the rows are read and grouped on the first next. */
    public void init() throws SQLException
    {
        super.init();
        rows = null;
    }

    /**
     * Places the next group's row in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last group
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (rows == null)
            group();
        if (pos >= rows.size())
            return false;
        t.setValues(rows.get(pos++));
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    private void group() throws SQLException
    {
        // index maps a group key to its position in groupValues and groupAggs. The two lists are
        // kept parallel, so position n refers to the same group in both.
        HashMap<List<Object>, Integer> index = new HashMap<List<Object>, Integer>();
        ArrayList<Object[]> groupValues = new ArrayList<Object[]>();
        ArrayList<AggregateFunction[]> groupAggs = new ArrayList<AggregateFunction[]>();
        Tuple t = new Tuple(input[0].getOutputRelation());
        while (input[0].next(t))
        {
            Object[] g = new Object[groupExprs.length];
            for (int i = 0; i < g.length; i++)
                g[i] = groupExprs[i].evaluate(t);
            // For example, rows with group values A, B, A and a counting aggregate create group A
            // at 0 and group B at 1. They end as rows (A, 2) and (B, 1).
            List<Object> k = key(g);
            Integer n = index.get(k);
            if (n == null)
            {
                index.put(k, n = groupValues.size());
                groupValues.add(g);
                groupAggs.add(newAggregates());
            }
            // Every aggregate of the group sees the whole input row, not just the group values.
            for (AggregateFunction a : groupAggs.get(n))
                a.add(t);
        }
        // With no group expressions, an empty input would give no row at all. One empty group is
        // added so the aggregates still report their result for no rows.
        if (groupExprs.length == 0 && groupValues.isEmpty())
        {
            groupValues.add(new Object[0]);
            groupAggs.add(newAggregates());
        }
        rows = new ArrayList<Object[]>(groupValues.size());
        for (int n = 0; n < groupValues.size(); n++)
        {
            // Row layout is the group values in expression order, then one column per aggregate in
            // the given order.
            Object[] row = new Object[groupExprs.length + aggregates.length];
            System.arraycopy(groupValues.get(n), 0, row, 0, groupExprs.length);
            for (int j = 0; j < aggregates.length; j++)
                row[groupExprs.length + j] = groupAggs.get(n)[j].getResult();
            rows.add(row);
        }
        // pos is reset here, once the rows exist, because next reads from this position.
        pos = 0;
    }

    private AggregateFunction[] newAggregates()
    {
        AggregateFunction[] a = new AggregateFunction[aggregates.length];
        for (int j = 0; j < a.length; j++)
            a[j] = aggregates[j].copy();
        return a;
    }

    /**
     * Returns the key of a list of values, under which values that compare equal (such as 1 and
     * 1.0) are equal.
     */
    static List<Object> key(Object[] vals)
    {
        ArrayList<Object> k = new ArrayList<Object>(vals.length);
        for (Object v : vals)
            k.add(Tuple.keyValue(v));
        return k;
    }

    /** Describes the grouping. */
    public String toString()
    {
        StringBuilder out = new StringBuilder("GROUP BY: ");
        for (int i = 0; i < groupExprs.length; i++)
            out.append(i > 0 ? ", " : "").append(groupExprs[i].toString(input[0].getOutputRelation()));
        out.append("   AGGREGATES: ");
        for (int i = 0; i < aggregates.length; i++)
            out.append(i > 0 ? ", " : "").append(aggregates[i].toString(input[0].getOutputRelation()));
        return out.toString();
    }
}
