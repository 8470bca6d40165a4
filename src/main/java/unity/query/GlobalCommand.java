package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import unity.generic.jdbc.Parameter;
import unity.parser.SimpleNode;

/**
 * This class represents User Query post parsing, but before the start of the
 * optimization process.
 * 
 */
public class GlobalCommand implements Serializable
{
    private static final long serialVersionUID = 3087997720388186192L;
    /**
     * An ArrayList to keep track of the actual parameter placeholders
     * specified in a user query.
     */
    protected ArrayList<Parameter> parameters = new ArrayList<Parameter>(1);

    /**
     * Adds the given SimpleNode to the parameter list.
     * 
     * @param node
     *        The SimpleNode representing a parameter
     */
    public void addParameter(SimpleNode node)
    {
        // Parameters are numbered from 1 in the order they are added, so the third call creates
        // "?3". The node gets a field reference with that name, and the reference and the
        // parameter point to each other.
        int newIndex = parameters.size() + 1;

        GQFieldRef fieldRef = new GQFieldRef(null, "?" + newIndex, null);
        node.setReference(fieldRef);

        Parameter param = new Parameter(newIndex);
        param.setFieldRef(fieldRef);
        fieldRef.setReference(param);

        parameters.add(param);
    }

    /**
     * Returns the parameter associated with the specified 1-based index.
     *
     * @param index
     *        The 1-based index
     * @return The parameter object
     * @throws SQLException
     *         If the specified index does not refer to any parameter
     */
    public Parameter getParameter(int index) throws SQLException
    {
        Parameter param = null;

        // Indexes outside 1..size are rejected before the list is touched. A null entry at a valid
        // index is also reported as an error.
        if (index > 0 && index <= parameters.size())
            param = parameters.get(index - 1);
        else
            throw new SQLException("Invalid parameter index specified: "
                    + index);

        if (param == null)
        {
            throw new SQLException(
                    "ERROR: Unable to retrieve a parameter with index: " + index);
        }

        return param;
    }

    /**
     * Sets the value of a parameter to the specified value.
     *
     * @param index
     *        The 1-based parameter index
     * @param value
     *        The parameter value
     * @param type
     *        The JDBC value type
     * @throws SQLException
     *         If the specified parameter index does not refer to any parameter
     */
    public void setParameter(int index, Object value, int type)
            throws SQLException
    {
        getParameter(index).setValue(value, type);
    }

    /**
     * Sets the value of a parameter to a NULL value.
     *
     * @param index
     *        The 1-based parameter index
     * @param type
     *        The JDBC value type
     * @throws SQLException
     *         If the specified parameter index does not refer to any parameter
     */
    public void setParameterNull(int index, int type) throws SQLException
    {
        getParameter(index).setNullValue(type);
    }

    /**
     * Resets any parameter value to its default value.
     */
    public void clearParameters()
    {
        for (Iterator<Parameter> iter = parameters.iterator(); iter.hasNext();)
        {
            Parameter param = iter.next();
            // Clearing does not null the value. Each parameter is reset to the text "?" with type
            // VARCHAR.
            param.setValue("?", Types.VARCHAR);
        }
    }
}
