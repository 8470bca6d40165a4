/*
 * Joins two inputs in memory, one left row at a time. The first next reads all right rows into a
 * list, plus the first left row. Each call then resumes the scan of the right list for the current
 * left row at rightPos. Rows therefore come out in left order and, within one left row, in right
 * order. After the left input ends, a right outer join emits the right rows that never matched.
 * init and close drop the right rows, so each run reads the right input again.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;
import unity.query.LQNode;

/**
 * Joins two inputs by comparing every left row with every right row; the right input is held in
 * memory. It serves products (no condition) and joins whose condition is not an equi-join. Outer
 * joins pad the rows without a match with nulls.
 */
public class NestedLoopJoin extends Operator
{
    private static final long serialVersionUID = 1L;

    private SelectionPredicate condition;
    private boolean isLeftOuterJoin, isRightOuterJoin;
    /** The right rows (null until read), which of them have matched, and the join position. */
    private ArrayList<Tuple> right;
    private boolean[] rightMatched;
    private Tuple left;
    private boolean leftMatched;
    private int rightPos;
    /** Position in the unmatched right rows output at the end of a right outer join (-1 before). */
    private int unmatchedPos;

    /**
     * Creates the join. Its output relation is the left input's attributes followed by the right
     * input's.
     *
     * @param inputs left and right input operators
     * @param condition join condition, evaluated on the joined row (null for a product)
     * @param isLeftOuterJoin true to also return left rows without a match
     * @param isRightOuterJoin true to also return right rows without a match
     * @param queryNode the query node of this operator
     */
    public NestedLoopJoin(Operator[] inputs, SelectionPredicate condition, boolean isLeftOuterJoin,
            boolean isRightOuterJoin, LQNode queryNode)
    {
        super(inputs, 0);
        this.condition = condition;
        this.isLeftOuterJoin = isLeftOuterJoin;
        this.isRightOuterJoin = isRightOuterJoin;
        this.queryNode = queryNode;
        outputRelation = new Relation(inputs[0].getOutputRelation());
        outputRelation.mergeRelation(inputs[1].getOutputRelation());
    }

    /** Starts the inputs; the right rows are read on the first next. */
    public void init() throws SQLException
    {
        super.init();
        right = null;
    }

    /**
     * Places the next joined row in the tuple.
     *
     * @param t tuple to fill
     * @return false after the last joined row
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (right == null)
            start();
        while (left != null)
        {
            while (rightPos < right.size())
            {
                int r = rightPos++;
                // The condition is tested on the merged row, so it refers to the output relation's
                // columns, with the left input's columns first.
                t.mergeTuple(left, right.get(r), outputRelation, true);
                if (condition == null || condition.evaluate(t))
                {
                    // rightPos has already advanced, so the next call continues with the following
                    // right row.
                    leftMatched = rightMatched[r] = true;
                    incrementRowsOut();
                    return true;
                }
            }
            // A left row with no match is padded with a null right side. nextLeft is called before
            // returning, so the next call starts on the following left row.
            if (isLeftOuterJoin && !leftMatched)
            {
                t.mergeTuple(left, nullTuple(input[1].getOutputRelation()), outputRelation, true);
                nextLeft();
                incrementRowsOut();
                return true;
            }
            nextLeft();
        }
        // left stays null once the left input ends, so later calls come straight here.
        // unmatchedPos starts at -1 and is advanced before each test. For example, left {1,2},
        // right {1,3} and an equality condition give (1,1), then (2,null) for a left outer join,
        // then (null,3) for a right outer join.
        if (isRightOuterJoin)
            while (++unmatchedPos < right.size())
                if (!rightMatched[unmatchedPos])
                {
                    t.mergeTuple(nullTuple(input[0].getOutputRelation()), right.get(unmatchedPos),
                            outputRelation, true);
                    incrementRowsOut();
                    return true;
                }
        return false;
    }

    /** Reads the right rows and the first left row. */
    private void start() throws SQLException
    {
        right = new ArrayList<Tuple>();
        Tuple r = new Tuple(input[1].getOutputRelation());
        while (input[1].next(r))
        {
            right.add(r);
            // A fresh tuple is made after each row because the list keeps the tuple object itself.
            r = new Tuple(input[1].getOutputRelation());
        }
        rightMatched = new boolean[right.size()];
        unmatchedPos = -1;
        left = new Tuple(input[0].getOutputRelation());
        nextLeft();
    }

    /** Reads the next left row (left becomes null at the end) and restarts the right rows. */
    private void nextLeft() throws SQLException
    {
        // An empty left input makes left null at once, so only the right outer rows, if any, are
        // returned.
        if (!input[0].next(left))
            left = null;
        leftMatched = false;
        rightPos = 0;
    }

    private static Tuple nullTuple(Relation r)
    {
        // All values are null, one per attribute of the relation.
        return new Tuple(new Object[r.getNumAttributes()], r);
    }

    /** Releases the right rows and closes the inputs. */
    public void close() throws SQLException
    {
        right = null;
        super.close();
    }

    /** Describes the join. */
    public String toString()
    {
        return "NESTED LOOP JOIN: " + (condition == null ? "PRODUCT" : condition.toString())
                + "   (IsLeftOuter=" + isLeftOuterJoin + " ; IsRightOuter=" + isRightOuterJoin + ")";
    }
}
