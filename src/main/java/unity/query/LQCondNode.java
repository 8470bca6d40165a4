/*
 * Models a boolean condition of the logical tree and serves three uses: optimizer checks such as
 * containsOr and isJoinCondition, SQL generation, and building the SelectionPredicate the engine
 * evaluates. The type field selects the form, and content holds the operator text. AND, OR, XOR
 * and NOT recurse over condition children. Comparisons and EXISTS build Expressions from
 * expression children through build(). clone copies the whole subtree so that a copy can be
 * changed without touching the original.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.predicates.BooleanPredicate;
import unity.predicates.SelectionPredicate;
import unity.predicates.ValuePredicate;

/**
 * A condition node: AND, OR, NOT, XOR over conditions, a comparison of two expressions (content
 * is the operator: =, &lt;, IS, IN, LIKE, ...), EXISTS over a subquery expression, or a native
 * NP condition. The operands are the children.
 */
public class LQCondNode extends LQNode implements LQTreeConstants, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an empty condition.
     */
    public LQCondNode() {
    }

    /** @return true if this condition or one below it is an OR */
    public boolean containsOr() {
        // Only condition children are searched; an OR inside an expression operand is not seen.
        if (type == OR) {
            return true;
        }
        for (int i = 0; i < getNumChildren(); i++) {
            if (getChild(i) instanceof LQCondNode && ((LQCondNode) getChild(i)).containsOr()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if this is an equality of fields of two different tables */
    public boolean isJoinCondition() {
        // Only a binary "=" comparison can qualify.
        if (type != Op || !"=".equals(content) || getNumChildren() != 2) {
            return false;
        }
        Object left = getChild(0).getContent();
        Object right = getChild(1).getContent();

        // Tables are compared by identity, so two references to the same table object are not a
        // join. Two separate references to one table, as in a self-join, are.
        return getChild(0).getType() == Expr && getChild(1).getType() == Expr
            && left instanceof GQFieldRef && right instanceof GQFieldRef
            && ((GQFieldRef) left).getTable() != ((GQFieldRef) right).getTable();
    }

    /**
     * Adds to the operands' databases those of the subqueries they hold.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        HashSet<GQDatabaseRef> set = super.getDatabaseRefs(defaultDB, forceDefaultDB);

        for (int i = 0; i < getNumChildren(); i++) {
            // A subquery operand adds the database of its own tree's root.
            if (getChild(i).getType() == Subquery && getChild(i) instanceof LQExprNode) {
                LQNode root = ((SubQuery) getChild(i).getContent()).getLogicalQueryTree().getRoot();
                set.add(root.setDatabase(defaultDB, forceDefaultDB));
            }
        }

        return set;
    }

    /** @return the fields the operands need */
    public ArrayList getRequiredFields() {
        ArrayList<Object> result = new ArrayList<Object>();

        for (int i = 0; i < getNumChildren(); i++) {
            result.addAll(getChild(i).getRequiredFields());
        }

        return result;
    }

    /**
     * Generates the SQL of the condition. OR and XOR are put in parentheses, so that the text
     * keeps its grouping inside other conditions; XOR is written with OR, AND and NOT, which
     * every source has.
     *
     * @return SQL text
     */
    public String generateSQL() {
        switch (type) {
        case AND:
            // No parentheses are added here; OR and XOR put their own around themselves.
            return getChild(0).generateSQL() + " AND " + getChild(1).generateSQL();
        case XOR:
            String a = getChild(0).generateSQL(), b = getChild(1).generateSQL();
            // Operands a and b give ((a OR b) AND NOT (a AND b)), so each operand's text appears
            // twice.
            return "((" + a + " OR " + b + ") AND NOT (" + a + " AND " + b + "))";
        case OR:
            // The content is written as the operator word between the two operands.
            return "(" + getChild(0).generateSQL() + " " + content + " "
                + getChild(1).generateSQL() + ")";
        case NOT:
            return "NOT (" + getChild(0).generateSQL() + ")";
        case EXISTS:
            return "EXISTS " + getChild(0).generateSQL();
        case Function:
            // the native condition text, without its quotes
            String value = getChild(1).generateSQL().replaceAll("''", "'");
            return value.substring(1, value.length() - 1);
        default:
            return getChild(0).generateSQL() + " " + content + " " + getChild(1).generateSQL();
        }
    }

    /** @return the condition text */
    public String toString() {
        return generateSQL();
    }

    /**
     * Builds the predicate that evaluates this condition on rows of a relation.
     *
     * @param relation relation of the rows (null for a condition without fields)
     * @param query global query
     * @param subquery subquery the condition belongs to, or null
     * @param childOp operator handed to expression building as the context of subqueries
     * @return the predicate
     * @throws SQLException if an operand cannot be built
     */
    public SelectionPredicate buildSelectionPredicate(Relation relation, GlobalQuery query,
        SubQuery subquery, Operator childOp) throws SQLException {
        if (type == AND || type == OR || type == XOR || type == NOT) {
            // One predicate per child; the operator text comes from content.
            SelectionPredicate[] args = new SelectionPredicate[getNumChildren()];

            for (int i = 0; i < args.length; i++) {
                args[i] = ((LQCondNode) getChild(i)).buildSelectionPredicate(relation, query,
                    subquery, childOp);
            }
            return new BooleanPredicate(content.toString(), args);
        } else if (type == EXISTS) {
            // EXISTS has no left operand, and the subquery expression is the right one.
            return new ValuePredicate(null, "EXISTS",
                build(getChild(0), relation, query, subquery, childOp), false);
        } else if (type != Op) {
            // Any other non-comparison type cannot be evaluated, so the error names the condition.
            throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorQueryGeneration")
                + toString());
        }

        String op = content.toString();
        Expression left = build(getChild(0), relation, query, subquery, childOp);

        if (op.equals("IS")) {
            // the right side is NULL or NOT NULL
            return new ValuePredicate(left, "IS " + getChild(1).getContent(), null, false);
        }

        // a pattern given otherwise than as a LIKE constant is converted when evaluated
        return new ValuePredicate(left, op, build(getChild(1), relation, query, subquery,
            childOp), op.endsWith("LIKE") && getChild(1).getType() != Pattern);
    }

    /**
     * Builds the expression of an operand.
     */
    private static Expression build(LQNode operand, Relation relation, GlobalQuery query,
        SubQuery subquery, Operator childOp) throws SQLException {
        // The Attribute is only a receiver for the build and is discarded.
        return ((LQExprNode) operand).buildExpression(relation, new Attribute(), query, subquery,
            childOp);
    }

    /**
     * Copies the condition and all conditions and expressions below it.
     *
     * @return the copy
     */
    public Object clone() {
        // super.clone leaves the children list shared, so it is replaced below with copies.
        LQCondNode node = (LQCondNode) super.clone();

        if (children != null) {
            node.children = new ArrayList<LQNode>(children.size());
            for (LQNode child : children) {
                LQNode copy = (LQNode) child.clone();
                // Each copy points to the new node, not to the original.
                copy.setParent(node);
                node.children.add(copy);
            }
        }

        return node;
    }
}
