/*
 * Opens a connection to a Splunk server and creates the statement and metadata objects that share
 * it. The constructor keeps the URL and properties, then builds a ServerConnection and connects
 * with those properties. Every statement, prepared statement and metadata object receives both
 * this wrapper and that same server connection. Statement creation rejects scroll-sensitive or
 * updatable result sets before anything is built.
 */
package splunk.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import splunk.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

public class SplunkConnection extends ConnectionImpl
{
	public SplunkConnection(String url, Properties clientInfo) throws SQLException
	{
		this.url = url;
		this.clientInfo = clientInfo;

		// Replacing null with empty properties lets connect and setProperty use clientInfo without
		// null checks.
		if (this.clientInfo == null) { this.clientInfo = new Properties(); }
		if (UnityDriver.DEBUG) { System.out.println("Splunk server to connect to: " + url); }
		
		connection = new ServerConnection(this.url, this);
		connection.connect(this.clientInfo);
	}

	/**
	 * @return Statement
	 * @throws SQLException 
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Holdability is neither checked nor passed on.
		if(resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
			throw new SQLException(SplunkDriver.getResources().getString("nosupportScrollSensitive"));
		
		if(resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
			throw new SQLException(SplunkDriver.getResources().getString("nosupportConcurUpdatable"));
		
		return new SplunkStatement(this, connection, resultSetType, resultSetConcurrency);
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return new SplunkDatabaseMetaData(this, connection);
	}
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new SplunkPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}
	
	/**
	 * Holdability is dropped, so this behaves exactly like the three-argument overload.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException {
		return new SplunkPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}

	/**
	 * Writes into the same Properties object that connect received in the constructor.
	 */
	public void setProperty(String name, String value)
	{
		clientInfo.setProperty(name, value);
	}
}
