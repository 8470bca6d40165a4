/*
 * Applies one operator to two values that are already computed. LIKE matches with a regular
 * expression, and the other operators read only the sign of Tuple.compareValues. LIKE keeps the
 * last pattern it compiled, so when many rows share the same pattern text it is compiled once.
 */
package unity.predicates;

import java.sql.SQLException;
import java.util.regex.Pattern;

import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Compares two values with an SQL operator: =, &lt;&gt;, !=, &lt;, &gt;, &lt;=, &gt;= (after
 * Predicate.convertTypes), or LIKE, where the second value is a Java regular expression.
 */
public class ComparisonPredicate extends Predicate {
    private static final long serialVersionUID = 1L;

    /** The operator */
    private String op;

    /** Last regular expression compiled for LIKE */
    private transient Pattern pattern;

    /**
     * Creates the comparison.
     *
     * @param op the operator
     */
    public ComparisonPredicate(String op) {
        this.op = op;
    }

    public boolean evaluate(Object op1, Object op2) throws SQLException {
        if (op.equals("LIKE")) {
            // Recompiles only when the pattern text changes; after deserialization the transient
            // field is null and is rebuilt here.
            if (pattern == null || !pattern.pattern().equals(op2.toString())) {
                // DOTALL lets . match line breaks, so a value that spans several lines can still
                // match a wildcard.
                pattern = Pattern.compile(op2.toString(), Pattern.DOTALL);
            }
            // matches needs the whole value to fit the pattern; a matching substring is not
            // enough.
            return pattern.matcher(op1.toString()).matches();
        }

        // Only the sign of c matters: for example, compareValues(3, 5) is negative, so < is true
        // and >= is false.
        int c = Tuple.compareValues(op1, op2);

        if (op.equals("=")) {
            return c == 0;
        } else if (op.equals("<>") || op.equals("!=")) {
            return c != 0;
        } else if (op.equals("<")) {
            return c < 0;
        } else if (op.equals(">")) {
            return c > 0;
        } else if (op.equals("<=")) {
            return c <= 0;
        } else if (op.equals(">=")) {
            return c >= 0;
        }

        // Reached only by an operator that none of the branches above handles.
        throw new SQLException(UnityDriver.i18n.getString("LQExprNode.UndefinedOperator") + op);
    }

    /** @return the operator */
    public String toString() {
        return op;
    }
}
