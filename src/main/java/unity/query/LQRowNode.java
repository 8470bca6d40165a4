/*
 * Supplies one row with no columns, so a SELECT without FROM evaluates its select list exactly
 * once.
 */
package unity.query;

import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.ArrayListScan;
import unity.operators.Operator;

/**
 * The input of a SELECT without FROM: a single row without columns.
 */
public class LQRowNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /**
     * Builds a scan of one empty row.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery) {
        Relation relation = new Relation(new Attribute[0]);
        ArrayList<Tuple> rows = new ArrayList<Tuple>();
        // Exactly one tuple with zero values; the relation has no attributes, so no column can be
        // read from it.
        rows.add(new Tuple(new Object[0], relation));

        Operator op = new ArrayListScan(rows, relation);
        setOutputRelation(relation);
        return op;
    }
}
