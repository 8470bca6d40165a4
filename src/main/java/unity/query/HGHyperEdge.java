/*
 * Holds one join condition of the hypergraph as two table sets plus the index of its join, and
 * flags that restrict which pairs of inputs may apply it. HyperGraph builds edges in addEdge,
 * addHyperEdge and updateComplexJoins, and in solve() reads them through connects() and tables().
 */
package unity.query;

import java.util.BitSet;

/**
 * An edge of the join hypergraph: the join condition at an index of the graph's join list, with
 * the tables on its two sides. The condition needs all those tables. A side marked connected
 * must lie within one of the two inputs the edge links.
 */
public class HGHyperEdge {

    /** The tables of the left side */
    BitSet left;

    /** The tables of the right side */
    BitSet right;

    /** The index of the join in the graph's join list */
    int joinIndex;

    /** True if the left side must lie within one input */
    boolean leftConnected;

    /** True if the right side must lie within one input */
    boolean rightConnected;

    /**
     * @param left the tables of the left side
     * @param right the tables of the right side
     * @param joinIndex the index of the join in the graph's join list
     */
    public HGHyperEdge(BitSet left, BitSet right, int joinIndex) {
        // The sets are kept by reference. An edge from addEdge shares its node's set, so
        // HyperGraph clones a set before changing it.
        this.left = left;
        this.right = right;
        this.joinIndex = joinIndex;
    }

    /**
     * Marks the left side as one that must lie within one input.
     */
    public void setLeftConnected() {
        // Once set, connects() rejects any pair of inputs that splits the left set between them.
        leftConnected = true;
    }

    /**
     * Marks the right side as one that must lie within one input.
     */
    public void setRightConnected() {
        rightConnected = true;
    }
}
