/*
 * Supplies MongoDB names and the source URL on top of the generic metadata built around the server
 * connection.
 */
package mongodb.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * Database metadata of a MongoDB connection: the collections are the tables.
 */
public class MongoDatabaseMetaData extends DatabaseMetaDataImpl {

	public MongoDatabaseMetaData(MongoConnection conn, IServerConnection server) {
		super(conn, server, new MongoDriver());
		// No catalog is reported for the collections.
		CATALOG = null;
	}

	public String getDatabaseProductName() throws SQLException {
		return "MongoDB";
	}

	public String getDriverName() throws SQLException {
		return "MongoDB JDBC";
	}

	public String getURL() throws SQLException {
		return serverConnection.getDatabase().getURL();
	}

}
