/*
 * Expression node for an INTERVAL amount with a unit, such as INTERVAL 3 DAY. The amount is
 * another expression node, whose databases and required fields stand for the whole interval, and
 * building the node wraps the amount's built expression in an Interval that carries the unit text.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.Interval;
import unity.operators.Operator;

/**
 * A time interval: INTERVAL value unit, added to or subtracted from a date.
 */
public class LQIntervalExpr extends LQExprNode {
    private static final long serialVersionUID = 1L;

    /** Amount of the interval */
    private LQExprNode valueExpr;

    /** Unit of the interval (Interval.typeName) */
    private String intervalType;

    /**
     * Constructs an empty interval.
     */
    public LQIntervalExpr() {
        setType(LQTreeConstants.IntervalExpr);
    }

    /**
     * Returns the code of an interval unit.
     *
     * @param name unit name (YEAR, MONTH, DAY, ...)
     * @return its code, or 0 for an unknown unit
     */
    public static int getTypeCode(String name) {
        // Codes start at 1 and the loop stops at the first code for which Interval.typeName gives
        // null, so 0 is free to mean an unknown unit; the comparison ignores case.
        for (int i = 1; Interval.typeName(i) != null; i++) {
            if (Interval.typeName(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /** @param value the amount of the interval */
    public void setValueExpr(LQExprNode value) {
        valueExpr = value;
    }

    /** @param type the unit of the interval */
    public void setIntervalType(String type) {
        intervalType = type;
    }

    /** @return INTERVAL value unit */
    public String generateSQL() {
        return "INTERVAL " + valueExpr.generateSQL() + " " + intervalType;
    }

    /** @return the database of the amount */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        HashSet<GQDatabaseRef> set = new HashSet<GQDatabaseRef>();
        // Only the amount's database is reported, because the unit is plain text that needs none.
        set.add(valueExpr.setDatabase(defaultDB, forceDefaultDB));
        return set;
    }

    /** @return the fields of the amount */
    public ArrayList<Object> getRequiredFields() {
        // The unit adds no fields, so the amount's list is returned as it is.
        return valueExpr.getRequiredFields();
    }

    /**
     * Builds an Interval over the amount's expression.
     */
    public Expression buildExpression(Relation outputRelation, Attribute outputAttr,
        GlobalQuery query, SubQuery subquery, Operator childOp) throws SQLException {
        // The amount is built first with the same output attribute, and then the attribute's type
        // is overwritten with the Interval's return type, so the column takes the Interval's type
        // rather than the amount's.
        Expression expr = new Interval(valueExpr.buildExpression(outputRelation, outputAttr, query,
            subquery, childOp), intervalType);
        outputAttr.setType(expr.getReturnType());
        return expr;
    }
}
