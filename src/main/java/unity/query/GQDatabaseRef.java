/*
 * Names a source database for a query. Equality goes by the identity of the
 * AnnotatedSourceDatabase, so separate reference objects for the same database compare and hash
 * alike. The shared UNITYJDBC_DBREF constant marks the nodes that the engine runs.
 */
package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * A reference from a query to a source database of the global schema. The nodes of a logical
 * query tree carry the reference of the database that executes them; UNITYJDBC_DBREF stands for
 * this driver's own engine.
 */
public class GQDatabaseRef implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database of the nodes that no single source executes: they run in this engine. It has a
     * database of its own, with no mappings, so that its nodes can still print their SQL.
     */
    public static final GQDatabaseRef UNITYJDBC_DBREF = new GQDatabaseRef(
        new AnnotatedSourceDatabase("unity", "unity", "unity", "", "", "", '"'), "unity");

    /** The source database */
    private AnnotatedSourceDatabase database;

    /** The name of the database in the query */
    private String name;

    /**
     * Creates a reference to a source database.
     *
     * @param database the source database
     * @param name the name of the database in the query
     */
    public GQDatabaseRef(AnnotatedSourceDatabase database, String name) {
        this.database = database;
        this.name = name;
    }

    /**
     * @return the source database
     */
    public AnnotatedSourceDatabase getDatabase() {
        return database;
    }

    /**
     * @return the name of the database in the query
     */
    public String getName() {
        return name;
    }

    /**
     * Two references are equal when they name the same source database, so that the blocks and
     * subqueries of one statement, which each make their own references, agree on a database.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Compares the database objects by identity, not with equals; a reference with no database
        // equals only itself.
        return obj instanceof GQDatabaseRef && database != null
            && database == ((GQDatabaseRef) obj).database;
    }

    /**
     * @return a hash code consistent with equals
     */
    public int hashCode() {
        // identityHashCode matches the identity test in equals; with no database, the object's own
        // hash keeps it equal only to itself.
        return database == null ? super.hashCode() : System.identityHashCode(database);
    }
}
