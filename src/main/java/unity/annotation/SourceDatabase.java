/*
 * Holds a source database's settings, its property map and its tables, and declares the two XML
 * exports its subclasses write. Tables live in a map keyed by name. addTable, findTableKey and
 * removeTable are synchronized on the database. Lookups go through CommonMethods.findKey, so a
 * table is found by its map key, by the idHashKey of a name, or by its name plain or delimited.
 * exportXML(File) writes whatever text the subclass's exportXML returns.
 */
package unity.annotation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import unity.util.StringFunc;

/**
 * A source database: its product, connection URL, identifier delimiter and tables.
 * Tables added through this class are keyed by the idHashKey of their name; getTable also finds
 * tables that callers put under other keys.
 */
public abstract class SourceDatabase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Orders databases alphabetically by name. */
    public static Comparator<SourceDatabase> SourceDatabaseNameComparator = new Comparator<SourceDatabase>() {
        public int compare(SourceDatabase d1, SourceDatabase d2) {
            // Case is ignored, so "sales" and "Sales" compare equal; a null database name raises
            // NullPointerException.
            return d1.getDatabaseName().compareToIgnoreCase(d2.getDatabaseName());
        }
    };

    protected String databaseName;
    protected String catalogName;
    protected String databaseProductName;
    protected String databaseProductVersion;
    protected String url;
    protected String javaDriverClassName;
    protected char delimitChar;
    /** The dialect id of the database in DatabaseMapping. */
    protected int databaseId;
    /**
     * Declared as a HashMap but created as a LinkedHashMap, so tables keep the order they were
     * added in, and exports list them that way unless setSourceTables replaces the map.
     */
    protected HashMap<String, SourceTable> sourceTables = new LinkedHashMap<String, SourceTable>();
    /** Extra settings of the database, such as "string_escape_backslash". */
    protected LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * Creates a database. A null product version is kept as "".
     */
    public SourceDatabase(String databaseName, String catalogName, String productName, String productVersion, String url, String javaDriverClassName, char delimitChar) {
        this.databaseName = databaseName;
        this.catalogName = catalogName;
        // A null product name, like a null version, is stored as "".
        this.databaseProductName = productName == null ? "" : productName;
        this.databaseProductVersion = productVersion == null ? "" : productVersion;
        this.url = url;
        this.javaDriverClassName = javaDriverClassName;
        this.delimitChar = delimitChar;
    }

    public String getDatabaseName() { return databaseName; }
    public String getDatabaseProductName() { return databaseProductName; }
    public String getDatabaseProductVersion() { return databaseProductVersion; }
    public char getDelimitChar() { return delimitChar; }
    public int getDatabaseId() { return databaseId; }
    public void setDatabaseId(int databaseId) { this.databaseId = databaseId; }
    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getJavaDriverClassName() { return javaDriverClassName; }
    public void setJavaDriverClassName(String javaDriverClassName) { this.javaDriverClassName = javaDriverClassName; }

    /** Returns a property of the database, or null. */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** Returns the live table map. */
    public HashMap<String, SourceTable> getSourceTables() {
        return sourceTables;
    }

    /** Sets the table map (kept, not copied). */
    public void setSourceTables(HashMap<String, SourceTable> sourceTables) {
        this.sourceTables = sourceTables;
    }

    /**
     * Adds a table under the key of its name. Safe to call from several threads.
     */
    public synchronized void addTable(SourceTable table) {
        // A table whose name gives the same idHashKey as an existing one replaces it, so only the
        // later of the two is kept.
        sourceTables.put(StringFunc.idHashKey(new String[]{table.getTableName()}), table);
    }

    /**
     * Returns the map key of the table with the given name or key, or null. A key matches a table
     * stored under it, or whose name has that key plain or quoted.
     */
    protected synchronized String findTableKey(String name) {
        // Synchronized so that findKey's scan of the map does not overlap with addTable or
        // removeTable on the same database.
        return CommonMethods.findKey(sourceTables, name, SourceTable::getTableName);
    }

    /** Returns the table with the given name or key, or null. */
    public SourceTable getTable(String name) {
        // Resolving the key first lets any name form that findKey accepts return the table stored
        // under its map key.
        String key = findTableKey(name);
        return key == null ? null : sourceTables.get(key);
    }

    /** Removes the table with the given name or key, if there is one. */
    public synchronized void removeTable(String name) {
        String key = findTableKey(name);
        // A name that matches nothing leaves the map unchanged.
        if (key != null) sourceTables.remove(key);
    }

    /** Returns the DATABASE element of this database for a sources file. */
    public abstract String exportSourceXML();

    /** Returns the schema file text of this database. */
    public abstract String exportXML();

    /**
     * Writes the schema file text of this database to the file, in UTF-8.
     */
    public void exportXML(File file) throws IOException {
        // The text is built before the file is opened, so an exportXML that throws leaves an
        // existing file untouched; otherwise Files.write creates or truncates the file.
        Files.write(file.toPath(), exportXML().getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Database: " + databaseName + " (" + databaseProductName + " " + databaseProductVersion + ")\n");
        for (SourceTable t : sourceTables.values()) sb.append(t);
        return sb.toString();
    }
}
