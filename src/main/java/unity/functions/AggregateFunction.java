/*
 * Drives one aggregate through a group of rows. add evaluates the single argument, skips nulls,
 * and for DISTINCT drops values whose key form was already seen, then calls the subclass's
 * accumulate. reset must run before a group's first row, and subclasses extend it to clear their
 * own totals. copy clones the aggregate and resets the clone, giving an independent accumulator
 * that shares the argument expression.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;

import unity.engine.Tuple;

/**
 * An aggregate over the rows of a group: reset() starts a group, add(t) takes one row,
 * getResult() gives the group's value. Null argument values are skipped; a DISTINCT aggregate
 * takes each value once.
 */
public abstract class AggregateFunction extends Function implements Cloneable
{
    private static final long serialVersionUID = 1L;

    /** True for a DISTINCT aggregate. */
    protected boolean distinct;

    /** Values taken in this group by a DISTINCT aggregate. */
    private HashSet<Object> seen;

    /**
     * Creates the aggregate.
     *
     * @param name name of the aggregate
     * @param expr its argument
     */
    protected AggregateFunction(String name, Expression expr)
    {
        super(name, expr);
    }

    /**
     * Returns the types of the parameters: one value of any type.
     *
     * @return the parameter types
     */
    public static int[] getParamListTypes()
    {
        // Types.NULL stands for an argument of any type.
        return new int[] { Types.NULL };
    }

    /**
     * Starts a new group; subclasses clear their own state too.
     */
    public void reset()
    {
        // Dropping the set makes the next group's DISTINCT check start empty. It is created again
        // on the first value.
        seen = null;
    }

    /**
     * Takes one row: evaluates the argument and accumulates a non-null value.
     *
     * @param t the row
     * @throws SQLException if the argument cannot be evaluated or used
     */
    public void add(Tuple t) throws SQLException
    {
        Object v = args[0].evaluate(t);
        if (v == null)
            return;
        if (distinct)
        {
            if (seen == null)
                seen = new HashSet<Object>();
            // Values are compared through Tuple.keyValue, so 1 and 1.0 are counted once. The
            // original value, not its key form, is what gets accumulated.
            if (!seen.add(Tuple.keyValue(v)))
                return;
        }
        accumulate(v);
    }

    /**
     * Accumulates one non-null value.
     *
     * @param v the value
     * @throws SQLException if the value cannot be used
     */
    protected abstract void accumulate(Object v) throws SQLException;

    /**
     * Returns the value for the group.
     *
     * @return the value (null for no values, except COUNT)
     */
    public abstract Object getResult();

    /**
     * Returns a new aggregate with the same argument and type and a new group.
     *
     * @return the copy
     */
    public AggregateFunction copy()
    {
        try
        {
            // The clone shares the argument expression and is reset, so it does not carry over the
            // original's totals or seen set.
            AggregateFunction f = (AggregateFunction) clone();
            f.reset();
            return f;
        }
        catch (CloneNotSupportedException e)
        { // the class is Cloneable
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the value for the group.
     */
    public Object evaluate(Tuple t)
    {
        // The row is ignored. The value comes only from the rows already given to add.
        return getResult();
    }
}
