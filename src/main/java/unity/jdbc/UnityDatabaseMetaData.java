/*
 * Supplies the virtual database's metadata by feeding the inherited DatabaseMetaDataImpl with the
 * annotated source databases of the global schema and naming each catalog after its database.
 * Identity questions are answered from the schema, the connection and the driver.
 */
package unity.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * Metadata of the virtual database: the tables, columns and keys of all source databases of the
 * global schema. Each source database is a catalog.
 */
public class UnityDatabaseMetaData extends DatabaseMetaDataImpl {

    /** The global schema described. */
    private GlobalSchema schema;

    /**
     * Creates the metadata of a connection to the virtual database.
     *
     * @param schema the global schema of the connection
     * @param conn the connection
     */
    public UnityDatabaseMetaData(GlobalSchema schema, UnityConnection conn) {
        super(conn, null, null);
        this.schema = schema;
    }

    protected ArrayList<SourceDatabase> getSourceDatabases() {
        // Every listing walks the annotated databases of the schema, so a database absent from it
        // is invisible here.
        return schema.getAnnotatedDatabases();
    }

    protected String getCatalogName(SourceDatabase db) {
        return db.getDatabaseName();
    }

    public String getURL() throws SQLException {
        return schema.getSourcesURL();
    }

    public String getUserName() throws SQLException {
        // The user name is the connection's user property.
        return ((UnityConnection) conn).getProperty("user");
    }

    public String getDatabaseProductName() throws SQLException {
        // Product name and version report the driver itself, not any source database.
        return UnityDriver.DRIVER_NAME;
    }

    public String getDatabaseProductVersion() throws SQLException {
        return UnityDriver.getVersion();
    }

    public int getDriverMajorVersion() {
        return UnityDriver._MAJORVERSION;
    }

    public int getDriverMinorVersion() {
        return UnityDriver._MINORVERSION;
    }
}
