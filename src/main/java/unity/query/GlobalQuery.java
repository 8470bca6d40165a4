package unity.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityConnection;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * This class represents a Global Query, which can span multiple databases.
 * Notice that a single query can have multiple Subqueries. For example,
 * In the case of intersection, only two Subqueries are expected. More than that is
 * possible in the case of unions (when results from multiple unioned queries are
 * being concated there might be more than two queries involved)
 */
public class GlobalQuery extends GlobalCommand implements Serializable {
	private static final long serialVersionUID = 3087997720388186192L;
	/**
     * The logical query tree, of tree strcuture
     */
    private LQTree logicalQueryTree;


    /**
     * The root of the operator tree for this query
     */
    private Operator executionTreeRoot;

    /**
     * ArrayLists to store LocalQuery objects
     */
    private ArrayList<LocalQuery> localQueries;

    /** List of all sub queries */
    private ArrayList<SubQuery> subqueries;

    /**
     * Field to store the output relation generated for this query.
     */
    private Relation outputRelation;

    /**
     * A boolean to state that this query has been converted to a single
     * query due to all referenced databases belong to the same local database
     * instance.
     */
    private boolean localProcessing;

    /**
     * A counter used to identify the number of expressions in a user query.
     */
    private int exprCount = 0;

    /**
     * The original query string submitted by a user.
     * This is used just in case a global query gets processed as local query,
     * in which case the database execution uses the same query in its original
     * form.
     */
    private String queryString;

    /**
     * Transient variable that maintains the original connection to be used
     * by local queries should a query string be specified.
     */
    private transient UnityConnection ucon;

    /**
     * Creates an empty query. This should be used with caution.
     */
    public GlobalQuery()
    {
        // Only subqueries is created here. localQueries stays null until setLocalQueries is
        // called, so addLocalQuery fails before that.
        subqueries = new ArrayList<SubQuery>();
    }

    /**
     * Adds a subquery to this query
     */
    public void addSubQuery(SubQuery sq)
    {
        subqueries.add(sq);
    }

    /**
     * get all the sub queries for this query
     */
    public ArrayList<SubQuery> getSubQueries()
    {
        return subqueries;
    }

    /**
     * Get the output relation for this query
     * To get the correct output relation the output relation of execution tree if run
     * using a result set scan is requested.
     */
    public Relation getOutputRelation()
    {
        // The output relation is computed once and cached, so later changes to the tree or the
        // execution root do not change it. When the root is a ResultSetScan, the logical root's
        // relation is first passed through the scan's updateOutputRelation.
        if (outputRelation != null) {
			return outputRelation;
		}

		if (executionTreeRoot instanceof ResultSetScan) {
			outputRelation = ((ResultSetScan) executionTreeRoot)
					.updateOutputRelation(logicalQueryTree.getRoot()
							.getOutputRelation());
		} else {
			outputRelation = logicalQueryTree.getRoot()
         		      	.getOutputRelation();
		}
       
        return outputRelation;
    }

    /**
     * Get an array of all the DBRefs referenced by this query
     */
    public ArrayList<GQDatabaseRef> getAllDBRefs()
    {
        ArrayList<GQDatabaseRef> result = new ArrayList<GQDatabaseRef>();

        // Refs from every subquery are concatenated into a list, so a database used by two
        // subqueries appears once for each of them.
        for (int i = 0; i < subqueries.size(); i++) {
            result.addAll((subqueries.get(i)).getDBRefs().values());
        }

        return result;
    }

    /**
     * Get a databaseref object, given the databasealias
     * @param dbAlias
     * @return <code>GQDatabaseRef</code> object with the name <code>dbAlias</code>
     */
    public GQDatabaseRef getDatabaseRef(String dbAlias)
    {
        // Subqueries are searched in insertion order and the first match wins. The result is null
        // when no subquery knows the alias.
        for (int i = 0; i < subqueries.size(); i++) {
            GQDatabaseRef r = (subqueries.get(i)).getDBRef(dbAlias);

            if (r != null) {
				return r;
			}
        }

        return null;
    }

    /**
     * @param local
     */
    public void setLocalProcessing(boolean local)
    {
        localProcessing = local;
    }

    /**
     * @return Returns the local.
     */
    public boolean getLocalProcessing()
    {
        return localProcessing;
    }

    /**
     * Return a number to uniquely identify an expression
     */
    public int getUniqueExprNum()
    {
        // This uses post-increment, so the first call returns 0, the next returns 1, and so on.
        return exprCount++;
    }

