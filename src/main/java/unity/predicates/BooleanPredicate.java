/*
 * Combines the three-valued results of its child conditions. NOT inverts a known result. AND and
 * OR return as soon as one child gives the deciding value, even after an unknown result. XOR folds
 * every known value, and any unknown result makes the whole XOR unknown.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * AND, OR, XOR or NOT over conditions, with SQL's three-valued logic (an unknown result is not
 * made true by NOT).
 */
public class BooleanPredicate extends SelectionPredicate {
    private static final long serialVersionUID = 1L;

    /** AND, OR, XOR or NOT */
    private String op;

    /** The conditions combined (one for NOT) */
    private SelectionPredicate[] args;

    /**
     * Creates the condition.
     *
     * @param op AND, OR, XOR or NOT
     * @param args the conditions combined
     */
    public BooleanPredicate(String op, SelectionPredicate[] args) {
        this.op = op;
        this.args = args;
    }

    Boolean test(Tuple t) throws SQLException {
        if (op.equals("NOT")) {
            Boolean b = args[0].test(t);
            // Unknown stays unknown, as in SQL.
            return (b == null) ? null : !b;
        }

        // x builds up the XOR; unknown records a null child result, which overrides the default at
        // the end.
        boolean or = op.equals("OR"), xor = op.equals("XOR"), unknown = false, x = false;

        for (SelectionPredicate arg : args) {
            Boolean b = arg.test(t);

            if (b == null) {
                unknown = true;
            } else if (xor) {
                // XOR must see every argument, so it never returns early.
                x ^= b;
            } else if (b == or) {
                // TRUE decides an OR, FALSE an AND
                return b;
            }
        }

        // Example: AND over (true, null) gives null, AND over (true, true) reaches !or and gives
        // true, and OR over (false, false) gives false.
        return unknown ? null : (xor ? x : !or);
    }

    /** @return the condition's text */
    public String toString() {
        StringBuilder buffer = new StringBuilder(op.equals("NOT") ? "NOT " : "");

        for (int i = 0; i < args.length; i++) {
            buffer.append(i > 0 ? " " + op + " " : "").append('(').append(args[i]).append(')');
        }

        return buffer.toString();
    }
}
