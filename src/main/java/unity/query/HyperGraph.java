/*
 * Builds the graph in a fixed sequence: nodes are inserted and edges added, then updateJoins
 * collects the joins the region applies. findAndRemoveUnconnectedHypEdges and
 * removeConflictingHyperEdges prune the edges, and updateComplexJoins covers joins left without an
 * edge. solve() then works greedily: each input starts as its own tree with a table set and a size
 * estimate. It repeatedly merges the best pair, reusing a connecting join node or creating a
 * product, until one tree remains. That tree replaces the region under the old root's parent. The
 * nodes, edges and joins lists are shared state between these steps, and solve() depends on joins
 * being current.
 */
package unity.query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The join hypergraph of a region of a logical query tree. The region is the tree of inner joins
 * and products below its root; its inputs are the subtrees below it (tables, derived tables, and
 * outer joins, which are kept whole so that their order stays). The tables are the nodes, and
 * each join condition of the region is an edge over the tables it needs, the conditions of the
 * selections that the optimizer turned into joins (joins of the list with no inputs) included.
 * solve() rebuilds the region as a join tree: it joins first the inputs that give the smallest
 * estimated result and applies each condition once, at the first join that has all its tables.
 */
public class HyperGraph {

    /** The number of tables of the region */
    private int numTables;

    /** The joins the optimizer found below the root; edges hold indexes into it */
    private ArrayList<LQJoinNode> joinList;

    /** The root of the region */
    private LQNode root;

    /** The nodes, by position */
    private ArrayList<HGNode> nodes = new ArrayList<HGNode>();

    /** The edges */
    private ArrayList<HGHyperEdge> edges = new ArrayList<HGHyperEdge>();

    /** The joins whose conditions the graph applies */
    private ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();

    /** True if any two inputs may be joined by a product when that gives a smaller result */
    private boolean allConnected = true;

    /**
     * Creates the graph of a region.
     *
     * @param numTables the number of tables of the region
     * @param joinList the joins below the root, kept by reference
     * @param root the root of the region
     */
    public HyperGraph(int numTables, ArrayList<LQJoinNode> joinList, LQNode root) {
        this.numTables = numTables;
        this.joinList = joinList;
        this.root = root;
    }

    /**
     * Adds a node at the next position.
     *
     * @param node the node of a table
     */
    public void insert(HGNode node) {
        // Positions follow insertion order, so the first node inserted is table 0.
        node.position = nodes.size();
        // The node's set now holds only its own bit; edges made by addEdge share this same set
        // object.
        node.tables.set(node.position);
        nodes.add(node);
    }

    /**
     * @param position a position
     * @return the node at the position, or null if there is none
     */
    public HGNode getNodeAt(int position) {
        // Positions outside the inserted range give null rather than throwing.
        return (position >= 0 && position < nodes.size()) ? nodes.get(position) : null;
    }

    /**
     * Adds an edge between two tables.
     *
     * @param left the node of the left table
     * @param right the node of the right table
     * @param joinIndex the index of the join in the join list
     */
    public void addEdge(HGNode left, HGNode right, int joinIndex) {
        // A null node gives a null side, and findAndRemoveUnconnectedHypEdges then drops the whole
        // edge.
        edges.add(new HGHyperEdge(left == null ? null : left.tables,
            right == null ? null : right.tables, joinIndex));
    }

    /**
     * @param edge an edge between two sets of tables
     */
    public void addHyperEdge(HGHyperEdge edge) {
        edges.add(edge);
    }

    /**
     * @param connected true if any two inputs may be joined by a product when that gives a
     *        smaller result; false to join along the edges first
     */
    public void setAllConnected(boolean connected) {
        allConnected = connected;
    }

    /**
     * Collects the joins whose conditions the graph applies: the inner joins of the region, and
     * the joins of the list with no inputs, which stand for selections turned into joins.
     */
    public void updateJoins() {
        joins.clear();
        // The inputs found here are discarded; only the inner joins of the region are kept.
        findRegion(root, new ArrayList<LQNode>(), joins);

        for (LQJoinNode join : joinList) {
            // A join with no children cannot be found by walking the tree, so it is taken from the
            // list directly.
            if (join != null && join.getNumChildren() == 0) {
                joins.add(join);
            }
        }
    }

    /**
     * Removes the edges that link no tables and those of joins that the graph does not apply
     * (joins inside its inputs).
     */
    public void findAndRemoveUnconnectedHypEdges() {
        // The null checks come first, so joinList.get is reached only for edges that have both
        // sides.
        edges.removeIf(edge -> edge.left == null || edge.right == null
            || !joins.contains(joinList.get(edge.joinIndex)));
    }

