/*
 * Base of every expression tree node: subclasses implement evaluate on a row and toString against
 * a relation, and share a result type code and a parent link. The plain toString renders with a
 * null relation, so every subclass's toString must accept null. The result type is set in subclass
 * constructors or through setReturnType, and Function.validateTypes reads it to decide whether an
 * argument needs a cast.
 */
package unity.functions;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * An expression the engine evaluates over a row: a column, a constant, an operator or a function.
 * Values are the Java objects JDBC returns; a null argument gives a null result.
 */
public abstract class Expression implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Type of the result: a java.sql.Types code or one of the Attribute.TYPE_ codes. */
    protected int returnType;

    /**
     * Link to the enclosing expression; no constructor shown here sets it, so whoever builds the
     * tree must call setParent.
     */
    private Expression parent;

    /**
     * Evaluates the expression.
     *
     * @param t row to evaluate on (may be null for expressions without columns)
     * @return the value, or null for SQL NULL
     * @throws SQLException if the expression cannot be evaluated
     */
    public abstract Object evaluate(Tuple t) throws SQLException;

    /**
     * Returns the expression as text, naming columns from the given relation.
     *
     * @param relation relation of the rows evaluated (may be null)
     * @return the expression's text
     */
    public abstract String toString(Relation relation);

    /**
     * Returns the expression as text.
     *
     * @return the expression's text
     */
    public String toString()
    {
        // With a null relation, column references fall back to positions, for example
        // ExtractAttribute prints $2 for index 2.
        return toString(null);
    }

    /**
     * Returns the type of the result.
     *
     * @return a java.sql.Types code or an Attribute.TYPE_ code
     */
    public int getReturnType()
    {
        return returnType;
    }

    /**
     * Sets the type of the result.
     *
     * @param type a java.sql.Types code or an Attribute.TYPE_ code
     */
    public void setReturnType(int type)
    {
        returnType = type;
    }

    /**
     * Returns the expression this one is an argument of.
     *
     * @return the parent expression, or null
     */
    public Expression getParent()
    {
        return parent;
    }

    /**
     * Sets the expression this one is an argument of.
     *
     * @param parent the parent expression
     */
    public void setParent(Expression parent)
    {
        this.parent = parent;
    }
}
