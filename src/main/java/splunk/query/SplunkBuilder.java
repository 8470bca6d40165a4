/*
 * Turns a logical query tree into a SplunkQuery that names a saved search and holds request
 * parameters. toQuery starts an empty query and hands it, with startNode, to the inherited
 * processNode, which calls the build methods below. buildFrom records the URL and the table, and
 * buildProjection reads that table, so FROM must be built before the projection. Filters, fields,
 * sort, count and search text all end up as named parameters on the query. Any construct without a
 * Splunk form (GROUP BY, DISTINCT, OFFSET, XOR, joins, general expressions) throws SQLException.
 */
package splunk.query;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.WebQuery;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQDupElimNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

public class SplunkBuilder extends QueryBuilder
{

	/**
	 * Path segment placed between "/servicesNS/" and "/saved/" in the saved-search URL that
	 * buildFrom writes.
	 */
	private String userUrlPath;

	public SplunkBuilder(String queryText, String userUrlPath, LQNode startNode)
	{
		super(queryText, startNode);
		this.userUrlPath = userUrlPath;
	}

	public SplunkQuery toQuery() throws SQLException
	{
		// The statement text stays empty; the request is carried by the parameters that
		// processNode sets.
		SplunkQuery query = new SplunkQuery("");
		processNode(query, startNode);
		return query;
	}

	protected void buildProjection(LQProjNode projNode, WebQuery query)
			throws SQLException
	{
		// Only the first projection node sets fields and relation; any other projection node is
		// ignored.
		if (projNode != firstProj)
			return;

		query.setProjection(projNode);

		ArrayList expressions = projNode.getExpressions();
		// Sized for every expression, but constants fill no slot, so the array is trimmed before
		// use.
		Attribute[] attributes = new Attribute[expressions.size()];
		int attIndex = 0;		
		StringBuilder fieldList = new StringBuilder();
		boolean selectAll = false;

		for (Object o : expressions)
		{
			LQExprNode childNode = (LQExprNode) o;
			// Renamed expression: use the underlying expression
			if (childNode.getType() == LQTreeConstants.Rename)
			{
				childNode = (LQExprNode) childNode.getChild(0);
			}
			String field = buildExpression(childNode, query);
			// Only attribute references become fields
			if (childNode.getType() != LQTreeConstants.Expr)
			{
				continue;
			}
			// A qualified identifier keeps only its last part, e.g. a table-qualified host becomes
			// host.
			String[] partsOfID = StringFunc.divideId(field);
			field = partsOfID[0];
			if (partsOfID.length > 1)
			{
				field = partsOfID[partsOfID.length - 1];
			}
			if (field.equals("*"))
			{
				selectAll = true;
				// The "*" still goes into the field list, so the fields parameter is "*" for
				// SELECT *.
				projNode.setSelectAll(true);
			}
			else
			{
				GQFieldRef ref = (GQFieldRef) childNode.getContent();

				SourceField sourceField = ref.getField();
				field = StringFunc.undelimitName(field, '"');
				attributes[attIndex++] = new Attribute(field, sourceField
						.getDataType(), sourceField.getColumnDisplaySize(), ref);
			}
			if (fieldList.length() > 0)
			{
					fieldList.append(", ");
			}
			fieldList.append(field);
		}
		// Splunk returns no rows without a field: constants alone are left to the engine.
		if (fieldList.length() == 0)
			throw new SQLException("A select list without fields is not supported.");
		// Only the filled slots: constants and other expressions leave none.
		Relation relation = new Relation(Arrays.copyOf(attributes, attIndex));
		// With select-all, the relation's attribute list is nulled rather than holding the named
		// fields.
		if (selectAll)
			relation.setAttributes(null);
		query.setTableRelation(relation);
		relation.setProperty("name", table.getTableName());
		query.setRelation(relation);
		// The projection's input node is given the same relation, so it sees the fields that will
		// be fetched.
		projNode.getChild(0).setOutputRelation(relation);

		// Comma-separated names, e.g. SELECT host, status gives "host, status".
		query.setParameter("fields", fieldList.toString());
	}

