/*
 * Turns one table into a hypergraph node with its own one-bit table set and a row estimate.
 * HyperGraph.insert gives it its position and sets the bit; solve() reads the row estimate to size
 * inputs.
 */
package unity.query;

import java.util.BitSet;

/**
 * A table in the join hypergraph of a region of a logical query tree. The node registers itself
 * with its table reference; its position in the graph is given when it is inserted.
 */
public class HGNode {

    /** The position of the node in its graph */
    int position;

    /** The table set holding just this node */
    BitSet tables;

    /** The estimated number of rows of the table */
    double rows;

    /**
     * Creates the node of a table.
     *
     * @param tableRef the table
     * @param numTables the number of tables of the graph
     */
    public HGNode(GQTableRef tableRef, int numTables) {
        // Empty until HyperGraph.insert sets the bit at the node's position.
        tables = new BitSet(numTables);

        // the statistics of the schema; an unknown size counts as 1000 rows, as in the node costs
        int tuples = tableRef.getTable().getNumTuples();
        // Zero or a negative count falls back as well, so rows is always at least 1.
        rows = (tuples > 0) ? tuples : 1000;
        // This link lets findTables map a field or table reference in the tree back to this node's
        // position.
        tableRef.setHGNode(this);
    }

    /**
     * @return the position of the node in its graph
     */
    public int getPosition() {
        return position;
    }
}
