/*
 * Reads a column of the outer query's current row from inside a correlated subquery, ignoring the
 * row passed to evaluate. The outer row is fetched from the SubQuery on every call, so it must be
 * set before each run of the subquery.
 */
package unity.functions;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.SubQuery;

/**
 * The value of a column of the outer query's current row, inside a correlated subquery. The row is
 * the one SubqueryValue handed to the subquery before running it.
 */
public class ExtractAttributeParentQuery extends Expression
{
    private static final long serialVersionUID = 1L;

    private SubQuery subQuery;
    private int index;

    /**
     * Creates the outer column reference.
     *
     * @param subQuery the correlated subquery
     * @param index position of the column in the outer row, starting at 0
     */
    public ExtractAttributeParentQuery(SubQuery subQuery, int index)
    {
        this.subQuery = subQuery;
        this.index = index;
    }

    /**
     * Returns the column's value in the outer query's current row.
     */
    public Object evaluate(Tuple t)
    {
        // The argument t is unused; index counts from 0 in the outer row, not in the subquery's
        // row.
        return subQuery.getOuterTuple().getObject(index);
    }

    /**
     * Returns the column as text.
     */
    public String toString(Relation relation)
    {
        // The relation is ignored because it describes the inner rows, not the outer ones.
        return "outer.$" + index;
    }
}
