package unity.query;

/**
 * The codes of the logical query tree: the types of its nodes (LQNode.getType), of its expression
 * and condition nodes, the clause in which an expression is built (LQTreeBuilder) and the join
 * types.
 */
public interface LQTreeConstants {
    /* Node types */
    /** Projection (LQProjNode) */
    int ProjectType = 1;
    /** Selection (LQSelNode) */
    int SelectType = 2;
    /** Ordering (LQOrderByNode) */
    int OrderByType = 4;
    /** Grouping (LQGroupByNode) */
    int GroupByType = 5;
    /** Table expression: content is a GQTableRef */
    int TableExpr = 6;
    /** Duplicate elimination (LQDupElimNode) */
    int DupElimType = 16;
    /** Subquery: a derived table (LQSubQueryNode) or a subquery expression (content SubQuery) */
    int Subquery = 17;
    /** Row limit (LQLimitNode) */
    int LimitType = 18;
    /** Cross product (LQProductNode) */
    int ProductType = 201;
    /** Join (LQJoinNode) */
    int JoinType = 207;

    /* Expression types (LQExprNode) */
    /** Identifier: content is a GQFieldRef */
    int Expr = 100;
    /** Text constant, kept with its quotes */
    int ExprText = 101;
    /** Scalar function */
    int FuncIndV = 102;
    /** Renaming (AS): children are the expression and the new name */
    int Rename = 103;
    /** Integer constant */
    int IntegerExpr = 104;
    /** Real constant */
    int RealExpr = 105;
    /** LIKE pattern */
    int Pattern = 117;
    /** Reference to an aggregate registered on the group-by node (content) */
    int AggRef = 120;
    /** Aggregate function over distinct values */
    int Distinct = 124;
    /** Aggregate function */
    int AggregateFunction = 125;
    /** Arithmetic, bitwise or concatenation operator */
    int ArithmeticOp = 126;
    /** Boolean constant */
    int BooleanExprT = 127;
    /** Native pass-through function NP(database, text, type) */
    int NPFunc = 129;
    /** DEFAULT value */
    int DefaultExpr = 130;
    /** NULL */
    int NullExpr = 131;
    /** Right side of IS: NULL or NOT NULL */
    int IsExpr = 132;
    /** Expression list of IN: content is an ArrayList of expressions */
    int ExprList = 134;
    /** CASE expression (LQCaseExpr) */
    int CaseExpr = 135;
    /** Time interval (LQIntervalExpr) */
    int IntervalExpr = 136;
    /** Date constant */
    int DateField = 140;
    /** Time constant */
    int TimeField = 141;
    /** Timestamp constant */
    int DateTime = 142;
    /** Parameter marker */
    int Parameter = 145;
    /** Long integer constant */
    int LongExpr = 151;

    /* Condition types (LQCondNode) */
    /** OR */
    int OR = 110;
    /** AND */
    int AND = 111;
    /** NOT */
    int NOT = 112;
    /** [NOT] IN */
    int In = 113;
    /** Comparison: content is the operator (=, &lt;, IS, IN, LIKE, ...) */
    int Op = 114;
    /** EXISTS: the child is a subquery expression */
    int EXISTS = 115;
    /** XOR */
    int XOR = 118;
    /** Native condition NP(database, text, type) */
    int Function = 129;

    /* Clause in which an expression is built */
    /** SELECT list */
    int Select = 40;
    /** GROUP BY list */
    int GroupBy = 41;
    /** ORDER BY list */
    int OrderBy = 42;
    /** WHERE, ON or WHEN condition */
    int When = 43;
    /** HAVING condition */
    int Having = 44;

    /* Join types (LQJoinNode.setJoinType) */
    /** Join whose condition is evaluated on the product of its inputs */
    int Cross = 301;
}
