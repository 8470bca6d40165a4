package splunk.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.conn.ServerConnection;
import splunk.query.SplunkQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

public class SplunkStatement extends StatementImpl {
	
    /**
	 * SQL object representing query.
	 */
	private SplunkQuery query;

	public SplunkStatement(SplunkConnection connection, IServerConnection serverConnection, int resultSetType, int resultSetConcurrency)
	{
		super(connection, serverConnection, resultSetType, resultSetConcurrency);
	}
	
	public ResultSet executeQuery(String sql) throws SQLException
	{
		// Prior results are closed and all state cleared first, so a failed run leaves queryActive
		// false and _results null.
		if(_results != null) _results.close();
		queryActive = false;
		_results = null;
		query = null;
		
		
		//If _maxRows has been set, parse the request and insert the maximum value into it.
		if(_maxRows > 0)
		{
			// With _maxRows at 100, a row count of 500 becomes 100, 20 stays 20, and a query with
			// no limit gets 100.
			LimitInfo limitInfo = LimitInfo.parse(sql);
			if(limitInfo.hasLimit) { limitInfo.rowCount = Math.min(limitInfo.rowCount, _maxRows); }
			else { limitInfo.rowCount = _maxRows; }
			limitInfo.hasLimit = true;
			
			sql = StringFunc.replaceLimit(sql, limitInfo);
		}
		
		_results = ((ServerConnection)con).executeQuery(sql, _resultSetType, this);
		queryActive = true;

		return _results;		
	}

	public int executeUpdate(String sql) throws SQLException
	{
		//Updates are not supported in this read-only wrapper.
		if(sql.toLowerCase().trim().startsWith("select")) {
			// Every call throws. A select gets its own message, separate from other statements.
			throw new SQLException(SplunkDriver.getResources().getString("errorExecuteUpdate") + sql);
		} else {
			throw new SQLException(SplunkDriver.getResources().getString("errorUpdate") + sql);
		}
	}
	
	/**
	 * Return the SQL string associated with this statement.
	 * @return String
	 */
	public String getQueryString()
	{
		// Returns an empty string when no query has been set since the last executeQuery, or when
		// toString fails.
		if (query == null) return "";
		else { 
			try { return query.toString(); } 
			catch (Exception e) { return ""; }
		}
	}

	/**
	 * Set the SQL query object for this this statement.
	 */
	public void setQuery(SplunkQuery query)
	{
		// executeQuery clears query, and only this method sets it.
		this.query = query;
	}
}
