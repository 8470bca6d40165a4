/*
 * Pairs every row of its left input with every row of its right input. It also holds the table
 * sets of each side and a flag that the optimizer sets once a join has taken its place.
 */
package unity.query;

import java.util.BitSet;

import unity.operators.NestedLoopJoin;
import unity.operators.Operator;

/**
 * The cross product of its two children.
 */
public class LQProductNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** True once the optimizer has replaced this product by a join */
    private boolean replaced;

    /** Tables below each input */
    private BitSet leftTables, rightTables;

    /**
     * Constructs an empty product.
     */
    public LQProductNode() {
        type = LQTreeConstants.ProductType;
    }

    /** @return true if the optimizer has replaced this product by a join */
    public boolean isReplaced() {
        return replaced;
    }

    /**
     * Marks this product as replaced by a join.
     */
    public void replace() {
        replaced = true;
    }

    /** @return the tables below the left input */
    public BitSet getLeftTables() {
        return leftTables;
    }

    /** @param tables the tables below the left input */
    public void setLeftTables(BitSet tables) {
        // The set is kept as given, not copied, so later changes to it are seen here.
        leftTables = tables;
    }

    /** @return the tables below the right input */
    public BitSet getRightTables() {
        return rightTables;
    }

    /** @param tables the tables below the right input */
    public void setRightTables(BitSet tables) {
        rightTables = tables;
    }

    /**
     * Builds a NestedLoopJoin without condition.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery) {
        // Built with no join condition, so every left row is paired with every right row.
        Operator op = new NestedLoopJoin(childOps, null, false, false, this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
