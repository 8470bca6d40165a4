/*
 * Represents a CASE expression in the logical tree and turns it into SQL text or into an evaluable
 * CaseValue. Cases and values are parallel lists: value i belongs to case i. buildExpression
 * builds one predicate per case. Without a switch expression each case is its own condition; with
 * one, each case becomes an equality between the switch expression and the case. At run time
 * CaseValue tries the predicates in order.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.predicates.SelectionPredicate;
import unity.predicates.ValuePredicate;

/**
 * A CASE expression: CASE [switch] WHEN case THEN value ... [ELSE value] END. Without a switch
 * expression the cases are conditions, with one they are values compared to it.
 */
public class LQCaseExpr extends LQExprNode {
    private static final long serialVersionUID = 1L;

    /** Switch expression, or null */
    private LQExprNode switchExpr;

    /** ELSE value, or null */
    private LQExprNode elseExpr;

    /** Value of each case */
    private ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();

    /** Cases: conditions (LQCondNode), or expressions compared to the switch expression */
    private ArrayList<LQNode> cases = new ArrayList<LQNode>();

    /** @param expr the switch expression, or null */
    public void setSwitchExpr(LQExprNode expr) {
        switchExpr = expr;
    }

    /** @param expr the ELSE value */
    public void setElseExpr(LQExprNode expr) {
        elseExpr = expr;
    }

    /** @param values the value of each case */
    public void setValues(ArrayList<LQExprNode> values) {
        this.values = values;
    }

    /** @param cases the cases */
    public void setCases(ArrayList<LQNode> cases) {
        this.cases = cases;
    }

    /**
     * Returns all parts: switch, cases, values and ELSE value.
     */
    private ArrayList<LQNode> getParts() {
        // The order is cases, then values, then the switch expression, then the ELSE value; only
        // the optional parts can be absent.
        ArrayList<LQNode> parts = new ArrayList<LQNode>(cases);
        parts.addAll(values);
        if (switchExpr != null) {
            parts.add(switchExpr);
        }
        if (elseExpr != null) {
            parts.add(elseExpr);
        }
        return parts;
    }

    /** @return the CASE expression's SQL */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder("CASE");

        if (switchExpr != null) {
            buffer.append(' ').append(switchExpr.generateSQL());
        }
        for (int i = 0; i < cases.size(); i++) {
            // Each case needs a value at the same index.
            buffer.append(" WHEN ").append(cases.get(i).generateSQL()).append(" THEN ")
                .append(values.get(i).generateSQL());
        }
        if (elseExpr != null) {
            buffer.append(" ELSE ").append(elseExpr.generateSQL());
        }

        return buffer.append(" END").toString();
    }

    /** @return the fields of all parts */
    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> result = new ArrayList<Object>();

        for (LQNode part : getParts()) {
            result.addAll(part.getRequiredFields());
        }

        return result;
    }

    /** @return the databases of all parts (setDatabase keeps the one they agree on) */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        HashSet<GQDatabaseRef> set = new HashSet<GQDatabaseRef>();

        for (LQNode part : getParts()) {
            // setDatabase's result for each part is added; the set drops duplicates, so parts on
            // one database give a single entry.
            set.add(part.setDatabase(defaultDB, forceDefaultDB));
        }
        return set;
    }

    /**
     * Builds the attribute as for other computed expressions, typed as the first value.
     */
    public Attribute buildAttribute(GlobalQuery query) throws SQLException {
        Attribute attr = super.buildAttribute(query);
        // Needs at least one value, since the type comes from the first.
        attr.setType(values.get(0).getOutputType());
        return attr;
    }

    /**
     * Builds an expression that evaluates the cases in order.
     */
    public Expression buildExpression(Relation outputRelation, Attribute outputAttr,
        GlobalQuery query, SubQuery subquery, Operator childOp) throws SQLException {
        CaseValue expr = new CaseValue();
        int n = cases.size();
        expr.conditions = new SelectionPredicate[n];
        expr.values = new Expression[n];

        // A fresh Attribute per value collects that value's type and length.
        for (int i = 0; i < n; i++) {
            Attribute attr = new Attribute();
            expr.values[i] = values.get(i).buildExpression(outputRelation, attr, query, subquery,
                childOp);

            // Only the first value fixes the return type and the output type, even if later values
            // differ.
            if (i == 0) {
                expr.setReturnType(expr.values[0].getReturnType());
                outputAttr.setType(attr.getType());
            }
            // The output length becomes the longest value. With lengths 5 and 12, it ends at least
            // 12.
            outputAttr.setLength(Math.max(outputAttr.getLength(), attr.getLength()));

            if (switchExpr == null) {
                // Without a switch expression every case must be a condition node.
                expr.conditions[i] = ((LQCondNode) cases.get(i)).buildSelectionPredicate(
                    outputRelation, query, subquery, childOp);
            } else {
                // The switch expression is rebuilt for each case, so each predicate compares its
                // own copy. The last argument is false, as for a comparison without LIKE
                // conversion.
                expr.conditions[i] = new ValuePredicate(switchExpr.buildExpression(outputRelation,
                    new Attribute(), query, subquery, childOp), "=",
                    ((LQExprNode) cases.get(i)).buildExpression(outputRelation, new Attribute(),
                        query, subquery, childOp), false);
            }
        }

        if (elseExpr != null) {
            expr.elseValue = elseExpr.buildExpression(outputRelation, new Attribute(), query,
                subquery, childOp);
        }

        // The counter gives each computed expression of the query its own name.
        outputAttr.setName("Expr" + query.getUniqueExprNum());
        outputAttr.setReference(this);
        return expr;
    }

    /**
     * Evaluates a CASE expression: the value of the first case whose condition holds, else the
     * ELSE value (null if there is none).
     */
    private static class CaseValue extends Expression {
        private static final long serialVersionUID = 1L;

        private SelectionPredicate[] conditions;
        private Expression[] values;
        private Expression elseValue;

        public Object evaluate(Tuple t) throws SQLException {
            for (int i = 0; i < conditions.length; i++) {
                // Cases are tried in order, and the first that holds ends the search, so later
                // conditions are not evaluated.
                if (conditions[i].evaluate(t)) {
                    return values[i].evaluate(t);
                }
            }
            return (elseValue == null) ? null : elseValue.evaluate(t);
        }

        public String toString(Relation relation) {
            // Only the keyword is shown, not the cases.
            return "CASE";
        }
    }
}
