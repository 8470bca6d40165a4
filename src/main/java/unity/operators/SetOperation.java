/*
 * Combines the rows of two or more inputs whose columns are matched by position. UNION streams: it
 * reads each input to its end in turn and, without ALL, drops rows whose key was already returned.
 * INTERSECT and EXCEPT block: the first next reads every input into memory and folds them left to
 * right, so A EXCEPT B EXCEPT C is (A EXCEPT B) EXCEPT C, and later calls return the stored
 * result. Every row passes through read, which applies the per-input casts from unionCompatible
 * and labels the row with the output relation.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * UNION, INTERSECT or EXCEPT of its inputs. Without ALL the result has no duplicate rows; with ALL
 * a UNION keeps every row and INTERSECT/EXCEPT count duplicates (a row present m times in the
 * first input and n times in another is kept min(m,n) times by INTERSECT, max(m-n,0) times by
 * EXCEPT). Columns are made union-compatible with Attribute.unionCompatible: a column that is
 * VARCHAR in one input and of another type in the other has the other input's values cast to
 * VARCHAR.
 */
public class SetOperation extends Operator
{
    private static final long serialVersionUID = 1L;

    /** Operation types. */
    public static final int UNION = 1, INTERSECT = 2, EXCEPT = 3;

    private int type;
    private boolean all;
    /** For each input and column, the cast applied to the input's values (null for none). */
    private Expression[][] casts;
    /** UNION: the input being read; INTERSECT/EXCEPT: the result (null until computed). */
    private int current;
    private ArrayList<Object[]> rows;
    /** Keys of the rows returned so far (without ALL). */
    private HashSet<List<Object>> seen = new HashSet<List<Object>>();

    /**
     * Creates the set operation. Its output relation is the first input's, with the attribute
     * that unionCompatible chooses for each column. Where an input's columns are known only once
     * it has run (a native query), the output relation is made by init.
     *
     * @param inputs input operators (each later input is matched with the first)
     * @param type UNION, INTERSECT or EXCEPT
     * @param all true for the ALL form
     * @param queryNode the query node of this operator
     * @throws SQLException if the inputs are not union-compatible
     */
    public SetOperation(Operator[] inputs, int type, boolean all, LQNode queryNode) throws SQLException
    {
        super(inputs, 0);
        this.type = type;
        this.all = all;
        this.queryNode = queryNode;
        // An input with no relation yet leaves outputRelation and casts null; init builds them
        // once the inputs have started.
        for (Operator in : inputs)
            if (in.getOutputRelation() == null)
                return;
        unionCompatible();
    }

    /**
     * Makes the output relation and the casts of the inputs.
     *
     * @throws SQLException if an input has another number of columns than the first
     */
    private void unionCompatible() throws SQLException
    {
        Relation r0 = input[0].getOutputRelation();
        outputRelation = new Relation(r0);
        casts = new Expression[input.length][r0.getNumAttributes()];
        // Out-parameters filled by Attribute.unionCompatible on each call: index 0 describes the
        // cast for the first input's column, index 1 the cast for the other input's.
        boolean[] bCast = new boolean[2];
        Expression[] pCast = new Expression[2];
        for (int k = 1; k < input.length; k++)
        {
            // Every later input must have as many columns as the first; e.g. 3 columns against 2
            // fails before any casts are set.
            if (input[k].getOutputRelation().getNumAttributes() != r0.getNumAttributes())
                throw new SQLException("The inputs of " + this + " have different numbers of columns.");
            for (int i = 0; i < r0.getNumAttributes(); i++)
            {
                Attribute a = Attribute.unionCompatible(r0.getAttribute(i),
                        input[k].getOutputRelation().getAttribute(i), bCast, pCast, i);
                // Each later input overwrites this column's attribute, so with three or more
                // inputs the one chosen against the last input is kept.
                outputRelation.getAttributes()[i] = a;
                if (bCast[0])
                    casts[0][i] = pCast[0];
                if (bCast[1])
                    casts[k][i] = pCast[1];
            }
        }
    }

    /** Starts the inputs and the operation again. */
    public void init() throws SQLException
    {
        super.init();
        if (outputRelation == null)
            unionCompatible();
        // Resetting current, rows and seen lets a closed operator run again from the first input.
        current = 0;
        rows = null;
        seen.clear();
    }

    /**
     * Places the next result row in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last row
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (type == UNION)
        {
            // An exhausted input moves the loop to the next one. A duplicate (without ALL) is
            // skipped, and the loop reads on from the same input.
            while (current < input.length)
                if (!read(current, t))
                    current++;
                else if (all || seen.add(GroupBy.key(t.getValues())))
                {
                    incrementRowsOut();
                    return true;
                }
            return false;
        }
        // For INTERSECT and EXCEPT the whole result is computed once, on the first call; current
        // then serves as the position in rows.
        if (rows == null)
            compute();
        if (current >= rows.size())
            return false;
        t.setValues(rows.get(current++));
        t.setRelation(outputRelation);
        incrementRowsOut();
        return true;
    }

    /** Reads the next row of an input, with the input's casts applied. */
    private boolean read(int k, Tuple t) throws SQLException
    {
        if (!input[k].next(t))
            return false;
        // Cloned so the casts do not change the array the input filled, and so each row kept by
        // compute has its own array.
        Object[] vals = t.getValues().clone();
        for (int i = 0; i < casts[k].length; i++)
            if (casts[k][i] != null)
                vals[i] = casts[k][i].evaluate(t);
        t.setValues(vals);
        t.setRelation(outputRelation);
        return true;
    }

    /** Computes the result of INTERSECT or EXCEPT. */
    private void compute() throws SQLException
    {
        ArrayList<Object[]> result = new ArrayList<Object[]>();
        Tuple t = new Tuple(input[0].getOutputRelation());
        // Every row of the first input, duplicates included, starts as the candidate result.
        while (read(0, t))
            result.add(t.getValues());
        for (int k = 1; k < input.length; k++)
        {
            HashMap<List<Object>, Integer> counts = new HashMap<List<Object>, Integer>();
            while (read(k, t))
                counts.merge(GroupBy.key(t.getValues()), 1, Integer::sum);
            ArrayList<Object[]> kept = new ArrayList<Object[]>();
            for (Object[] row : result)
            {
                List<Object> key = GroupBy.key(row);
                Integer c = counts.get(key);
                boolean found = c != null && c > 0;
                // With ALL each match uses up one occurrence. For a,a,a against a,a, two a rows
                // are found and the third meets a count of 0, so INTERSECT keeps two and EXCEPT
                // keeps one.
                if (found && all)
                    counts.put(key, c - 1);
                // Keeps the found rows for INTERSECT and the rows not found for EXCEPT.
                if (found == (type == INTERSECT))
                    kept.add(row);
            }
            result = kept;
        }
        rows = new ArrayList<Object[]>();
        for (Object[] row : result)
            if (all || seen.add(GroupBy.key(row)))
                rows.add(row);
        current = 0;
    }

    /** Releases the rows and closes the inputs. */
    public void close() throws SQLException
    {
        // Dropping rows makes the result be computed again after the next init.
        rows = null;
        seen.clear();
        super.close();
    }

    /** Describes the set operation. */
    public String toString()
    {
        return (type == UNION ? "UNION" : type == INTERSECT ? "INTERSECT" : "EXCEPT") + (all ? " ALL" : "");
    }
}
