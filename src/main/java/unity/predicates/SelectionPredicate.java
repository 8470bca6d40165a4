/*
 * Base of the conditions on one row. Subclasses give the three-valued test, and evaluate reduces
 * it to a plain boolean for filtering.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * A condition evaluated on one row, as a selection or a join applies it.
 */
public abstract class SelectionPredicate implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Evaluates the condition.
     *
     * @param t the row (may be null for a condition without fields)
     * @return true if the row satisfies the condition
     * @throws SQLException if a value cannot be computed or compared
     */
    public boolean evaluate(Tuple t) throws SQLException {
        // False and unknown (null) both become false, so a row whose condition is unknown is
        // dropped; combining conditions call test so that the unknown is kept.
        return Boolean.TRUE.equals(test(t));
    }

    /**
     * Evaluates the condition with SQL's three values.
     *
     * @param t the row
     * @return true, false, or null when the result is unknown (a null value was compared)
     * @throws SQLException if a value cannot be computed or compared
     */
    abstract Boolean test(Tuple t) throws SQLException;
}
