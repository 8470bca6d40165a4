/*
 * Holds a fixed array of expressions, evaluates them all against one row into a list of values,
 * and prints them comma separated in parentheses.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A list of expressions, such as the values of an IN list.
 */
public class ExprList extends Expression
{
    private static final long serialVersionUID = 1L;

    private Expression[] exprs;

    /**
     * Creates the list.
     *
     * @param exprs the elements
     */
    public ExprList(Expression[] exprs)
    {
        this.exprs = exprs;
    }

    /**
     * Returns the values of the elements, in order, as an ArrayList.
     */
    public Object evaluate(Tuple t) throws SQLException
    {
        // Each element is evaluated on the same row and added as is, so a null element value stays
        // a null entry instead of nulling the list; an empty array gives an empty list and the
        // text "()".
        ArrayList<Object> values = new ArrayList<Object>(exprs.length);
        for (int i = 0; i < exprs.length; i++)
            values.add(exprs[i].evaluate(t));
        return values;
    }

    /**
     * Returns the list as text.
     */
    public String toString(Relation relation)
    {
        StringBuilder out = new StringBuilder("(");
        for (int i = 0; i < exprs.length; i++)
            out.append(i > 0 ? ", " : "").append(exprs[i].toString(relation));
        return out.append(')').toString();
    }
}
