/*
 * Evaluates equi-join keys on rows of either input. The hash methods give a bucket key for hash
 * joins and report a null key through the row's status, and isEqual then checks a candidate pair
 * key by key. The key arrays of the two inputs are matched by position. inversePredicate swaps the
 * roles of the inputs by swapping the arrays.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;

/**
 * An equi-join condition: keys1[i] = keys2[i] for every i, where keys1 are evaluated on rows of
 * input 1 (the inner/left input) and keys2 on rows of input 2 (the outer/right input). A null key
 * value equals nothing.
 */
public class JoinPredicate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Matched with keys2 by position; isEqual reads keys2 at each index of keys1, so both arrays
     * must have the same length.
     */
    private Expression[] keys1;
    private Expression[] keys2;

    /**
     * Creates the condition.
     *
     * @param keys1 key expressions evaluated on rows of input 1
     * @param keys2 key expressions evaluated on rows of input 2
     */
    public JoinPredicate(Expression[] keys1, Expression[] keys2)
    {
        this.keys1 = keys1;
        this.keys2 = keys2;
    }

    /**
     * Hashes the key values of a row of input 1 and sets the row's status to 1 if a key value is
     * null (0 otherwise).
     *
     * @param t row of input 1
     * @return hash of the key values
     * @throws SQLException if a key cannot be evaluated
     */
    public int getHashKeyInput1(Tuple t) throws SQLException
    {
        return hash(keys1, t);
    }

    /**
     * Hashes the key values of a row of input 2 and sets the row's status to 1 if a key value is
     * null (0 otherwise).
     *
     * @param t row of input 2
     * @return hash of the key values
     * @throws SQLException if a key cannot be evaluated
     */
    public int getHashKeyInput2(Tuple t) throws SQLException
    {
        return hash(keys2, t);
    }

    private static int hash(Expression[] keys, Tuple t) throws SQLException
    {
        // The null flag reaches the caller through the row rather than the return value, so the
        // caller must read it right after hashing that row.
        int h = 0, status = 0;
        for (int i = 0; i < keys.length; i++)
        {
            Object v = keys[i].evaluate(t);
            // A null key adds nothing to the hash; the status tells the caller that the row can
            // match nothing.
            if (v == null)
                status = 1;
            else
                h = 31 * h + Tuple.keyValue(v).hashCode();
        }
        // Overwrites the row's status on every call, setting it to 0 as well as to 1.
        t.setStatus(status);
        return h;
    }

    /**
     * Tests whether a row of input 1 and a row of input 2 satisfy the condition.
     *
     * @param t1 row of input 1
     * @param t2 row of input 2
     * @return true if all keys are equal and not null
     * @throws SQLException if a key cannot be evaluated or compared
     */
    public boolean isEqual(Tuple t1, Tuple t2) throws SQLException
    {
        for (int i = 0; i < keys1.length; i++)
        {
            Object a = keys1[i].evaluate(t1), b = keys2[i].evaluate(t2);
            // A null on either side fails at once, so rows never join on null keys, not even when
            // both are null; the loop stops at the first unequal key.
            if (a == null || b == null || Tuple.compareValues(a, b) != 0)
                return false;
        }
        return true;
    }

    /**
     * Returns the same condition with inputs 1 and 2 swapped.
     *
     * @return the inverse condition
     */
    public JoinPredicate inversePredicate()
    {
        // The new condition shares both key arrays with this one; they are not copied.
        return new JoinPredicate(keys2, keys1);
    }

    /**
     * Returns the condition as text.
     *
     * @param left relation of input 1
     * @param right relation of input 2
     * @return the condition's text
     */
    public String toString(Relation left, Relation right)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < keys1.length; i++)
        {
            if (i > 0)
                out.append(" AND ");
            // Each side prints against its own relation, so two keys give "<key 1> = <key 2> AND
            // <key 1> = <key 2>".
            out.append(keys1[i].toString(left)).append(" = ").append(keys2[i].toString(right));
        }
        return out.toString();
    }
}
