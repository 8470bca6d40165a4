/*
 * Expression node for the NULL literal: it evaluates to Java null for any row and prints as the
 * keyword.
 */
package unity.functions;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * The NULL constant.
 */
public class Null extends Expression
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns null.
     */
    public Object evaluate(Tuple t)
    {
        // The row is ignored, so every tuple gives the same value.
        return null;
    }

    /**
     * Returns NULL.
     */
    public String toString(Relation relation)
    {
        return "NULL";
    }
}
