/*
 * Turns a subquery's operator tree into an expression value. evaluate applies the scalar rule on
 * top of evaluateAll, which drives the operator through init, next and close and keeps the first
 * value of each row. The list from the last run is held in values: an uncorrelated subquery reuses
 * it on later calls, while a correlated one first hands the outer row to its SubQuery and runs
 * again.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.query.SubQuery;

/**
 * The value of a subquery used in an expression. A subquery that is not correlated runs once; a
 * correlated one runs again for each outer row, which it reads through SubQuery.getOuterTuple.
 */
public class SubqueryValue extends Expression
{
    private static final long serialVersionUID = 1L;

    private Operator operator;
    private SubQuery subQuery;
    /** First-column values of the last run. */
    private transient ArrayList<Object> values;

    /**
     * Creates the subquery value; its type is that of the subquery's first output column.
     *
     * @param operator root of the subquery's operator tree
     * @param subQuery the subquery
     */
    public SubqueryValue(Operator operator, SubQuery subQuery)
    {
        this.operator = operator;
        this.subQuery = subQuery;
        // With no output relation or no columns, the type inherited from Expression is left in
        // place.
        Relation r = operator.getOutputRelation();
        if (r != null && r.getNumAttributes() > 0)
            returnType = r.getAttribute(0).getType();
    }

    /**
     * Returns the value of a scalar subquery: its one row's first value, null for no row.
     *
     * @throws SQLException if the subquery fails or returns more than one row
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        List<Object> rows = evaluateAll(t);
        // The message is looked up in the driver's resource bundle and the subquery text is
        // appended.
        if (rows.size() > 1)
            throw new SQLException(UnityDriver.i18n.getString("SubqueryValue.MultipleRows") + subQuery);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Returns the first-column values of all rows of the subquery for an outer row.
     *
     * @param t the outer query's current row
     * @return the values, one per row
     * @throws SQLException if the subquery fails
     */
    public List<Object> evaluateAll(Tuple t) throws SQLException
    {
        // values is transient, so after deserialization it is null and the next call runs the
        // subquery again.
        if (values != null && !subQuery.isCorrelated())
            return values;
        // The outer row is set before init, so the operator tree can read it during the run.
        if (subQuery.isCorrelated())
            subQuery.setOuterTuple(t);
        ArrayList<Object> rows = new ArrayList<Object>();
        // One Tuple is refilled for every row; only its first value is added to the list.
        Tuple row = new Tuple(operator.getOutputRelation());
        operator.init();
        while (operator.next(row))
            rows.add(row.getObject(0));
        operator.close();
        values = rows;
        return rows;
    }

    /**
     * Returns the subquery as text.
     */
    public String toString(Relation relation)
    {
        return "(" + subQuery + ")";
    }
}
