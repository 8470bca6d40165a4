/*
 * Translates a logical query tree into a WebQuery by a post-order walk: processNode visits every
 * input before the node above it, so the table reaches buildFrom before any selection, ordering or
 * projection is built on it. Each node kind is dispatched to its own build method. buildFrom and
 * buildProjection must be supplied by a subclass, while the others throw an SQLException until
 * overridden. The walk also records the first projection it meets in firstProj, and subclasses
 * keep the table and fromSeen state that buildFrom sets.
 */
package unity.generic.query;

import java.sql.SQLException;

import unity.annotation.AnnotatedSourceTable;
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
import unity.util.StringFunc;

/**
 * Turns a logical query tree into a request to a web source. processNode walks the tree, the
 * table first, and hands each node to a build method that a subclass overrides. What a source
 * cannot do throws an SQLException, so the query is run by the virtual-database engine instead.
 */
public abstract class QueryBuilder {
	/** Root of the logical query tree. */
	protected LQNode startNode;

	/** Server address of the source. */
	protected String serverURL;

	/** The top projection of the tree; other projections are not sent to the source. */
	protected LQProjNode firstProj;

	/** The table of the query, set by buildFrom. */
	protected AnnotatedSourceTable table;

	/** True once buildFrom has seen a table. */
	protected boolean fromSeen = false;

	/**
	 * Creates a builder for the tree under startNode.
	 */
	public QueryBuilder(String serverURL, LQNode startNode) {
		// Only stores the arguments; nothing is walked until processNode is called.
		this.serverURL = serverURL;
		this.startNode = startNode;
	}

	/**
	 * Builds the request for the subtree of node: first its inputs, so the table is known before
	 * the projection, then the node itself.
	 */
	protected void processNode(WebQuery query, LQNode node) throws SQLException {
		// The check runs before the children are visited, so the projection nearest the root wins;
		// firstProj is never reset, so a later walk keeps the earlier one.
		if (firstProj == null && node instanceof LQProjNode) {
			firstProj = (LQProjNode) node;
		}
		// A table reference is a leaf for the builder: its children are not visited, and the
		// return skips the dispatch below, which would otherwise reject the LQExprNode.
		if (node instanceof LQExprNode && node.getContent() instanceof GQTableRef) {
			buildFrom(node, query);
			return;
		}
		// For a projection over a selection over a table, the calls come out as buildFrom, then
		// buildSelection, then buildProjection.
		for (int i = 0; i < node.getNumChildren(); i++) {
			processNode(query, node.getChild(i));
		}
		if (node instanceof LQProjNode) {
			buildProjection((LQProjNode) node, query);
		} else if (node instanceof LQSelNode) {
			buildSelection((LQSelNode) node, query);
		} else if (node instanceof LQOrderByNode) {
			buildOrderBy((LQOrderByNode) node, query);
		} else if (node instanceof LQLimitNode) {
			buildLimit((LQLimitNode) node, query);
		} else if (node instanceof LQGroupByNode) {
			buildGroupBy((LQGroupByNode) node, query);
		} else if (node instanceof LQDupElimNode) {
			buildDistinct((LQDupElimNode) node, query);
		} else {
			// Any other node kind, including an expression that is not a table, stops the
			// translation.
			throw new SQLException("Not supported by the source: " + node);
		}
	}

	/**
	 * Returns the column name of a field reference, without its table.
	 */
	protected String getFieldName(Object fieldRef) {
		// A resolved field supplies its column name directly.
		if (fieldRef instanceof GQFieldRef && ((GQFieldRef) fieldRef).getField() != null) {
			return ((GQFieldRef) fieldRef).getField().getColumnName();
		}
		// Otherwise the textual reference is split into its identifier parts and only the last one
		// is kept.
		String[] parts = StringFunc.divideId(fieldRef.toString());
		return parts[parts.length - 1];
	}

	protected abstract void buildFrom(LQNode node, WebQuery query) throws SQLException;

	protected abstract void buildProjection(LQProjNode node, WebQuery query) throws SQLException;

	/**
	 * Sends the condition of the selection to buildExpression.
	 */
	protected void buildSelection(LQSelNode node, WebQuery query) throws SQLException {
		// A subclass that supports conditions overrides buildExpression; the selection node itself
		// only passes its condition on.
		buildExpression(node.getCondition(), query);
	}

	protected void buildExpression(LQCondNode node, WebQuery query) throws SQLException {
		throw new SQLException("WHERE is not supported by the source.");
	}

	protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
		throw new SQLException("ORDER BY is not supported by the source.");
	}

	protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
		throw new SQLException("LIMIT is not supported by the source.");
	}

	protected void buildGroupBy(LQGroupByNode node, WebQuery query) throws SQLException {
		throw new SQLException("GROUP BY is not supported by the source.");
	}

	protected void buildDistinct(LQDupElimNode node, WebQuery query) throws SQLException {
		throw new SQLException("DISTINCT is not supported by the source.");
	}
}