    /**
     * Keeps one edge for each join, so that no condition is applied twice.
     */
    public void removeConflictingHyperEdges() {
        HashSet<Integer> seen = new HashSet<Integer>();
        // add returns false for an index already seen, so the first edge of each join in list
        // order survives. For indexes 3, 5, 3, the second 3 is removed.
        edges.removeIf(edge -> !seen.add(edge.joinIndex));
    }

    /**
     * Gives each join that the graph applies and that has no edge (such as a join on several
     * conditions) an edge over the tables of its condition.
     */
    public void updateComplexJoins() {
        for (LQJoinNode join : joins) {
            // The join's index in the list is the key that edges carry.
            int index = joinList.indexOf(join);
            boolean found = false;

            for (HGHyperEdge edge : edges) {
                found |= (edge.joinIndex == index);
            }

            if (!found) {
                BitSet tables = new BitSet(numTables);
                findTables(join.getCondition(), tables);
                // The whole condition goes on the left with an empty right side and no side marked
                // connected. connects() then only needs all its tables within the two inputs and
                // touching both.
                edges.add(new HGHyperEdge(tables, new BitSet(numTables), index));
            }
        }
    }

    /**
     * @return the root of the region; after solve(), the root of the new join tree
     */
    public LQNode getRoot() {
        return root;
    }

    /**
     * Rebuilds the region as a join tree and puts it in the place of the region under the root's
     * parent. The join nodes of the conditions are reused; a condition that becomes applicable
     * at a join that already has one becomes a selection above it.
     *
     * @return the root of the new join tree
     */
    public LQNode solve() {
        // Saved before the region is rebuilt, since root is replaced at the end.
        LQNode parent = root.getParent();
        ArrayList<LQNode> trees = new ArrayList<LQNode>();
        ArrayList<BitSet> sets = new ArrayList<BitSet>();
        ArrayList<Double> sizes = new ArrayList<Double>();
        // A copy, so applying a condition removes it from open but leaves the graph's edges
        // intact.
        ArrayList<HGHyperEdge> open = new ArrayList<HGHyperEdge>(edges);

        // Inputs come in left-to-right tree order, which decides ties between equal pairs.
        findRegion(root, trees, new ArrayList<LQJoinNode>());

        for (LQNode tree : trees) {
            BitSet set = new BitSet(numTables);
            double size = 1;

            findTables(tree, set);
            // An input is estimated at its largest table. Tables of 200 and 5000 rows give 5000;
            // an input with no tables of this graph stays at 1.
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                size = Math.max(size, nodes.get(i).rows);
            }

            sets.add(set);
            sizes.add(size);
        }

        while (trees.size() > 1) {
            // choose the two inputs with the smallest estimated result: a join is estimated at
            // its larger input, a product at the product of its inputs
            int a = -1, b = -1, bestRank = 0;
            double bestSize = 0;

            for (int i = 0; i < trees.size(); i++) {
                for (int j = i + 1; j < trees.size(); j++) {
                    boolean join = false;

                    for (HGHyperEdge edge : open) {
                        join |= connects(edge, sets.get(i), sets.get(j));
                    }

                    // Without allConnected a product ranks 1, so it is chosen only when no
                    // remaining pair is linked by an open edge.
                    int rank = (join || allConnected) ? 0 : 1;
                    // For sizes 100 and 2000, a join is estimated at 2000 and a product at 200000.
                    double size = join ? Math.max(sizes.get(i), sizes.get(j))
                        : sizes.get(i) * sizes.get(j);

                    // The first pair is always taken, and later pairs replace it only when
                    // strictly better, so ties keep the earlier pair.
                    if (a < 0 || rank < bestRank || (rank == bestRank && size < bestSize)) {
                        a = i;
                        b = j;
                        bestRank = rank;
                        bestSize = size;
                    }
                }
            }

            // the smaller input goes on the left
            if (sizes.get(a) > sizes.get(b)) {
                int t = a;
                a = b;
                b = t;
            }

            BitSet set = (BitSet) sets.get(a).clone();
            set.or(sets.get(b));

            LQNode node = null;
            ArrayList<LQCondNode> filters = new ArrayList<LQCondNode>();

            for (Iterator<HGHyperEdge> it = open.iterator(); it.hasNext();) {
                HGHyperEdge edge = it.next();

                // Every open condition whose tables all lie in the merged set is applied here. The
                // first one that links the two inputs becomes the join node; the rest become
                // selections above it.
                if (contains(set, tables(edge))) {
                    LQJoinNode join = joinList.get(edge.joinIndex);

                    if (node == null && connects(edge, sets.get(a), sets.get(b))) {
                        node = join;
                    } else {
                        filters.add(join.getCondition());
                    }
                    // Removed so that no later merge applies the condition again.
                    it.remove();
                }
            }

            if (node == null) {
                node = new LQProductNode();
            }

            // A reused join node loses its old children before it is given the two inputs.
            while (node.getNumChildren() > 0) {
                node.removeChild(0);
            }

            node.addChild(trees.get(a));
            node.addChild(trees.get(b));
            trees.get(a).setParent(node);
            trees.get(b).setParent(node);

            // The merged tree is stored at a before b is removed. This stays correct after the
            // swap, when b may be below a, because removing b only shifts later entries.
            trees.set(a, filter(node, filters));
            sets.set(a, set);
            // bestSize is the merged tree's estimate, so later merges build on it.
            sizes.set(a, bestSize);
            trees.remove(b);
            sets.remove(b);
            sizes.remove(b);
        }

