/*
 * Reports fixed product and driver names and takes the URL from the server connection's database
 * object.
 */
package splunk.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

public class SplunkDatabaseMetaData extends DatabaseMetaDataImpl {

	public SplunkDatabaseMetaData(SplunkConnection connection, IServerConnection serverConnection)
	{
		super(connection, serverConnection, new SplunkDriver());
		// Clears the inherited CATALOG field after the base constructor has run.
		CATALOG = null;
	}
	
	public String getDatabaseProductName() throws SQLException {
		return "Splunk";
	}

	public String getDriverName() throws SQLException {
		return "Splunk JDBC";
	}

	public String getURL() throws SQLException
	{
		return serverConnection.getDatabase().getURL();
	}
}
