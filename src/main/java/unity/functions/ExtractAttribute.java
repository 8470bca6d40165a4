/*
 * Reads one column of the current row by zero-based position, optionally recording its type for
 * type checks, and prints as the relation's column name or as $index.
 */
package unity.functions;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * The value of one column of the row.
 */
public class ExtractAttribute extends Expression
{
    private static final long serialVersionUID = 1L;

    private int index;

    /**
     * Creates the column reference.
     *
     * @param index position of the column, starting at 0
     */
    public ExtractAttribute(int index)
    {
        // This form leaves returnType at the int default 0.
        this.index = index;
    }

    /**
     * Creates the column reference with its type.
     *
     * @param index position of the column, starting at 0
     * @param type type of the column
     */
    public ExtractAttribute(int index, int type)
    {
        this.index = index;
        returnType = type;
    }

    /**
     * Returns the column's value in the row.
     */
    public Object evaluate(Tuple t)
    {
        // No null check on the row, so unlike constant expressions this one needs a real row.
        return t.getObject(index);
    }

    /**
     * Returns the column's name in the relation, or $index without one.
     */
    public String toString(Relation relation)
    {
        // With a relation, index 0 prints the first attribute's name; without one it prints $0.
        return relation != null ? relation.getAttribute(index).getName() : "$" + index;
    }
}
