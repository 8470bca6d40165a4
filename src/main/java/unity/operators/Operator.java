/*
 * Defines the pull-based contract shared by every execution operator: a parent drives its inputs
 * through init, repeated next calls and close. The base versions of init and close walk the input
 * array recursively, so a whole tree starts or ends from its root. Each operator keeps counters of
 * rows returned and I/O bytes, which subclasses bump while they produce rows. The EXPLAIN getters
 * derive estimates from the attached query node and return zero when there is none. printTree
 * walks the same input array depth first to show the plan.
 */
package unity.operators;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.SubQuery;

/**
 * Base of the relational operators of an execution tree.<P>
 *
 * <I>Usage:</I> init() starts the operator (and its inputs), each next(Tuple) call places the next
 * output row in the caller's tuple until it returns false, and close() ends it (closing its
 * inputs; repeated calls are allowed); init() may be called again after close() to run it anew.
 * The operators of this package, except ResultSetScan, SplunkScan and DynamicHashJoin, start on
 * their first next() when init() was not called. The getters for the cost and the description
 * serve EXPLAIN.
 */
public abstract class Operator implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Input operators (null for a leaf). */
    protected Operator[] input;
    /** The logical query node this operator executes. */
    protected LQNode queryNode;
    /** Relation describing the output rows. */
    protected Relation outputRelation;
    /** Memory quota of this operator in bytes. */
    protected long MEMORY_SIZE_IN_BYTES;
    /** Number of rows output. */
    protected long rowsOut;
    /** Number of bytes of I/O done. */
    protected long IOBytes;
    /** The subquery this operator belongs to (null in the main query). */
    protected SubQuery subquery;

    /**
     * Creates an operator with no inputs.
     */
    public Operator()
    {
    }

    /**
     * Creates an operator over inputs.
     *
     * @param input input operators
     * @param memorySize memory quota in bytes
     */
    public Operator(Operator[] input, long memorySize)
    {
        // The array is stored as given. numChildren, getChild and the recursive init and close all
        // see these same inputs, and a null array means a leaf.
        this.input = input;
        // Only stored here; each subclass decides how to use the quota (Sort, for instance, only
        // reports it in its description).
        MEMORY_SIZE_IN_BYTES = memorySize;
    }

    /**
     * Starts the operator: this base version starts the inputs.
     *
     * @throws SQLException if an input fails to start
     */
    public void init() throws SQLException
    {
        // Inputs start in array order. If one throws, the later ones are not started and the
        // exception reaches the caller unchanged.
        for (int i = 0; i < numChildren(); i++)
            input[i].init();
    }

    /**
     * Places the next output row in the given tuple.
     *
     * @param t tuple to fill
     * @return false when there are no more rows
     * @throws SQLException if execution fails
     */
    public abstract boolean next(Tuple t) throws SQLException;

    /**
     * Ends the operator: this base version closes the inputs.
     *
     * @throws SQLException if an input fails to close
     */
    public void close() throws SQLException
    {
        // Closes in the same order as init. An exception from one input stops the loop, so the
        // inputs after it are not closed.
        for (int i = 0; i < numChildren(); i++)
            input[i].close();
    }

    /**
     * Returns the relation describing the output rows.
     *
     * @return the output relation
     */
    public Relation getOutputRelation()
    {
        return outputRelation;
    }

    /**
     * Sets the relation describing the output rows.
     *
     * @param r the output relation
     */
    public void setOutputRelation(Relation r)
    {
        outputRelation = r;
    }

    /**
     * Returns the logical query node this operator executes.
     *
     * @return the query node, possibly null
     */
    public LQNode getQueryNode()
    {
        return queryNode;
    }

    /**
     * Sets the subquery this operator belongs to.
     *
     * @param sq the subquery, null in the main query
     */
    public void setSubquery(SubQuery sq)
    {
        subquery = sq;
    }

    /**
     * Counts one output row.
     */
    public void incrementRowsOut()
    {
        // Subclasses call this once for each row they return from next, so after a full run
        // rowsOut equals the number of true results.
        rowsOut++;
    }

    /**
     * Counts bytes of I/O.
     *
     * @param bytes number of bytes read or written
     */
    public void incrementIOBytes(int bytes)
    {
        // A single call adds at most an int's worth of bytes, while the long total accumulates
        // across calls.
        IOBytes += bytes;
    }

    /**
     * Returns the number of inputs.
     *
     * @return number of input operators
     */
    public int numChildren()
    {
        // A null array counts as no inputs, which lets the loops in init, close, getCost and
        // printTree skip leaves without a separate null check.
        return input == null ? 0 : input.length;
    }

    /**
     * Returns an input.
     *
     * @param i position of the input
     * @return the input operator
     */
    public Operator getChild(int i)
    {
        return input[i];
    }

    /**
     * Returns the name of the operation, for EXPLAIN.
     *
     * @return the name
     */
    public String getName()
    {
        // The simple class name in upper case, e.g. Projection gives PROJECTION.
        return getClass().getSimpleName().toUpperCase();
    }

    /**
     * Returns the description of the operation, for EXPLAIN.
     *
     * @return the description
     */
    public String getDescription()
    {
        return toString();
    }

    /**
     * Returns the source the operation reads from, for EXPLAIN: none for an operation done here.
     *
     * @return the source name, empty if none
     */
    public String getSource()
    {
        return "";
    }

    /**
     * Returns the estimated number of output rows, from the query node.
     *
     * @return estimated rows
     */
    public long getRows()
    {
        // Zero without a query node, so a parent's getCost counts nothing for such an input.
        return queryNode == null ? 0 : queryNode.getRows();
    }

    /**
     * Returns the estimated size of an output row in bytes, from the query node.
     *
     * @return estimated row size
     */
    public int getRowSize()
    {
        return queryNode == null ? 0 : queryNode.tupleSize();
    }

    /**
     * Returns the estimated cost of this operation alone: one unit per input row processed (per
     * output row for an operator without inputs).
     *
     * @return estimated cost
     */
    public double getCost()
    {
        // A leaf has no input rows to count, so it is charged for the rows it produces.
        if (numChildren() == 0)
            return getRows();
        double cost = 0;
        // Sums the estimated rows of every input. For example, inputs estimating 100 and 50 rows
        // give a cost of 150, whatever this operator outputs.
        for (int i = 0; i < numChildren(); i++)
            cost += input[i].getRows();
        return cost;
    }

    /**
     * Returns the estimated I/O of the operation in bytes: none for an operation done in memory.
     *
     * @return estimated I/O
     */
    public double getIO()
    {
        return 0;
    }

    /**
     * Prints an operator tree, one operator a line, indented by level.
     *
     * @param op root of the tree
     * @param level depth of the root
     */
    public static void printTree(Operator op, int level)
    {
        // A null child ends that branch with no output.
        if (op == null)
            return;
        StringBuilder out = new StringBuilder();
        // Three spaces per level: the root at level 0 is flush left and each child is indented one
        // step further than its parent.
        for (int i = 0; i < level; i++)
            out.append("   ");
        System.out.println(out.append(op.toString()));
        for (int i = 0; i < op.numChildren(); i++)
            printTree(op.getChild(i), level + 1);
    }
}
