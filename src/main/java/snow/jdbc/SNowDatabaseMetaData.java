/*
 * Reports fixed product and driver names, takes the URL from the shared server connection's
 * database, and clears the catalog after the base constructor has run.
 */
package snow.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

public class SNowDatabaseMetaData extends DatabaseMetaDataImpl {

	public SNowDatabaseMetaData(SNowConnection conn, IServerConnection server) {
		super(conn, server, new SNowDriver());
		CATALOG = null;
	}

	public String getDatabaseProductName() throws SQLException {
		return "ServiceNow";
	}

	public String getDriverName() throws SQLException {
		return "ServiceNow JDBC";
	}

	public String getURL() throws SQLException {
		return serverConnection.getDatabase().getURL();
	}

}
