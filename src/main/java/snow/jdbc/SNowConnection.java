/*
 * Opens a link to the data source as soon as the connection object is built, then hands out
 * statements, prepared statements and metadata that all share the one ServerConnection held in the
 * inherited connection field. Statement creation refuses scroll-sensitive and updatable result
 * sets, while the prepared-statement overloads pass type and concurrency straight through.
 */
package snow.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;

import snow.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * Implementation for a connection to a data source using the JDBC API.
 * 
 */
public class SNowConnection extends ConnectionImpl {
	protected static ResourceBundle resources =
			ResourceBundle.getBundle("resources/snow/SNowConnection", locale);

	public SNowConnection(String url, Properties info) throws SQLException {
		this.url = url;
		this.clientInfo = info;

		// Callers may pass null properties; an empty set is substituted so the connect call below
		// never receives null.
		if (clientInfo == null) {
			clientInfo = new Properties();
		}
		if (UnityDriver.DEBUG) System.out.println("Database to connect to:.  URL:  " + url);
		// The ServerConnection is built and connected inside the constructor, so a failed connect
		// surfaces as an SQLException from the constructor itself.
		connection = new ServerConnection(url, this);
		((ServerConnection) connection).connect(clientInfo);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// Holdability is accepted but not used; only type and concurrency are checked, and then
		// forwarded to the statement.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			throw new SQLException(resources.getString("nosupportScrollSensitive"));
		}
		if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
			throw new SQLException(resources.getString("nosupportConcurUpdatable"));
		}
		return new SNowStatement(this, connection, resultSetType, resultSetConcurrency);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new SNowDatabaseMetaData(this, connection);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return new SNowPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new SNowPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
	}

}
