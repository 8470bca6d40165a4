/*
 * Splits a statement's join and sort buffers evenly across the join and order-by nodes that this
 * engine runs itself. findNodes walks the logical tree depth first, collecting those nodes and
 * stopping at each local query root, so nothing below a local query gets memory.
 * allocateQueryMemory then sets each collected node's share.
 */
package unity.operators;

import java.util.ArrayList;

import unity.jdbc.UnityStatement;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;

/**
 * Divides the memory of a statement among the operations of a query that run in this engine:
 * the join buffer among the joins and the sort buffer among the sorts. The share is set on each
 * query node, whose operator is built with it.
 */
public class MemoryManager
{
    /** Buffer size used when there is no statement (as a connection's default). */
    public static final long DEFAULT_BUFFER_SIZE = 20000000;

    /**
     * Sets the memory of the join and sort nodes of a query tree that are not part of a local
     * query (those run in their source database).
     *
     * @param root root of the logical query tree
     * @param localQueryRootNodes roots of the local queries
     * @param statement statement running the query (its join and sort buffer sizes are divided),
     * null for the defaults
     */
    public static void allocateQueryMemory(LQNode root, ArrayList<LQNode> localQueryRootNodes,
            UnityStatement statement)
    {
        ArrayList<LQNode> joins = new ArrayList<LQNode>(), sorts = new ArrayList<LQNode>();
        findNodes(root, localQueryRootNodes, joins, sorts);
        long joinBuffer = statement == null ? DEFAULT_BUFFER_SIZE : statement.getJoinBufferSize();
        long sortBuffer = statement == null ? DEFAULT_BUFFER_SIZE : statement.getSortBufferSize();
        // Integer division drops the remainder, so a 20000000 join buffer over 3 joins gives each
        // join 6666666. With no nodes of a kind, that loop never runs, so there is no division by
        // zero.
        for (LQNode n : joins)
            n.setMemorySize(joinBuffer / joins.size());
        for (LQNode n : sorts)
            n.setMemorySize(sortBuffer / sorts.size());
    }

    private static void findNodes(LQNode node, ArrayList<LQNode> localQueryRootNodes,
            ArrayList<LQNode> joins, ArrayList<LQNode> sorts)
    {
        // Returning here also skips the local query's children.
        if (node == null || localQueryRootNodes.contains(node))
            return;
        if (node instanceof LQJoinNode)
            joins.add(node);
        else if (node instanceof LQOrderByNode)
            sorts.add(node);
        for (int i = 0; i < node.getNumChildren(); i++)
            findNodes(node.getChild(i), localQueryRootNodes, joins, sorts);
    }
}
