/*
 * Adds login, extraction and schema-file settings to a source database and writes the database in
 * two forms. exportSourceXML gives the DATABASE entry of a sources file, which points at the
 * schema file. exportXML gives the schema file's own XSPEC text, and updateSchemaFile writes that
 * text to the file. Both build their lines with CommonMethods.element, which escapes values.
 * exportXML leaves out unset settings, while exportSourceXML writes every tag. SAXHandler reads
 * the exportXML text back, so its tag names must stay in step with the cases there.
 */
package unity.annotation;

import java.io.File;
import java.io.IOException;

/**
 * A source database as the virtual database uses it: the schema with its connection settings,
 * its schema file and the settings used to extract the schema again from the source.
 */
public class AnnotatedSourceDatabase extends SourceDatabase {

    private static final long serialVersionUID = 1L;

    /**
     * Both are written to USER and PASSWORD in the sources entry and to userId and password in the
     * schema file; null gives an empty tag in the first and no element in the second.
     */
    protected String userId;
    protected String password;
    /** The JDBC schema the source's tables are extracted from (SYSTEM_SCHEMA). */
    protected String schema;
    /** The schema file name as written in the sources file. */
    protected String schemaFile;
    /** The JDBC table name pattern of the tables to extract (null for all). */
    protected String tableInclude;
    /** The JDBC table name pattern of the tables to leave out (null for none). */
    protected String tableExclude;
    /** The catalog to extract from (null for all). */
    protected String catalogInclude;

    /**
     * Creates a database. A null product version is kept as "".
     */
    public AnnotatedSourceDatabase(String databaseName, String catalogName, String productName, String productVersion, String url, String javaDriverClassName, char delimitChar) {
        super(databaseName, catalogName, productName, productVersion, url, javaDriverClassName, delimitChar);
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = schema; }
    public String getSchemaFile() { return schemaFile; }
    public void setSchemaFile(String schemaFile) { this.schemaFile = schemaFile; }
    public String getTableInclude() { return tableInclude; }
    public String getTableExclude() { return tableExclude; }
    public String getCatalogInclude() { return catalogInclude; }
    public void setTableInclude(String tableInclude) { this.tableInclude = tableInclude; }
    public void setTableExclude(String tableExclude) { this.tableExclude = tableExclude; }
    public void setCatalogInclude(String catalogInclude) { this.catalogInclude = catalogInclude; }

    /**
     * Writes the schema file text to the schema file.
     */
    public void updateSchemaFile() throws IOException {
        // schemaFile must be set; a null name makes new File throw NullPointerException, and a
        // relative name resolves against the working directory.
        exportXML(new File(schemaFile));
    }

    /**
     * Returns the DATABASE element of this database for a sources file, or "" for a database that
     * has no schema file (such as the database of the views), which a sources file cannot name.
     */
    public String exportSourceXML() {
        if (schemaFile == null || schemaFile.equals("")) return "";
        // Every tag is written, empty if unset: a tag left out would take the previous DATABASE's value.
        String in = "    ";
        // SCHEMA needs no nonNull call because the guard above has already returned for a null or
        // empty name; the sources entry carries only the file name, not the tables.
        return "  <DATABASE>\n" + CommonMethods.element(in, "URL", nonNull(url)) + CommonMethods.element(in, "USER", nonNull(userId))
                + CommonMethods.element(in, "PASSWORD", nonNull(password)) + CommonMethods.element(in, "DRIVER", nonNull(javaDriverClassName))
                + CommonMethods.element(in, "SCHEMA", schemaFile) + CommonMethods.element(in, "SYSTEM_SCHEMA", nonNull(schema)) + "  </DATABASE>\n";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the schema file text: the database settings, then its tables.
     */
    public String exportXML() {
        String in = "  ";
        // The initial capacity of 10000 is only a sizing hint; the builder grows as needed.
        StringBuilder sb = new StringBuilder(10000);
        sb.append("<XSPEC>\n");
        sb.append(CommonMethods.element(in, "databaseName", databaseName));
        sb.append(CommonMethods.element(in, "databaseProductName", databaseProductName));
        sb.append(CommonMethods.element(in, "databaseProductVersion", databaseProductVersion));
        sb.append(CommonMethods.element(in, "databaseId", databaseId));
        // The char is boxed and written through toString, so a delimiter of '"' is written as
        // &quot; in the file.
        sb.append(CommonMethods.element(in, "delimitChar", delimitChar));
        sb.append(CommonMethods.element(in, "url", url));
        sb.append(CommonMethods.element(in, "javaDriverClassName", javaDriverClassName));
        // Unlike in the sources entry, unset settings are simply omitted here, because element
        // returns "" for null.
        sb.append(CommonMethods.element(in, "userId", userId));
        sb.append(CommonMethods.element(in, "password", password));
        sb.append(CommonMethods.element(in, "tableInclude", tableInclude));
        sb.append(CommonMethods.element(in, "tableExclude", tableExclude));
        sb.append(CommonMethods.element(in, "catalogInclude", catalogInclude));
        // Properties come after the settings and before the tables; a property whose value is null
        // is written as the text "null" through String.valueOf.
        sb.append(CommonMethods.properties(in, properties));
        // Tables appear in the table map's iteration order, which is insertion order for the
        // LinkedHashMap that the base class creates.
        for (SourceTable t : sourceTables.values()) sb.append(t.toXML());
        sb.append("</XSPEC>\n");
        return sb.toString();
    }
}