	protected String buildCondition(LQCondNode node, WebQuery query)
			throws SQLException
	{
		switch (node.getType())
		{
		case LQTreeConstants.OR:
		{
			LQCondNode lChild = (LQCondNode) node.getChild(0);
			LQCondNode rChild = (LQCondNode) node.getChild(1);
			String left = buildCondition(lChild, query);
			String right = buildCondition(rChild, query);
			// A condition on "search" sets the search of the whole query: it can't be one operand.
			if (left == null || right == null)
				throw new SQLException("A condition on search inside OR, AND or NOT is not supported.");
			// OR and AND are wrapped in parentheses so they keep their grouping, e.g. "(a OR b) AND
			// c" and "(a AND b) OR c": Splunk binds OR tighter than AND.
			return '(' + left + " OR " + right + ')';
		}
		case LQTreeConstants.AND:
		{
			LQCondNode lChild = (LQCondNode) node.getChild(0);
			LQCondNode rChild = (LQCondNode) node.getChild(1);
			String left = buildCondition(lChild, query);
			String right = buildCondition(rChild, query);
			if (left == null || right == null)
				throw new SQLException("A condition on search inside OR, AND or NOT is not supported.");
			return '(' + left + " AND " + right + ')';
		}
		case LQTreeConstants.NOT:
		{
			String cond = buildCondition((LQCondNode) node.getChild(0), query);
			if (cond == null)
				throw new SQLException("A condition on search inside OR, AND or NOT is not supported.");
			return "NOT (" + cond + ")";
		}
		case LQTreeConstants.XOR:
			throw new SQLException("WHERE filters with XOR are not supported.");
		default:
			return buildComparison(node, query);
		}
	}

	protected void buildSelection(LQSelNode selNode, WebQuery query)
			throws SQLException
	{
		// A null result means the condition was on search and has already set the search
		// parameter.
		String filter = buildCondition(selNode.getCondition(), query);
		// A condition on "search" set the search parameter and adds no filter.
		if (filter == null)
			return;
		// Several selections are joined with AND, e.g. an existing "a=1" plus "b>2" gives "a=1 AND
		// b>2".
		String preFilter = query.getParameter("filter");
		if (preFilter == null)
			query.setParameter("filter", filter);
		else
			query.setParameter("filter", preFilter + " AND " + filter);
	}

	/**
	 * Constructs a string from an expression node. Only attribute references,
	 * constants and parameters are supported.
	 */
	protected String buildExpression(LQExprNode node, WebQuery query)
			throws SQLException
	{
		switch (node.getType())
		{
		case LQTreeConstants.Expr:
		case LQTreeConstants.AggRef:
			// Field and aggregate names lose their double-quote delimiters.
			return StringFunc.undelimitName(node.getContent().toString(), '"');
		case LQTreeConstants.BooleanExprT:
		case LQTreeConstants.ExprText:
			// Constants are emitted as quoted strings of the search language; the SQL escape ''
			// stands for one quote of the value.
			return quote(StringFunc.removeQuotes(node.getContent().toString()).replace("''", "'"));
		case LQTreeConstants.IntegerExpr:
		case LQTreeConstants.RealExpr:
		case LQTreeConstants.LongExpr:
			// Numbers are written unquoted as their toString form.
			return node.getContent().toString();
		case LQTreeConstants.DateField:
		case LQTreeConstants.TimeField:
		case LQTreeConstants.DateTime:
		{
			Object content = node.getContent();
			if (content instanceof String)
				return quote(StringFunc.removeQuotes((String) node.getContent()));
			// A date or time object becomes a quoted month/day/year:hour:minute:second value; a
			// string is quoted as written.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
			return '"' + sdf.format(content) + '"';
		}
		case LQTreeConstants.Parameter:
		{
			Object value = Parameter.retrieveParameterValue(node.getContent());
			// String parameter values are quoted; other values use toString unquoted.
			if (value instanceof String)
				return quote(value.toString());
			// Non-string parameter values, such as numbers, go in unquoted.
			return value.toString();
		}
		default:
			throw new SQLException("Expressions are not supported.");
		}

	}

