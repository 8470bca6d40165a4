/*
 * Evaluates one row condition by computing its operand expressions and passing the values to a
 * ComparisonPredicate. IN compares the value with each element using "=". A leading NOT is split
 * off in the constructor and applied to the result last. Subqueries are evaluated for each row
 * through SubqueryValue.evaluateAll.
 */
package unity.predicates;

import java.sql.SQLException;
import java.util.Collection;

import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.SubqueryValue;
import unity.util.StringFunc;

/**
 * A condition on the values of a row: a comparison of two expressions, [NOT] LIKE, [NOT] IN over
 * a list or a subquery, IS [NOT] NULL, or EXISTS over a subquery. A null value compared makes
 * the result unknown.
 */
public class ValuePredicate extends SelectionPredicate {
    private static final long serialVersionUID = 1L;

    /** Left operand (null for EXISTS) */
    private Expression left;

    /** Right operand (null for IS [NOT] NULL) */
    private Expression right;

    /** Operator without NOT: =, &lt;, ..., LIKE, IN, IS NULL, IS NOT NULL, EXISTS */
    private String op;

    /** True for NOT LIKE and NOT IN */
    private boolean negate;

    /** True if the right operand of LIKE is an SQL pattern to convert when evaluated */
    private boolean convertPattern;

    /** Compares the values */
    private ComparisonPredicate comparison;

    /**
     * Creates the condition.
     *
     * @param left left operand, null for EXISTS
     * @param op operator, possibly preceded by NOT
     * @param right right operand, null for IS [NOT] NULL
     * @param convertPattern true if the right operand of LIKE gives an SQL pattern rather than a
     * Java regular expression
     */
    public ValuePredicate(Expression left, String op, Expression right, boolean convertPattern) {
        this.left = left;
        this.right = right;
        // Only a leading "NOT " counts: "NOT IN" gives op IN with negate set, while "IS NOT NULL"
        // keeps its full text and is handled by the IS branch.
        this.negate = op.startsWith("NOT ");
        this.op = negate ? op.substring(4) : op;
        this.convertPattern = convertPattern;
        // IN compares each element for equality; any other operator passes through unchanged,
        // including IS NULL, whose comparison test never uses.
        this.comparison = new ComparisonPredicate(this.op.equals("IN") ? "=" : this.op);
    }

    Boolean test(Tuple t) throws SQLException {
        if (op.equals("EXISTS")) {
            // Casts right to SubqueryValue; the result is true when the subquery gives at least
            // one row.
            return !((SubqueryValue) right).evaluateAll(t).isEmpty();
        }

        Object value = left.evaluate(t);

        if (op.startsWith("IS ")) {
            // Example: a null value gives true for IS NULL and false for IS NOT NULL, and a
            // non-null value gives the reverse; IS never gives unknown.
            return (value == null) == op.equals("IS NULL");
        }

        Boolean result;

        if (op.equals("IN")) {
            // A subquery gives all its values for this row; otherwise right must evaluate to a
            // Collection.
            Object list = (right instanceof SubqueryValue) ? ((SubqueryValue) right).evaluateAll(t)
                : right.evaluate(t);
            // Starts false, so an empty list gives false even when the value is null.
            result = Boolean.FALSE;

            for (Object element : (Collection<?>) list) {
                if (value == null || element == null) {
                    // A null makes the result unknown, but the loop goes on because a later match
                    // still gives true: 5 IN (null, 5) is true, while 5 IN (1, null) is unknown.
                    result = null;
                } else if (comparison.evaluate(value, element)) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        } else {
            Object other = right.evaluate(t);

            // Any null operand makes the result unknown before negation is applied, so NOT LIKE
            // with a null also stays unknown.
            if (value == null || other == null) {
                return null;
            }
            if (convertPattern) {
                // Converted again on every row, since the pattern can differ from row to row;
                // ComparisonPredicate compiles again only when the converted text changes.
                other = StringFunc.convertSQLPatternToJavaPattern(other.toString());
            }
            result = comparison.evaluate(value, other);
        }

        // Negation flips only a known result; an unknown result stays unknown.
        return (result == null || !negate) ? result : Boolean.valueOf(!result);
    }

    /** @return the condition's text */
    public String toString() {
        return (left == null ? "" : left + " ") + (negate ? "NOT " : "") + op
            + (right == null ? "" : " " + right);
    }
}