    /**
     * Sets the logical query tree for this query
     */
    public void setLogicalQueryTree(LQTree tree)
    {
        logicalQueryTree = tree;
    }

    /**
     * Returns the logical query tree for this query
     */
    public LQTree getLogicalQueryTree()
    {
        return logicalQueryTree;
    }

    /**
     * Sets the root of the execution tree for this query.
     */
    public void setExecutionTree(Operator root)
    {
        executionTreeRoot = root;
    }

    /**
     * Get the root of the execution tree for this query
     */
    public Operator getExecutionTree()
    {
        return executionTreeRoot;
    }


    /**
     * Set the local queries for this query
     */
    public void setLocalQueries(ArrayList<LocalQuery> local)
    {
        localQueries = local;
    }

    /**
     * Get a list of all the local queries for this query
     */
    public ArrayList<LocalQuery> getLocalQueries()
    {
        return localQueries;
    }

    /**
     * Add a local query to the global query
     */
    public void addLocalQuery(LocalQuery localQuery)
    {
        localQueries.add(localQuery);
    }

    /**
     * Return a list of the root nodes of the local queries embedded in the logical query tree.
     */
    public ArrayList<LQNode> getLocalQueryRootNodes()
    {
        ArrayList<LQNode> result = new ArrayList<LQNode>();
        ArrayList local;

        for (int i = 0; i < subqueries.size(); i++) {
            local = (subqueries.get(i)).getLocalQueryNodes();

            // Subqueries that return null for their local query nodes are skipped.
            if (local != null) {
				result.addAll(local);
			}
        }

        return result;
    }

    /**
     * Print out this query tree in a format that can be displayed in the console.
     */
    public void printTree()
    {
        LQTree.printTree(logicalQueryTree.getRoot(), 0);
    }

    /**
     * Retrieve the original query string submitted by the user.
     * The query string will be set if and only if a query is to be executed as
     * a local query--i.e. the query references only one local database
     * instance.
     *
     * @return The original user query as a string value
     */
    public String getQueryString()
    {
        return queryString;
    }

    /**
     * Set the query string to the specified query.
     *
     * @param qry  The original query string to set.
     */
    public void setQueryString(String qry)
    {
        queryString = qry;
    }

    /**
     * Set the connection associated with this query
     *
     * @param ucon  a UnityConnection to use for executing the query
     */
    public void setConnection(UnityConnection ucon)
    {
        // The connection field is transient, so a deserialized query has no connection until this
        // is called again.
        this.ucon = ucon;
    }

    /**
     * Retrieve the connection associated with this query
     *
     * @return A UnityConnection to use for executing the query
     */
    public UnityConnection getConnection()
    {
        return ucon;
    }

    /**
     * Sets the value of a parameter to the specified value.
     *
     * @param index
     *        The 1-based parameter index
     * @param type
     *        The JDBC value type
     * @param value
     *        The parameter value
     * @throws SQLException
     *         If the specified parameter index does not refer to any parameter
     */
    public void setParameter(int index, int type, Object value)
            throws SQLException
    {
        Parameter pm = getParameter(index);
        // The parameter's field reference points back to the LQNode whose content becomes the
        // value.
        LQNode node = (LQNode) pm.getFieldRef().getReference();

        // Number types are parsed from the value's text. INTEGER becomes Integer, BIGINT becomes
        // Long, FLOAT and DOUBLE become Double, and every other number type becomes BigDecimal, so
        // "12" as NUMERIC is BigDecimal 12. Text that does not parse throws NumberFormatException
        // rather than SQLException.
        if (Attribute.isNumberType(type)) {
            if (type == Types.INTEGER) {
				node.setContent(Integer.parseInt(value.toString()));
			} else if (type == Types.BIGINT) {
				node.setContent(Long.parseLong(value.toString()));
			} else if (type == Types.FLOAT || type == Types.DOUBLE) {
				node.setContent(Double.parseDouble(value.toString()));
			} else if (type == Types.DECIMAL) {
				node.setContent(new BigDecimal(value.toString()));
			} else {
				node.setContent(new BigDecimal(value.toString()));
			}
        } else {
			// Every non-number type is stored as the value's toString text.
			node.setContent(value.toString());
		}

        // The stored content and its class are printed to standard output on every call.
        Object containedObject = node.getContent();
        System.out.println(
                           "Set parameter index: " + index + " Value: "
                           + containedObject + " Class: "
                           + containedObject.getClass().toString()
                           + " Original value: " + value + " SQL Type: " + type
                           + " Class: " + containedObject.getClass().toString());
    }
}
