/*
 * Represents a grouping step of a query plan: it keeps the GROUP BY expressions and the aggregate
 * functions in two lists that the query builder fills through the add methods.
 * findAggregateFunction and validateField check SELECT and HAVING expressions against these lists
 * by comparing generated SQL text. generateSQL writes only the GROUP BY list, while buildOperator
 * turns both lists into expressions over the input relation and a GroupBy operator whose output
 * columns are the groups first, then the aggregates.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.AggregateFunction;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.operators.GroupBy;
import unity.operators.Operator;

/**
 * A grouping: the GROUP BY expressions and the aggregate functions computed per group (those of
 * the SELECT list and the HAVING condition refer to them). Child 0 is the input.
 */
public class LQGroupByNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Names of the aggregate functions */
    private static final String[] AGGREGATES = { "COUNT", "SUM", "AVG", "MIN", "MAX" };

    /** GROUP BY expressions */
    private ArrayList<LQNode> groupList = new ArrayList<LQNode>();

    /** Aggregate functions */
    private ArrayList<LQNode> functionList = new ArrayList<LQNode>();

    /**
     * Constructs an empty grouping.
     */
    public LQGroupByNode() {
        type = LQTreeConstants.GroupByType;
    }

    /**
     * Tells if a function is an aggregate function.
     *
     * @param name function name
     * @return true for COUNT, SUM, AVG, MIN and MAX
     */
    public static boolean isAggregateFunction(String name) {
        // A null name never matches, because equalsIgnoreCase returns false for null, so the
        // result is false.
        for (String aggregate : AGGREGATES) {
            if (aggregate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** @param expr a GROUP BY expression */
    public void addGroupByExpression(LQExprNode expr) {
        groupList.add(expr);
    }

    /** @param expr an aggregate function */
    public void addAggregateFunction(LQExprNode expr) {
        functionList.add(expr);
    }

    /**
     * Finds an aggregate function registered with the same text.
     *
     * @param expr aggregate function
     * @return the registered function, or null
     */
    public LQExprNode findAggregateFunction(LQExprNode expr) {
        for (LQNode function : functionList) {
            // Functions are matched by generated text, so two occurrences of SUM(x), for example
            // one in the SELECT list and one in HAVING, resolve to one registered function; the
            // first match in insertion order is returned.
            if (function.generateSQL().equals(expr.generateSQL())) {
                return (LQExprNode) function;
            }
        }
        return null;
    }

    /** @return true if there are neither GROUP BY expressions nor aggregate functions */
    public boolean isEmpty() {
        return groupList.isEmpty() && functionList.isEmpty();
    }

    /** @return true if there are no GROUP BY expressions */
    public boolean isEmptyGrouping() {
        return groupList.isEmpty();
    }

    /** @return the GROUP BY expressions */
    public ArrayList<LQNode> getGroupList() {
        return groupList;
    }

    /** @return the aggregate functions */
    public ArrayList<LQNode> getFunctionList() {
        return functionList;
    }

    /**
     * Checks that an expression can be output after grouping: it is a GROUP BY expression, or
     * all its fields are fields of the GROUP BY expressions (aggregates need none).
     *
     * @param expr expression of the SELECT list
     * @throws SQLException if the expression uses a field that is not grouped
     */
    public void validateField(LQExprNode expr) throws SQLException {
        // An alias is stripped so that the aliased expression itself is compared with the GROUP BY
        // list.
        if (expr.getType() == LQTreeConstants.Rename) {
            expr = (LQExprNode) expr.getChild(0);
        }

        ArrayList<Object> groupFields = new ArrayList<Object>();

        for (LQNode group : groupList) {
            // An exact text match with a GROUP BY expression accepts the expression at once;
            // otherwise the fields of each group are gathered for the field check below.
            if (group.generateSQL().equals(expr.generateSQL())) {
                return;
            }
            groupFields.addAll(group.getRequiredFields());
        }

        // Example: with GROUP BY a, b the gathered fields are a and b, so a + b passes while a + c
        // throws because c is not grouped. An expression that requires no fields, such as a
        // constant, always passes.
        for (Object field : expr.getRequiredFields()) {
            if (!groupFields.contains(field)) {
                throw new SQLException(UnityDriver.i18n.getString("LQGroupByNode.InvalidField")
                    + expr);
            }
        }
    }

    /** @return the GROUP BY list */
    public String generateSQL() {
        StringBuilder buffer = new StringBuilder();

        // Gives an empty string when there are no GROUP BY expressions, and comma-separated texts
        // otherwise.
        for (int i = 0; i < groupList.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(groupList.get(i).generateSQL());
        }

        return buffer.toString();
    }

    /**
     * Builds a GroupBy whose rows are the GROUP BY values followed by the aggregate values.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query,
        SubQuery subquery) throws SQLException {
        Relation input = childOps[0].getOutputRelation();
        Expression[] groups = new Expression[groupList.size()];
        AggregateFunction[] aggregates = new AggregateFunction[functionList.size()];
        Attribute[] attrs = new Attribute[groups.length + aggregates.length];

        // There is one attribute per output column: indexes below groups.length build GROUP BY
        // expressions and the rest build aggregates. Example: with 2 groups and 3 aggregates there
        // are 5 attributes, and i = 3 uses functionList.get(1) and fills aggregates[1].
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = new Attribute();
            LQExprNode expr = (LQExprNode) (i < groups.length ? groupList.get(i)
                : functionList.get(i - groups.length));
            // Each expression is built against the input's relation, and attrs[i] is passed so the
            // built expression can describe its output column.
            Expression e = expr.buildExpression(input, attrs[i], query, subquery,
                exprContext(null, subquery));

            if (i < groups.length) {
                groups[i] = e;
            } else {
                // The cast relies on every registered aggregate building into an
                // AggregateFunction; any other result throws ClassCastException here.
                aggregates[i - groups.length] = (AggregateFunction) e;
            }
        }

        // The output relation is made from the attributes in the same order, groups then
        // aggregates.
        Operator op = new GroupBy(childOps[0], groups, aggregates, new Relation(attrs), this);
        setOutputRelation(op.getOutputRelation());
        return op;
    }

    protected ArrayList<LQNode> getNodeExpressions() {
        // Gives group expressions before aggregates, in a new list, so callers that change it do
        // not change the node's own lists.
        ArrayList<LQNode> list = new ArrayList<LQNode>(groupList);
        list.addAll(functionList);
        return list;
    }
}
