/*
 * Logical row-limit node: it evaluates its count and optional offset to integers, writes them in a
 * syntax chosen from the database's product name, and becomes a Limit operator that skips start
 * rows and then outputs count rows.
 */
package unity.query;

import unity.generic.jdbc.Parameter;
import unity.operators.Limit;
import unity.operators.Operator;

/**
 * A row limit: LIMIT count [OFFSET start]. Count and start are integer constants or parameters.
 */
public class LQLimitNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Number of rows skipped, or null */
    private LQExprNode offset;

    /** Number of rows output */
    private LQExprNode limit;

    /**
     * Constructs a limit.
     *
     * @param offset number of rows skipped, or null
     * @param limit number of rows output
     */
    public LQLimitNode(LQExprNode offset, LQExprNode limit) {
        type = LQTreeConstants.LimitType;
        this.offset = offset;
        this.limit = limit;
    }

    /** @return true if there is an offset */
    public boolean hasOffset() {
        return offset != null;
    }

    /** @return the number of rows skipped (0 without offset) */
    public int getStart() {
        // Without an offset no rows are skipped, so the start is 0.
        return (offset == null) ? 0 : valueOf(offset);
    }

    /** @return the number of rows output */
    public int getCount() {
        return valueOf(limit);
    }

    /**
     * Returns the value of a constant or of the value bound to a parameter.
     */
    private static int valueOf(LQExprNode expr) {
        Object value = expr.getContent();

        // A parameter is replaced by its bound value before parsing, so the value must be bound
        // before getStart, getCount or buildOperator run; a value that is not an integer throws
        // NumberFormatException.
        if (value instanceof Parameter) {
            value = Parameter.retrieveParameterValue(value);
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * Returns how the database of this node writes a limit (see Optimizer.buildSQL): 2 for TOP
     * after SELECT, 3 for a ROW_NUMBER() window, 4 for ROWNUM, 1 for LIMIT/OFFSET at the end.
     *
     * @return the limit type
     */
    public int getLimitType() {
        // A missing database gives an empty name and a null product name becomes the text "null"
        // through String.valueOf; both end as type 1. The name is lowercased and tested by
        // substring in a fixed order, so the first matching branch decides.
        String product = (database == null || database.getDatabase() == null) ? ""
            : String.valueOf(database.getDatabase().getDatabaseProductName()).toLowerCase();

        if (product.contains("oracle")) {
            return 4;
        } else if (product.contains("db2")) {
            return 3;
        } else if (product.contains("microsoft") || product.contains("access")) {
            // This branch gives 2 when there is no offset and 3 when there is one, since a TOP
            // count alone cannot skip rows.
            return hasOffset() ? 3 : 2;
        }
        return 1;
    }

    /** @return the limit text in the form of getLimitType */
    public String generateSQL_Limit() {
        switch (getLimitType()) {
        case 2:
            return "TOP " + getCount();
        case 3:
            return "ROW_NUMBER()";
        case 4:
            // Type 4 adds no text at this position.
            return "";
        default:
            return "LIMIT " + getCount() + (hasOffset() ? " OFFSET " + getStart() : "");
        }
    }

    /** @return LIMIT count [OFFSET start], with the parameters as bound */
    public String generateSQL() {
        return "LIMIT " + limit.generateSQL()
            + (hasOffset() ? " OFFSET " + offset.generateSQL() : "");
    }

    /**
     * Builds a Limit of the input rows.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery) {
        // Start and count are read once at build time, so the operator keeps the values bound at
        // that moment.
        Operator op = new Limit(childOps[0], getStart(), getCount(), this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
