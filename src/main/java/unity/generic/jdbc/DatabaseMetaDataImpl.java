/*
 * Implements JDBC DatabaseMetaData over the annotated schema of the source databases. Catalog
 * queries all go through getTables, which walks getSourceDatabases, filters each database by
 * getCatalogName and each table by schema and name patterns through matches. The public methods
 * turn the chosen tables into row lists and pass them to result, which sorts them and wraps them
 * in a LocalResultSet of INTEGER and VARCHAR columns. Subclasses change the scope by overriding
 * getSourceDatabases and getCatalogName. The other methods give fixed capability answers, empty
 * result sets, or values read from the driver and the server connection.
 */
package unity.generic.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.annotation.SourceView;
import unity.engine.IServerConnection;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityDriver;

/**
 * Database metadata read from the schema of the sources: the tables, columns, primary keys and
 * foreign keys of each SourceDatabase, returned as in-memory result sets. A web driver has the one
 * database of its server connection; subclasses may present several (getSourceDatabases). The
 * capabilities reported are those of the query engine, which runs what a source cannot, and the
 * data is read-only.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

    /** Columns of the foreign key result sets. */
    private static final String KEY_COLUMNS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
            + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,#KEY_SEQ,#UPDATE_RULE,#DELETE_RULE,FK_NAME,PK_NAME,"
            + "#DEFERRABILITY";

    /** Catalog name reported for the tables (TABLE_CAT). */
    protected String CATALOG;

    /** Connection this metadata belongs to. */
    protected Connection conn;

    /** Connection to the server of a web driver. */
    protected IServerConnection serverConnection;

    /** Driver that made the connection. */
    protected Driver driver;

    /**
     * Creates the metadata of a connection.
     *
     * @param conn connection the metadata belongs to
     * @param serverConnection connection to the server whose database is described
     * @param driver driver that made the connection
     */
    public DatabaseMetaDataImpl(Connection conn, IServerConnection serverConnection, Driver driver) {
        // The references are stored as given: serverConnection must be non-null for
        // getSourceDatabases, getURL, getUserName and the product methods, and driver for the
        // version methods.
        this.conn = conn;
        this.serverConnection = serverConnection;
        this.driver = driver;
    }

    /**
     * Returns the source databases described: the database of the server connection.
     *
     * @return the source databases
     */
    protected ArrayList<SourceDatabase> getSourceDatabases() {
        // Built anew on each call, so every metadata query sees whatever database the server
        // connection holds at that moment.
        ArrayList<SourceDatabase> databases = new ArrayList<SourceDatabase>(1);
        SourceDatabase db = serverConnection.getDatabase();
        // A connection without a database gives an empty list, and every catalog query then
        // returns no rows.
        if (db != null) {
            databases.add(db);
        }
        return databases;
    }

    /**
     * Returns the catalog name reported for the tables of a source database: CATALOG.
     *
     * @param db source database
     * @return the catalog name, or null
     */
    protected String getCatalogName(SourceDatabase db) {
        // One name for every database; CATALOG has no initializer here, so it stays null unless
        // set. A null name counts as empty in getTables and is left out of getCatalogs.
        return CATALOG;
    }

    /**
     * Returns whether a value matches a JDBC search pattern ('%' any text, '_' any character, '\'
     * escapes). A null pattern matches everything. Case is ignored.
     */
    private static boolean matches(String pattern, String value) {
        if (pattern == null) {
            return true;
        }
        // Builds a regular expression one character at a time, quoting each literal so characters
        // such as '.' or '$' in a name are not read as regex syntax.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal; a trailing backslash with nothing
            // after it falls to the last branch and matches a backslash. Example: pattern A\_B%
            // matches "A_BC" but not "AXBC".
            if (c == '\\' && i + 1 < pattern.length()) {
                // The pre-increment consumes the escaped character, so the loop does not see it
                // again.
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks as well. A null value is matched as empty text, so
        // % and a null pattern match it, but _ does not.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(value == null ? "" : value).matches();
    }

    /**
     * Returns the tables matching a catalog name (null: any, "": none) and schema and table name
     * patterns, each with the catalog name of its database.
     */
    private LinkedHashMap<SourceTable, String> getTables(String catalog, String schemaPattern, String tablePattern) {
        // LinkedHashMap keeps databases and tables in the order found and, keyed by the
        // SourceTable, holds each table once; if the same table comes under two databases, the
        // later catalog name wins.
        LinkedHashMap<SourceTable, String> tables = new LinkedHashMap<SourceTable, String>();
        for (SourceDatabase db : getSourceDatabases()) {
            String cat = getCatalogName(db);
            // The catalog is compared for equality ignoring case, not as a pattern; a null catalog
            // name counts as empty, so "" selects exactly the databases whose getCatalogName is
            // null or empty.
            if (catalog != null && !catalog.equalsIgnoreCase(cat == null ? "" : cat)) {
                continue;
            }
            for (SourceTable table : db.getSourceTables().values()) {
                // Both patterns must match; a table with a null schema name passes only a null
                // pattern or one like % that matches empty text.
                if (matches(schemaPattern, table.getSchemaName()) && matches(tablePattern, table.getTableName())) {
                    tables.put(table, cat);
                }
            }
        }
        return tables;
    }

    /**
     * Copies the values into a mutable list, one element per result column, in column order.
     */
    private static ArrayList<Object> row(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    /**
     * Builds an in-memory result set. The columns are listed comma-separated; a name starting with
     * '#' is an INTEGER column, the others are VARCHAR. The rows are sorted on the columns of keys.
     */
    private static ResultSet result(String columns, ArrayList<ArrayList<Object>> rows, int... keys) {
        // Sorts the caller's list in place. keys are column indexes compared in turn: nulls sort
        // before any value, Integer values compare numerically and all others by their toString
        // text, case-sensitively. With no keys every pair compares equal and List.sort, being
        // stable, keeps insertion order.
        rows.sort((a, b) -> {
            for (int k : keys) {
                Object x = a.get(k), y = b.get(k);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x instanceof Integer
                        ? ((Integer) x).compareTo((Integer) y) : x.toString().compareTo(y.toString());
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        // The column count comes from this list, so every row must carry that many values in the
        // same order; each caller builds its rows to match its column string.
        String[] names = columns.split(",");
        ArrayList<SourceField> fields = new ArrayList<SourceField>(names.length);
        for (int i = 0; i < names.length; i++) {
            // The '#' marker is stripped before use, so "#KEY_SEQ" gives an INTEGER column named
            // KEY_SEQ. VARCHAR columns get 128 where INTEGER columns get 0, every column passes
            // columnNullable, and i + 1 gives a 1-based index.
            boolean number = names[i].startsWith("#");
            names[i] = number ? names[i].substring(1) : names[i];
            fields.add(new SourceField(null, null, null, names[i], number ? Types.INTEGER : Types.VARCHAR,
                    number ? "INTEGER" : "VARCHAR", number ? 0 : 128, 0, 0, columnNullable, "", null, 0, i + 1, "YES"));
        }
        // names was rewritten in place without the '#' prefixes, so the result set shows the bare
        // column names.
        return new LocalResultSet(rows, names, fields);
    }

    /**
     * Returns an empty result set, for the kinds of metadata the sources have none of.
     */
    private static ResultSet empty() {
        // Zero rows and zero columns, built fresh on each call.
        return new LocalResultSet(new ArrayList<ArrayList<Object>>(), new String[0], new ArrayList<SourceField>());
    }

    /**
     * The TreeSet drops repeated names and sorts the rest; databases whose catalog name is null
     * add no row.
     */
    public ResultSet getCatalogs() throws SQLException {
        TreeSet<String> catalogs = new TreeSet<String>();
        for (SourceDatabase db : getSourceDatabases()) {
            if (getCatalogName(db) != null) {
                catalogs.add(getCatalogName(db));
            }
        }
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (String catalog : catalogs) {
            rows.add(row(catalog));
        }
        // No sort keys are given, since the TreeSet already ordered the names.
        return result("TABLE_CAT", rows);
    }

    /**
     * Schemas come from the tables themselves, so a schema with no tables is never listed; catalog
     * is an exact name and tables are not filtered by name.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        TreeSet<String> seen = new TreeSet<String>();
        for (Map.Entry<SourceTable, String> e : getTables(catalog, schemaPattern, null).entrySet()) {
            String schema = e.getKey().getSchemaName();
            // The seen key joins catalog and schema, so one schema name under two catalogs gives
            // two rows, while repeats within one catalog give one. Tables with a null schema add
            // nothing.
            if (schema != null && seen.add(e.getValue() + "." + schema)) {
                rows.add(row(schema, e.getValue()));
            }
        }
        // Rows are (schema, catalog), so keys 1,0 sort by catalog and then schema; for example
        // ("HR","B") and ("SALES","A") put SALES first.
        return result("TABLE_SCHEM,TABLE_CATALOG", rows, 1, 0);
    }

    public ResultSet getSchemas() throws SQLException {
        // Both filters null: every catalog and every schema that has a table.
        return getSchemas(null, null);
    }

    public ResultSet getTableTypes() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // These are the only two types getTables can produce, added in the order they sort.
        rows.add(row("TABLE"));
        rows.add(row("VIEW"));
        return result("TABLE_TYPE", rows);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (Map.Entry<SourceTable, String> e : getTables(catalog, schemaPattern, tableNamePattern).entrySet()) {
            SourceTable table = e.getKey();
            // A SourceView is reported as VIEW and every other SourceTable as TABLE.
            String type = table instanceof SourceView ? "VIEW" : "TABLE";
            // A null types array means all types. An empty array matches nothing, because the loop
            // never sets wanted. Comparison ignores case, so "table" selects TABLE.
            boolean wanted = types == null;
            for (int i = 0; !wanted && i < types.length; i++) {
                wanted = type.equalsIgnoreCase(types[i]);
            }
            if (wanted) {
                // The six nulls fill REMARKS through REF_GENERATION.
                rows.add(row(e.getValue(), table.getSchemaName(), table.getTableName(), type, null, null, null, null,
                        null, null));
            }
        }
        // Keys 3,0,1,2 sort by TABLE_TYPE, then catalog, schema and name, so all tables come
        // before views.
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                + "SELF_REFERENCING_COL_NAME,REF_GENERATION", rows, 3, 0, 1, 2);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (Map.Entry<SourceTable, String> e : getTables(catalog, schemaPattern, tableNamePattern).entrySet()) {
            SourceTable table = e.getKey();
            // One row for each matching column of each matching table; the final order comes from
            // the sort in result.
            for (SourceField f : table.getSourceFields().values()) {
                if (matches(columnNamePattern, f.getColumnName())) {
                    // BUFFER_LENGTH, SQL_DATA_TYPE, SQL_DATETIME_SUB, the SCOPE columns and
                    // SOURCE_DATA_TYPE are null, and both autoincrement and generated are always
                    // NO. COLUMN_SIZE is taken from getByteSize. The 24 values must keep the order
                    // of the column list passed to result below.
                    rows.add(row(e.getValue(), table.getSchemaName(), table.getTableName(), f.getColumnName(),
                            f.getDataType(), f.getDataTypeName(), f.getByteSize(), null, f.getDecimalDigits(),
                            f.getNumberPrecisionRadix(), f.getNullable(), f.getRemarks(), f.getDefaultValue(), null,
                            null, f.getCharacterOctetLength(), f.getOrdinalPosition(), f.getIsNullable(), null, null,
                            null, null, "NO", "NO"));
                }
            }
        }
        // Keys 0,1,2,16 order by catalog, schema and table, and then by ORDINAL_POSITION within
        // each table.
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,#DATA_TYPE,TYPE_NAME,#COLUMN_SIZE,"
                + "#BUFFER_LENGTH,#DECIMAL_DIGITS,#NUM_PREC_RADIX,#NULLABLE,REMARKS,COLUMN_DEF,#SQL_DATA_TYPE,"
                + "#SQL_DATETIME_SUB,#CHAR_OCTET_LENGTH,#ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,"
                + "SCOPE_TABLE,#SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows, 0, 1, 2, 16);
    }

    /**
     * schema and table reach getTables, so they act as search patterns here, not only as exact
     * names.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        for (Map.Entry<SourceTable, String> e : getTables(catalog, schema, table).entrySet()) {
            SourceTable t = e.getKey();
            SourceKey pk = t.getPrimaryKey();
            // A table without a primary key contributes no rows.
            ArrayList fields = pk == null ? new ArrayList() : pk.getFields();
            for (int i = 0; i < fields.size(); i++) {
                SourceField f = (SourceField) fields.get(i);
                // A null field is skipped but i still advances, so KEY_SEQ keeps each field's
                // place in the key: fields (A, null, C) give KEY_SEQ 1 and 3.
                if (f != null) {
                    rows.add(row(e.getValue(), t.getSchemaName(), t.getTableName(), f.getColumnName(), i + 1,
                            pk.getName()));
                }
            }
        }
        // Sorted on COLUMN_NAME alone, so the rows of several tables interleave by column name.
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,#KEY_SEQ,PK_NAME", rows, 3);
    }

    /**
     * Returns the foreign key columns of the tables matching the foreign key catalog, schema and
     * table that reference a table matching the primary key catalog, schema and table.
     */
    private ArrayList<ArrayList<Object>> getKeys(String pkCatalog, String pkSchema, String pkTable,
            String fkCatalog, String fkSchema, String fkTable) {
        // Collects the referenced tables first, then walks every foreign key of each referencing
        // table and keeps those whose target is among them; containsKey relies on SourceTable's
        // equals and hashCode.
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        LinkedHashMap<SourceTable, String> pkTables = getTables(pkCatalog, pkSchema, pkTable);
        for (Map.Entry<SourceTable, String> e : getTables(fkCatalog, fkSchema, fkTable).entrySet()) {
            SourceTable ft = e.getKey();
            for (Object key : ft.getForeignKeys()) {
                SourceForeignKey fk = (SourceForeignKey) key;
                SourceTable pt = fk.getToSourceTable();
                // Foreign keys with no target table, or a target outside the primary key filter,
                // are skipped.
                if (pt == null || !pkTables.containsKey(pt)) {
                    continue;
                }
                SourceKey pk = pt.getPrimaryKey();
                ArrayList pkFields = pk == null ? new ArrayList() : pk.getFields();
                ArrayList fkFields = fk.getFields();
                // Columns pair by position, the i-th foreign key field with the i-th primary key
                // field. When the foreign key is longer, the extra rows have a null PKCOLUMN_NAME;
                // three foreign fields against a two-field key give null at KEY_SEQ 3.
                for (int i = 0; i < fkFields.size(); i++) {
                    SourceField pf = i < pkFields.size() ? (SourceField) pkFields.get(i) : null;
                    SourceField ff = (SourceField) fkFields.get(i);
                    // Each side's catalog comes from its own getTables map. Update and delete
                    // rules are always importedKeyNoAction and deferrability
                    // importedKeyNotDeferrable.
                    rows.add(row(pkTables.get(pt), pt.getSchemaName(), pt.getTableName(),
                            pf == null ? null : pf.getColumnName(), e.getValue(), ft.getSchemaName(),
                            ft.getTableName(), ff == null ? null : ff.getColumnName(), i + 1, importedKeyNoAction,
                            importedKeyNoAction, fk.getName(), pk == null ? null : pk.getName(),
                            importedKeyNotDeferrable));
                }
            }
        }
        return rows;
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Only the referencing table is filtered; keys 0,1,2,8 order rows by the referenced
        // table's catalog, schema and name, then KEY_SEQ.
        return result(KEY_COLUMNS, getKeys(null, null, null, catalog, schema, table), 0, 1, 2, 8);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Only the referenced table is filtered; keys 4,5,6,8 order rows by the referencing table
        // and then KEY_SEQ.
        return result(KEY_COLUMNS, getKeys(catalog, schema, table, null, null, null), 4, 5, 6, 8);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Both sides are filtered, and rows are ordered as for exported keys: by the referencing
        // table, then KEY_SEQ.
        return result(KEY_COLUMNS, getKeys(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema,
                foreignTable), 4, 5, 6, 8);
    }

    // Metadata the sources do not have: empty result sets.

    public ResultSet getProcedures(String c, String s, String p) throws SQLException { return empty(); }
    public ResultSet getProcedureColumns(String c, String s, String p, String n) throws SQLException { return empty(); }
    public ResultSet getColumnPrivileges(String c, String s, String t, String n) throws SQLException { return empty(); }
    public ResultSet getTablePrivileges(String c, String s, String t) throws SQLException { return empty(); }
    public ResultSet getBestRowIdentifier(String c, String s, String t, int scope, boolean nullable) throws SQLException { return empty(); }
    public ResultSet getVersionColumns(String c, String s, String t) throws SQLException { return empty(); }
    public ResultSet getTypeInfo() throws SQLException { return empty(); }
    public ResultSet getIndexInfo(String c, String s, String t, boolean unique, boolean approximate) throws SQLException { return empty(); }
    public ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException { return empty(); }
    public ResultSet getSuperTypes(String c, String s, String t) throws SQLException { return empty(); }
    public ResultSet getSuperTables(String c, String s, String t) throws SQLException { return empty(); }
    public ResultSet getAttributes(String c, String s, String t, String a) throws SQLException { return empty(); }
    public ResultSet getClientInfoProperties() throws SQLException { return empty(); }
    public ResultSet getFunctions(String c, String s, String f) throws SQLException { return empty(); }
    public ResultSet getFunctionColumns(String c, String s, String f, String n) throws SQLException { return empty(); }
    public ResultSet getPseudoColumns(String c, String s, String t, String n) throws SQLException { return empty(); }

    // The product, the driver and the connection.

    public Connection getConnection() throws SQLException {
        return conn;
    }

    public String getURL() throws SQLException {
        // Read through the server connection on each call, so it reflects the database that
        // connection holds now.
        return serverConnection.getDatabase().getURL();
    }

    public String getUserName() throws SQLException {
        return serverConnection.getUserName();
    }

    public boolean isReadOnly() throws SQLException {
        // Answered by the connection, not by a fixed value here.
        return conn.isReadOnly();
    }

    public String getDatabaseProductName() throws SQLException {
        return serverConnection.getDatabase().getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException {
        return serverConnection.getDatabase().getDatabaseProductVersion();
    }

    public String getDriverName() throws SQLException {
        return UnityDriver.DRIVER_NAME;
    }

    public String getDriverVersion() throws SQLException {
        // Joins the driver's two numbers with a dot; major 4 and minor 2 give "4.2".
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        return driver.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return driver.getMinorVersion();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        // The database version is reported as the driver's own version numbers.
        return getDriverMajorVersion();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return getDriverMinorVersion();
    }

    public int getJDBCMajorVersion() throws SQLException {
        // Fixed at 4.0, not taken from the driver.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    // Names and syntax.

    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * The keyword and function lists are empty, so no names beyond the standard are announced.
     */
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * Backslash is the escape that matches recognises, so a client that escapes '_' with this
     * string gets a literal underscore.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    /**
     * Names are reported as stored as written, yet the patterns in this class still compare names
     * ignoring case.
     */
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Matches how result orders metadata rows, where a null key value sorts before any other
     * value.
     */
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }

    // Queries: what the query engine supports.

    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    /**
     * Reported unsupported, even though the metadata patterns here do accept a backslash escape.
     */
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return true; }
    /**
     * Taken with the two flags around it: left and right outer joins are reported, full outer
     * joins are not.
     */
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
    public boolean supportsSubqueriesInExists() throws SQLException { return true; }
    public boolean supportsSubqueriesInIns() throws SQLException { return true; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return true; }
    public boolean supportsUnionAll() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }

    // Transactions: none.

    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public boolean supportsTransactions() throws SQLException { return false; }
    /**
     * Only TRANSACTION_NONE is accepted, the same level reported as the default; every other level
     * gives false.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

    // Result sets: read-only, forward-only or scroll-insensitive.

    public boolean supportsResultSetType(int type) throws SQLException {
        // Forward-only and scroll-insensitive pass; any value other than TYPE_SCROLL_SENSITIVE,
        // even one that is not a ResultSet constant, returns true.
        return type != ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Both conditions must hold; for example (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) gives
        // false.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Accepts only the value that getResultSetHoldability reports.
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * For every type argument, no change of any kind is reported as visible or detected, in line
     * with read-only results.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }

    // Limits: 0 means no known limit.

    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    /**
     * Answers about the row size limit, which is reported as unknown.
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Both wrapper methods always throw the exception from ResultSetImpl.notSupported, so
        // isWrapperFor cannot be used to test an interface.
        throw ResultSetImpl.notSupported();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw ResultSetImpl.notSupported();
    }
}