	/**
	 * A value as a quoted string of the search language, " and \ escaped with a backslash, e.g.
	 * 12" ruler gives "12\" ruler".
	 */
	private static String quote(String value)
	{
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again.
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	protected void buildGroupBy(LQGroupByNode groupByNode, WebQuery query)
			throws SQLException
	{
		throw new SQLException("GROUP BY is not supported.");
	}

	protected void buildOrderBy(LQOrderByNode node, WebQuery query)
			throws SQLException
	{
		// "sort 0" lifts Splunk's default row cap on sort; each key adds " +name" or " -name",
		// e.g. ORDER BY host ASC, time DESC gives "sort 0 +host -time".
		StringBuilder sortString = new StringBuilder("sort 0");
		for (int x = 0; x < node.getOrderNumChildren(); x++)
		{

			LQNode orderChild = node.getOrderChild(x);
			if (orderChild.getType() != LQTreeConstants.Expr)
			{
				throw new SQLException(
						"ORDER BY only supports sorting on one field with no expressions.");
			}
			// The field reference's own toString is used, without removing delimiters.
			String orderExpr = ((GQFieldRef) orderChild
					.getContent()).toString();
			String direction = node.getDirection(x);
			sortString.append(' ');
			if (direction.equals("ASC"))
				sortString.append("+");
			else
				sortString.append("-");
			sortString.append(orderExpr);
		}
		query.setParameter("sort", sortString.toString());
	}

	protected void buildFrom(LQNode fromNode, WebQuery query)
			throws SQLException
	{
		// fromSeen and table are inherited state, so a second FROM node in the same tree is
		// rejected.
		if (fromSeen)
		{
			throw new SQLException(
					"Two tables were received. The driver only supports single table queries.");
		}
		else
			fromSeen = true;
		GQTableRef ref = (GQTableRef) fromNode.getContent();
		String tableName = StringFunc.undelimitName(ref.getTable()
				.getTableName(), '"');
		// The table DynamicSearch sets no URL but is still recorded as the table below.
		if(!tableName.equalsIgnoreCase("DynamicSearch"))
			query.setURL("https://" + serverURL + "/servicesNS/" + userUrlPath
					+ "/saved/" + tableName);
		table = ref.getTable();
	}

	protected void buildLimit(LQLimitNode limitNode, WebQuery query)
			throws SQLException
	{
		// An offset is accepted only when it is zero; the count becomes the "count" parameter
		// either way.
		if (limitNode.hasOffset())
		{
			int start = limitNode.getStart();
			int count = limitNode.getCount();
			if (start > 0)
				throw new SQLException("OFFSET is not supported");
			query.setParameter("count", "" + count);
		}
		else
			query.setParameter("count",
					"" + limitNode.getCount());
	}

	protected void buildDistinct(LQDupElimNode node, WebQuery query)
			throws SQLException
	{

		throw new SQLException("DISTINCT is not supported.");
	}

	/**
	 * True for a condition search = '...': the search text that Splunk runs, not a filter.
	 */
	public static boolean isSearch(LQCondNode node)
	{
		// True only for "=" with a field named search on the left, compared case-insensitively,
		// e.g. search = 'error'.
		LQNode firstChild = node.getChild(0);
		return node.getContent().toString().equals("=")
				&& firstChild.getType() == LQTreeConstants.Expr
				&& StringFunc.undelimitName(
						((GQFieldRef) firstChild
								.getContent()).getName(), '"')
						.equalsIgnoreCase("search");
	}

	private String buildComparison(LQCondNode node, WebQuery query)
			throws SQLException
	{
		String op = node.getContent().toString();
		// A condition on the field "search" sets the search parameter instead of a filter
		if (isSearch(node))
		{
			// The right side is stored as raw search text: quotes removed and '' turned into one
			// quote, unescaped otherwise.
			query.setParameter("search", StringFunc.removeQuotes(node
					.getChild(1).getContent().toString()).replace("''", "'"));
			return null;
		}
		// Only binary operator nodes are translated; any other node type falls through to the
		// exception.
		if (node.getType() == LQTreeConstants.Op)
		{
			LQNode lChild = node.getChild(0);
			LQNode rChild = node.getChild(1);
			if (op.equals("=") || op.equals(">") || op.equals("<")
					|| op.equals("!=") || op.equals("<>") || op.equals("<>")
					|| op.equals("<=") || op.equals(">=") )
			{
				String lStr = buildExpression((LQExprNode) lChild, query);
				String rStr = buildExpression((LQExprNode) rChild, query);

				// Both sides are built before this check, so an unsupported left expression throws
				// first.
				if (rChild.getType() == LQTreeConstants.Expr)
					throw new SQLException(
							"Attribute to attribute comparisons not currently supported.");

				// No spaces are added, e.g. host="web01". SPL writes not-equal as !=.
				return lStr + (op.equals("<>") ? "!=" : op) + rStr;
			}
		}
		// Reached by other operators such as LIKE, and by nodes that are not of type Op.
		throw new SQLException("Comparison operator not supported: " + op);

	}

	public String toQueryString() throws SQLException
	{
		// Each call builds a new query from the tree, so repeated calls repeat every build step.
		return toQuery().toString();
	}

	public String toString()
	{
		try
		{
			// Any failure is printed and an empty string is returned instead of throwing.
			return toQueryString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}

	}
}
