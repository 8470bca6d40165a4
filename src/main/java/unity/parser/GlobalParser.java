/*
 * Turns UQL text into a logical query or an update by handing the work to a new
 * PTreeBuilderValidater on each call. The validater first builds the parse tree, then either
 * builds the logical query tree or validates the update. The parser holds only its two flags, so
 * one instance can serve many statements. parse checks the kind of statement from the root's first
 * child before any logical tree is built.
 */
package unity.parser;

import java.sql.SQLException;

import unity.annotation.GlobalSchema;
import unity.jdbc.UnityDriver;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * Parses a UQL statement and builds its logical query, validated against a global schema. The
 * result is not optimized: callers run the optimizer themselves.
 */
public class GlobalParser
{

	private boolean	localExecution;

	private boolean	schemaValidation;

	/**
	 * @param localExecution
	 *        true if the query is to be processed by the engine rather than pushed to the sources
	 * @param schemaValidation
	 *        false to accept tables and fields without checking them against the schema
	 */
	public GlobalParser(boolean localExecution, boolean schemaValidation)
	{
		this.localExecution = localExecution;
		this.schemaValidation = schemaValidation;
	}

	/**
	 * Parses a query (SELECT, set operations or #np) and builds its logical query.
	 * 
	 * @throws SQLException
	 *         if the statement does not parse or validate, or is not a query
	 */
	public GlobalQuery parse(String sql, GlobalSchema gs) throws SQLException
	{
		// A new validater for each call carries no parse state from one statement to the next.
		PTreeBuilderValidater validater = new PTreeBuilderValidater(gs, schemaValidation);
		SimpleNode root = validater.buildPTree(sql);
		Node first = root.jjtGetChild(0);
		// The root's first child gives the kind of statement, so an INSERT or DROP is rejected
		// here before any logical tree is built.
		if (!(first instanceof ASTSelect) && !(first instanceof ASTNP))
		{
			throw new SQLException(UnityDriver.i18n.getString("Statement.ErrorSELECTExecuteQuery")
					+ sql);
		}
		GlobalQuery query = validater.buildLQTree(root, true);
		// The flag is stored on the query so that later execution can tell whether the engine
		// processes it.
		query.setLocalProcessing(localExecution);
		return query;
	}

	/**
	 * Parses an INSERT, UPSERT, UPDATE, DELETE, CREATE or DROP statement and builds its update.
	 * 
	 * @throws SQLException
	 *         if the statement does not parse or validate, or is a query
	 */
	public GlobalUpdate parseUpdate(String sql, GlobalSchema gs) throws SQLException
	{
		PTreeBuilderValidater validater = new PTreeBuilderValidater(gs, schemaValidation);
		// Both steps use the same validater, so its schema and its validation flag apply to
		// parsing and to validation alike.
		return validater.validateUpdate(validater.buildPTree(sql));
	}

}
