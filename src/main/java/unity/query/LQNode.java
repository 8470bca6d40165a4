/*
 * Defines the shared state and default behaviour of logical query tree nodes: type and payload,
 * parent and child links, database assignment, cost estimates and building of engine operators.
 * Database assignment runs bottom-up through the mutual recursion of setDatabase and
 * getDatabaseRefs, and subclasses supply the expressions they hold through getNodeExpressions.
 * calculateCosts likewise visits the children before calling computeCost on each node. To build an
 * operator, a caller passes the already built child operators to buildOperator, which subclasses
 * override; the result is kept through setOperator and can be read back through getOutputRelation.
 */
package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.operators.MemoryManager;
import unity.operators.Operator;

/**
 * LQNode is a node of a logical query tree: a relational operation (projection, selection, join,
 * ...) or, in LQExprNode, an expression. The children are the inputs of an operation; the
 * expressions and conditions an operation uses are held by the node itself.
 */
public abstract class LQNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Node type (see LQTreeConstants) */
    protected int type;

    /** Payload of the node (field, table, operator text, ...) */
    protected Object content;

    /** Side link of the node (database, function, alias, ...) */
    protected Object reference;

    /** Database that executes this node; GQDatabaseRef.UNITYJDBC_DBREF for this engine */
    protected GQDatabaseRef database;

    /** Parent node, maintained by the callers */
    protected LQNode parent;

    /** Child nodes, null when there are none */
    protected ArrayList<LQNode> children;

    /** Cost estimate, filled by calculateCosts */
    protected double cost;

    /** Row estimate, filled by calculateCosts */
    protected long rows;

    /** True if this node can be the root of a hypergraph region */
    protected boolean isHGRootCandidate;

    /** Output relation of this node */
    protected Relation outputRelation;

    /** Operator of a local query rooted at this node */
    protected Operator operator;

    /** Memory in bytes the operator of this node may use */
    protected long memorySize = MemoryManager.DEFAULT_BUFFER_SIZE;

    /**
     * Constructs an empty node.
     */
    public LQNode() {
    }

    /**
     * Constructs a node with the type, content, reference, database and children of another.
     *
     * @param node node to copy
     */
    public LQNode(LQNode node) {
        // Only the node's identity and links are copied: content and reference objects are shared,
        // parent, cost, rows, output relation and operator are not copied, and memorySize takes
        // its default.
        type = node.type;
        content = node.content;
        reference = node.reference;
        database = node.database;
        if (node.children != null) {
            // A new list holding the same child nodes, so adding or removing children of the copy
            // leaves the original's list alone while the children themselves stay shared.
            children = new ArrayList<LQNode>(node.children);
        }
    }

    /** @return the node type */
    public int getType() {
        return type;
    }

    /** @param type the node type */
    public void setType(int type) {
        this.type = type;
    }

    /** @return the content */
    public Object getContent() {
        return content;
    }

    /** @param content the content */
    public void setContent(Object content) {
        this.content = content;
    }

    /** @return the reference */
    public Object getReference() {
        return reference;
    }

    /** @param reference the reference */
    public void setReference(Object reference) {
        this.reference = reference;
    }

    /** @return the database that executes this node */
    public GQDatabaseRef getDatabase() {
        return database;
    }

    /** @param database the database that executes this node */
    public void setDatabase(GQDatabaseRef database) {
        this.database = database;
    }

    /**
     * Sets the database of every node of this subtree, bottom-up, and returns this node's: the
     * one database that its children and its expressions agree on, the default database if none
     * names one, or GQDatabaseRef.UNITYJDBC_DBREF if they differ.
     *
     * @param defaultDB database used when no database could be found
     * @param forceDefaultDB true if functions must run in this engine
     * @return the database of this node
     */
    public GQDatabaseRef setDatabase(GQDatabaseRef defaultDB, boolean forceDefaultDB) {
        // getDatabaseRefs first assigns databases to the whole subtree below, so this node decides
        // last; LQNPNode overrides it to report its fixed database instead.
        HashSet<GQDatabaseRef> set = getDatabaseRefs(defaultDB, forceDefaultDB);
        // A null entry would otherwise count as a database; an LQNPNode built with a null database
        // yields a set holding only null, which becomes empty here and falls back to defaultDB.
        set.remove(null);

        if (set.isEmpty()) {
            database = defaultDB;
        } else if (set.size() == 1) {
            database = set.iterator().next();
        } else {
            // Example: a join whose left child runs on database A and right child on database B
            // gets a set of two, so the join itself is executed by this engine.
            database = GQDatabaseRef.UNITYJDBC_DBREF;
        }

        return database;
    }

    /**
     * Sets the databases of the children, then of the expressions of this node (defaulting to
     * the children's database), and returns all of them.
     *
     * @param defaultDB database used when no database could be found
     * @param forceDefaultDB true if functions must run in this engine
     * @return the databases involved in this node
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        HashSet<GQDatabaseRef> set = new HashSet<GQDatabaseRef>();

        // Each child's setDatabase assigns databases throughout its own subtree and returns the
        // child's database; null children are skipped.
        for (int i = 0; i < getNumChildren(); i++) {
            if (children.get(i) != null) {
                set.add(children.get(i).setDatabase(defaultDB, forceDefaultDB));
            }
        }

        // Removing null before counting lets exactly one real child database become the default
        // for the expressions; with none or several, defaultDB is used.
        set.remove(null);
        GQDatabaseRef childDB = (set.size() == 1) ? set.iterator().next() : defaultDB;

        // Expressions are resolved after the children, so a condition over a child that runs
        // wholly on database A defaults to A rather than to defaultDB; their databases are added
        // to the result.
        for (LQNode node : getNodeExpressions()) {
            set.add(node.setDatabase(childDB, forceDefaultDB));
        }

        return set;
    }

    /**
     * Returns the expressions and conditions that this node holds (not its children).
     *
     * @return list of expression and condition nodes
     */
    protected ArrayList<LQNode> getNodeExpressions() {
        // Returns a fresh empty list, so nodes that hold no expressions add nothing to database
        // assignment, required fields or getAllExprNodes; the shown subclasses also return new
        // lists, so callers may change them without touching the node.
        return new ArrayList<LQNode>();
    }

    /** @return the parent node */
    public LQNode getParent() {
        return parent;
    }

    /** @param parent the parent node */
    public void setParent(LQNode parent) {
        this.parent = parent;
    }

    /**
     * Returns a child.
     *
     * @param i child index
     * @return the child, or null if there is no child at this index
     */
    public LQNode getChild(int i) {
        if (children == null || i < 0 || i >= children.size()) {
            return null;
        }
        return children.get(i);
    }

    /** @return the first child, or null */
    public LQNode getChild() {
        return getChild(0);
    }

    /** @return the number of children */
    public int getNumChildren() {
        // Null entries added through addChild are counted.
        return (children == null) ? 0 : children.size();
    }

    /** @return the list of children (null if there are none) */
    public ArrayList<LQNode> getChildren() {
        return children;
    }

    /**
     * Appends a child. The child's parent is not changed.
     *
     * @param child child node (may be null)
     */
    public void addChild(LQNode child) {
        if (children == null) {
            // Created only when the first child is added, so a node that never gets a child keeps
            // children null.
            children = new ArrayList<LQNode>(2);
        }
        children.add(child);
    }

    /**
     * Replaces the child at an index.
     *
     * @param i child index
     * @param child new child
     */
    public void setChild(int i, LQNode child) {
        // The index must be in range and children must already exist, as no list is created here,
        // unlike in addChild; the parent link is not updated.
        children.set(i, child);
    }

    /**
     * Replaces a child by another.
     *
     * @param oldChild child to replace (compared by identity)
     * @param newChild new child
     */
    public void replaceChild(LQNode oldChild, LQNode newChild) {
        // Only the first occurrence is replaced; if oldChild is not a child, nothing changes. The
        // new child's parent is not set.
        for (int i = 0; i < getNumChildren(); i++) {
            if (children.get(i) == oldChild) {
                children.set(i, newChild);
                return;
            }
        }
    }

    /**
     * Removes the child at an index, if there is one; later children move up one place.
     *
     * @param i child index
     */
    public void removeChild(int i) {
        // An index at or past the end is ignored.
        if (i < getNumChildren()) {
            children.remove(i);
        }
    }

    /**
     * Generates the SQL fragment of this node used by Optimizer.buildSQL.
     *
     * @return SQL text
     */
    public String generateSQL() {
        return "";
    }

    /**
     * Generates the Pig text of this node.
     *
     * @param relation relation of the input
     * @return Pig text
     */
    public String generatePig(Relation relation) {
        // Nodes that cannot be turned into Pig return a localized error text as their result
        // rather than throwing.
        return UnityDriver.i18n.getString("LQExprNode.GeneratePigError");
    }

    /**
     * Returns the node's name followed by its SQL fragment.
     *
     * @return readable text of this node
     */
    public String toString() {
        // The text depends on each subclass's generateSQL; the base class adds an empty fragment.
        return getClass().getSimpleName() + ": " + generateSQL();
    }

    /**
     * Builds the engine operator of this node over the operators of its children, and sets the
     * node's output relation.
     *
     * @param childOps operators of the children
     * @param query global query
     * @param subquery subquery this node belongs to, or null
     * @return the operator
     * @throws SQLException if the operator cannot be built
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        // Only node types that override this can be executed locally; the message includes the
        // node's text to identify it.
        throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorQueryGeneration")
            + toString());
    }

    /**
     * Returns the operator handed to expression building as the context of subqueries: inside a
     * correlated subquery the outer query's operator, otherwise op, whose first input supplies
     * the rows the expressions are evaluated on.
     *
     * @param op operator of this node
     * @param subquery subquery this node belongs to, or null
     * @return operator used as childOp by LQExprNode.buildExpression
     */
    protected static Operator exprContext(Operator op, SubQuery subquery) {
        // A correlated subquery evaluates its expressions against the outer query's current row,
        // so the outer operator is the context; op may be null, as LQOrderByNode passes, and is
        // then returned in the uncorrelated case.
        if (subquery != null && subquery.isCorrelated()) {
            return subquery.getOperator();
        }
        return op;
    }

    /**
     * @return the output relation of this node, that of its operator once it has run where the
     * columns were not known before (a native query)
     */
    public Relation getOutputRelation() {
        // A relation that was set explicitly wins; the operator's relation is used only when none
        // was set.
        return (outputRelation == null && operator != null) ? operator.getOutputRelation()
            : outputRelation;
    }

    /** @param relation the output relation of this node */
    public void setOutputRelation(Relation relation) {
        outputRelation = relation;
    }

    /** @param op the operator of this node */
    public void setOperator(Operator op) {
        operator = op;
    }

    /** @return memory in bytes the operator of this node may use */
    public long getMemorySize() {
        return memorySize;
    }

    /** @param bytes memory in bytes the operator of this node may use */
    public void setMemorySize(long bytes) {
        memorySize = bytes;
    }

    /**
     * Returns the fields that the expressions and conditions of this node need.
     *
     * @return list of GQFieldRef objects
     */
    public ArrayList getRequiredFields() {
        ArrayList<Object> result = new ArrayList<Object>();

        for (LQNode node : getNodeExpressions()) {
            // Collects fields from each held expression in turn; duplicates are kept, so a field
            // used twice appears twice.
            result.addAll(node.getRequiredFields());
        }

        return result;
    }

    /** @return estimated number of rows output by this node */
    public int numTuples() {
        // A node with no child estimates 0; other nodes pass on the first child's estimate and
        // ignore any further children.
        LQNode child = getChild(0);
        return (child == null) ? 0 : child.numTuples();
    }

    /** @return estimated size of a row output by this node */
    public int tupleSize() {
        LQNode child = getChild(0);
        return (child == null) ? 0 : child.tupleSize();
    }

    /** @return the cost estimate */
    public double getCost() {
        return cost;
    }

    /** @return the row estimate */
    public long getRows() {
        return rows;
    }

    /**
     * Computes the costs of every node of this subtree.
     */
    public void calculateCosts() {
        // Children are costed first because computeCost reads their cost and rows.
        for (int i = 0; i < getNumChildren(); i++) {
            if (children.get(i) != null) {
                children.get(i).calculateCosts();
            }
        }

        computeCost();
    }

    /**
     * Computes the cost of this node from its children: the sum of their costs and the largest
     * of their row counts.
     */
    public void computeCost() {
        // Reset first, so calling computeCost again does not add to an old estimate.
        cost = 0;
        rows = 0;

        for (int i = 0; i < getNumChildren(); i++) {
            LQNode child = children.get(i);

            if (child != null) {
                cost += child.getCost();
                // Example: children with cost 10 and 100 rows and with cost 5 and 300 rows give
                // cost 15 and 300 rows; a leaf gets 0 and 0.
                rows = Math.max(rows, child.getRows());
            }
        }
    }

    /**
     * Marks this node as a candidate root of a hypergraph region.
     */
    public void setHGRootCandidate() {
        isHGRootCandidate = true;
    }

    /**
     * Returns all expression nodes of a subtree, including the expressions held by its nodes.
     *
     * @param node root of the subtree
     * @return list of expression nodes
     */
    public static ArrayList<LQExprNode> getAllExprNodes(LQNode node) {
        // The result lists the node itself, then the expressions it holds with their subtrees,
        // then the subtrees of its children, in that order.
        ArrayList<LQExprNode> result = new ArrayList<LQExprNode>();

        if (node == null) {
            return result;
        }

        if (node instanceof LQExprNode) {
            result.add((LQExprNode) node);
        }

        // Held expressions are not children, so they are walked separately; the children of an
        // expression, such as its operands, are reached by the recursive call.
        for (LQNode expr : node.getNodeExpressions()) {
            result.addAll(getAllExprNodes(expr));
        }

        for (int i = 0; i < node.getNumChildren(); i++) {
            result.addAll(getAllExprNodes(node.getChild(i)));
        }

        return result;
    }

    /**
     * Tells if a node is in the subtree of another.
     *
     * @param ancestor root of the subtree
     * @param node node to look for
     * @return true if node is ancestor or below it
     */
    public static boolean isDescendant(LQNode ancestor, LQNode node) {
        if (ancestor == null) {
            return false;
        }
        // Nodes are compared by identity, and only children are searched, not the expressions a
        // node holds.
        if (ancestor == node) {
            return true;
        }

        for (int i = 0; i < ancestor.getNumChildren(); i++) {
            if (isDescendant(ancestor.getChild(i), node)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a shallow copy of this node.
     *
     * @return the copy, or null if the node cannot be cloned
     */
    public Object clone() {
        try {
            // Object.clone copies fields, so the copy shares the children list and all referenced
            // objects with this node; it succeeds only when the runtime class implements
            // Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
