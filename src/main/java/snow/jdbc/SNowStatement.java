package snow.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import snow.conn.ServerConnection;
import snow.query.SNowQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

/**
 * Implementation for statement using the JDBC API.
 * 
 */
public class SNowStatement extends StatementImpl {
	/**
	 * Resource bundle for locale specific strings.
	 */
	protected static ResourceBundle resources =
			ResourceBundle.getBundle("resources/snow/SNowStatement", locale);

	/**
	 * Set only through setQuery, cleared on each executeQuery, and read by getQueryString.
	 */
	private SNowQuery query;

	/**
	 * Return a new statement for the given connection.
	 * @param conn The connection that is the owner of the statement.
	 */
	public SNowStatement(SNowConnection conn, IServerConnection server, int resultSetType,
			int resultSetConcurrency) {
		super(conn, server, resultSetType, resultSetConcurrency);
	}

	public ResultSet executeQuery(String queryString) throws SQLException {
		// the previous result set should be closed each time a new execute happens
		if (_results != null) {
			_results.close();
		}
		// If the execution below throws, queryActive stays false and the earlier result set is
		// already closed.
		queryActive = false;
		_results = null;
		query = null;
		// Max rows is applied by rewriting the limit. A limit of 50 with max rows 20 becomes 20,
		// and a query with no limit gets 20. Zero leaves the query unchanged.
		if (_maxRows > 0) {
			LimitInfo li = LimitInfo.parse(queryString);
			if (li.hasLimit) {
				li.rowCount = Math.min(li.rowCount, _maxRows);
			} else {
				li.rowCount = _maxRows;
			}
			li.hasLimit = true;
			queryString = StringFunc.replaceLimit(queryString, li);
		}
		_results = ((ServerConnection) super.con).executeQuery(queryString, _resultSetType, this);
		queryActive = true;
		return _results;
	}

	/**
	 * Every call throws. The message differs for select text and for other statements.
	 */
	public int executeUpdate(String queryString) throws SQLException {
		if (queryString.toLowerCase().trim().startsWith("select")) {
			throw new SQLException(resources.getString("errorExecuteUpdate") + queryString);
		} else {
			throw new SQLException(resources.getString("errorUpdate") + queryString);
		}
	}

	public String getQueryString() {
		if (query == null) {
			return "";
		}
		String queryString = "";
		// Any failure while rendering the query yields an empty string.
		try {
			queryString = query.toString();
		} catch (Exception e) {
			queryString = "";
		}
		return queryString;
	}

	public void setQuery(SNowQuery qry) {
		query = qry;
	}

}
