/*
 * Runs queries for a JDBC statement that only reads. executeQuery closes any earlier result and
 * caps the query's row count at the statement's max rows by rewriting its limit. It then hands the
 * query text to the server connection and keeps the result set it returns. executeUpdate always
 * fails, with a localized message.
 */
package mongodb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import mongodb.conn.ServerConnection;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

/**
 * Implementation for statement using the JDBC API. The driver is read-only: only queries run.
 */
public class MongoStatement extends StatementImpl {
	/**
	 * Resource bundle for locale specific strings.
	 */
	protected static ResourceBundle resources =
			ResourceBundle.getBundle("resources/mongo/MongoStatement", locale);

	/**
	 * Return a new statement for the given connection.
	 * @param conn The connection that is the owner of the statement.
	 */
	public MongoStatement(MongoConnection conn, IServerConnection server, int resultSetType,
			int resultSetConcurrency) {
		super(conn, server, resultSetType, resultSetConcurrency);
	}

	/**
	 * Returns the result set that the server connection builds for the query, which may have been
	 * rewritten, and keeps it as the statement's current result.
	 */
	public ResultSet executeQuery(String queryString) throws SQLException {
		// the previous result set should be closed each time a new execute happens
		if (_results != null) {
			_results.close();
		}
		// queryActive stays false until the new query returns, so a query that throws leaves the
		// statement with no result and marked inactive.
		queryActive = false;
		_results = null;
		// Max rows is applied by rewriting the limit of the query.
		if (_maxRows > 0) {
			LimitInfo li = LimitInfo.parse(queryString);
			// Example with max rows 100: a query whose limit is 500 keeps 100, a limit of 20 stays
			// 20, and a query with no limit gets 100.
			li.rowCount = li.hasLimit ? Math.min(li.rowCount, _maxRows) : _maxRows;
			li.hasLimit = true;
			queryString = StringFunc.replaceLimit(queryString, li);
		}
		// con must be a ServerConnection for this cast to succeed; any other connection raises
		// ClassCastException here.
		_results = ((ServerConnection) con).executeQuery(queryString, _resultSetType, this);
		queryActive = true;
		return _results;
	}

	/**
	 * Every call throws. The message differs for select text and for other statements.
	 */
	public int executeUpdate(String queryString) throws SQLException {
		// Case and surrounding whitespace are ignored, so " SELECT a FROM t" gets the select
		// message; a null query string raises NullPointerException before either message.
		if (queryString.toLowerCase().trim().startsWith("select")) {
			throw new SQLException(resources.getString("errorExecuteUpdate") + queryString);
		}
		throw new SQLException(resources.getString("errorUpdate") + queryString);
	}
}