        // conditions of a region with a single input
        ArrayList<LQCondNode> rest = new ArrayList<LQCondNode>();

        // Conditions still open, such as those of a region with a single input, end as selections
        // on the final tree.
        for (HGHyperEdge edge : open) {
            rest.add(joinList.get(edge.joinIndex).getCondition());
        }

        LQNode top = filter(trees.get(0), rest);

        // With no parent, the new tree simply becomes a root.
        if (parent != null) {
            parent.replaceChild(root, top);
        }

        top.setParent(parent);
        root = top;

        return top;
    }

    /**
     * Collects the inputs and the inner joins of the region below a node.
     */
    private void findRegion(LQNode node, ArrayList<LQNode> inputs, ArrayList<LQJoinNode> regionJoins) {
        // Outer joins and all other nodes end the region and become inputs, kept whole.
        boolean innerJoin = (node instanceof LQJoinNode) && !((LQJoinNode) node).isOuterJoin();

        if (innerJoin || node instanceof LQProductNode) {
            if (innerJoin) {
                regionJoins.add((LQJoinNode) node);
            }

            // Inner joins and products are walked as binary nodes, left child first.
            findRegion(node.getChild(0), inputs, regionJoins);
            findRegion(node.getChild(1), inputs, regionJoins);
        } else {
            inputs.add(node);
        }
    }

    /**
     * Sets the positions of the tables of this graph that the fields and tables of a subtree
     * refer to.
     */
    private void findTables(LQNode node, BitSet tables) {
        if (node == null) {
            return;
        }

        // Only the node's own content is checked here; subtrees are reached by the loop below.
        Object content = node.getContent();
        GQTableRef table = (content instanceof GQFieldRef) ? ((GQFieldRef) content).getTable()
            : (content instanceof GQTableRef) ? (GQTableRef) content : null;

        // References to tables that are not nodes of this graph are ignored.
        if (table != null && nodes.contains(table.getHGNode())) {
            tables.set(table.getHGNode().getPosition());
        }

        for (int i = 0; i < node.getNumChildren(); i++) {
            findTables(node.getChild(i), tables);
        }
    }

    /**
     * Returns true if an edge links two inputs: its condition needs tables of both and no others,
     * and each side marked connected lies within one of them.
     */
    private static boolean connects(HGHyperEdge edge, BitSet x, BitSet y) {
        BitSet tables = tables(edge);
        BitSet both = (BitSet) x.clone();
        both.or(y);

        // With left {0}, right {2}, x = {0, 1} and y = {2}, the tables {0, 2} lie within both
        // inputs and touch each, so the edge connects. If left were {0, 1}, marked connected, with
        // x = {0} and y = {1, 2}, the check would fail.
        return contains(both, tables) && tables.intersects(x) && tables.intersects(y)
            && (!edge.leftConnected || contains(x, edge.left) || contains(y, edge.left))
            && (!edge.rightConnected || contains(x, edge.right) || contains(y, edge.right));
    }

    /**
     * Returns the tables the condition of an edge needs.
     */
    private static BitSet tables(HGHyperEdge edge) {
        // Cloned so that the sets shared with nodes stay unchanged.
        BitSet tables = (BitSet) edge.left.clone();
        tables.or(edge.right);

        return tables;
    }

    /**
     * Returns true if a table set holds all tables of another.
     */
    private static boolean contains(BitSet set, BitSet subset) {
        // The tables of subset that are not in set; none left means subset is contained.
        BitSet rest = (BitSet) subset.clone();
        rest.andNot(set);

        return rest.isEmpty();
    }

    /**
     * Puts a selection on each condition above a node.
     */
    private static LQNode filter(LQNode node, ArrayList<LQCondNode> conditions) {
        // Each selection wraps the previous result, so the last condition ends outermost; an empty
        // list returns the node itself.
        for (LQCondNode condition : conditions) {
            LQSelNode select = new LQSelNode();

            select.setCondition(condition);
            select.addChild(node);
            node.setParent(select);
            node = select;
        }

        return node;
    }
}
