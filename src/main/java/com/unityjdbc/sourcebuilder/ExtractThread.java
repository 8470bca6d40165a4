/*
 * Reads a source database's schema over JDBC on a thread of its own and builds an
 * AnnotatedSourceDatabase from it. run loads the driver class if one is given and opens a
 * connection. It passes that connection's DatabaseMetaData to extract, which lists the tables and
 * views. For each table, readColumns fills the columns and readKeys fills the primary and foreign
 * keys. run always marks the shared ExtractStatus complete in its finally block. A caller should
 * therefore wait for isComplete before calling getDatabase, which rethrows the captured failure or
 * returns the result.
 */
package com.unityjdbc.sourcebuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.annotation.SourceKey;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * Extracts the schema of a source database through JDBC DatabaseMetaData: its tables and views,
 * their columns, primary keys and foreign keys. The status is marked complete when it ends; on an
 * error getDatabase throws it.
 */
public class ExtractThread extends Thread {

    /**
     * Shared with the caller, which polls it to learn when run has finished.
     */
    private final ExtractStatus status;
    private final String driverClass, url, user, password, databaseName, schema;
    private final String tableInclude, tableExclude, catalogInclude;
    /**
     * Set by run only when extraction succeeds; read by getDatabase.
     */
    private AnnotatedSourceDatabase database;
    /**
     * Holds any exception from run, including a missing driver class or a failed connection;
     * getDatabase throws it in preference to returning the database.
     */
    private SQLException error;

    /**
     * Creates the extraction of a source.
     * @param schema the JDBC schema to read (null or "" for all)
     * @param tableInclude the JDBC name pattern of the tables to read (null for all)
     * @param tableExclude the JDBC name pattern of the tables to leave out (null for none)
     * @param catalogInclude the catalog to read (null for all)
     * @param mode callers pass 1; no other mode is defined
     */
    public ExtractThread(ExtractStatus status, String driverClass, String url, String user, String password, String databaseName, String schema,
            String tableInclude, String tableExclude, String catalogInclude, int mode) {
        this.status = status;
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
        this.databaseName = databaseName;
        this.schema = schema;
        this.tableInclude = tableInclude;
        this.tableExclude = tableExclude;
        this.catalogInclude = catalogInclude;
    }

    /** Returns the database extracted.
     * @throws SQLException the error on which the extraction failed */
    public AnnotatedSourceDatabase getDatabase() throws SQLException {
        if (error != null) throw error;
        return database;
    }

    public void run() {
        try {
            // A null or empty driver class skips loading, and DriverManager then uses whichever
            // drivers are already registered.
            if (driverClass != null && !driverClass.equals("")) Class.forName(driverClass);
            // try-with-resources closes the connection once all metadata has been read, and also
            // on failure.
            try (Connection con = DriverManager.getConnection(url, user, password)) {
                database = extract(con.getMetaData());
            }
        } catch (Exception e) {
            // Checked and runtime exceptions alike become one SQLException that names the database
            // and URL and keeps the original as its cause.
            error = new SQLException("Unable to extract the schema of " + databaseName + " from " + url + ": " + e, e);
        } finally {
            // In finally so the status is completed on success and on failure; without it a
            // polling caller would wait forever after an error.
            status.setComplete();
        }
    }

    private AnnotatedSourceDatabase extract(DatabaseMetaData md) throws SQLException {
        String quote = md.getIdentifierQuoteString();
        // A null quote string becomes empty, and trimming turns JDBC's single-space answer for "no
        // quoting" into empty too; anything that is not exactly one character then falls back to a
        // double quote.
        quote = quote == null ? "" : quote.trim();
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase(databaseName, catalogInclude, md.getDatabaseProductName(), md.getDatabaseProductVersion(),
                url, driverClass, quote.length() == 1 ? quote.charAt(0) : '"');
        db.setUserId(user);
        db.setPassword(password);
        db.setSchema(schema);
        db.setTableInclude(tableInclude);
        db.setTableExclude(tableExclude);
        db.setCatalogInclude(catalogInclude);
        // Called after all the setters above, so whatever getDatabaseId reads from db is already
        // in place.
        db.setDatabaseId(DatabaseMapping.getDatabaseId(db));
        // An empty schema is treated like null, which JDBC takes as not narrowing the search by
        // schema.
        String schemaPattern = schema == null || schema.equals("") ? null : schema;
        // The exclude pattern is a JDBC name pattern converted to a Java regular expression; the
        // (?i) prefix makes it case-insensitive, whereas the include pattern goes to the driver
        // unchanged.
        String exclude = tableExclude == null ? null : "(?i)" + StringFunc.convertSQLPatternToJavaPattern(tableExclude);

        // Tables are collected first and read in detail only after the getTables result set has
        // closed, so only one metadata result set is open at a time.
        ArrayList<AnnotatedSourceTable> tables = new ArrayList<AnnotatedSourceTable>();
        // A null include becomes %, which matches every name; only the TABLE and VIEW types are
        // listed.
        try (ResultSet rs = md.getTables(catalogInclude, schemaPattern, tableInclude == null ? "%" : tableInclude, new String[]{"TABLE", "VIEW"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                // String.matches needs the regex to match the whole table name, not just part of
                // it.
                if (exclude != null && name.matches(exclude)) continue;
                tables.add(new AnnotatedSourceTable(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name, rs.getString("TABLE_TYPE"), null, null));
            }
        }
        for (AnnotatedSourceTable t : tables) {
            // Columns are read before keys because readKeys looks up key columns among the fields
            // that readColumns added.
            readColumns(md, t);
            readKeys(md, t);
            t.setParentDatabase(db);
            db.addTable(t);
        }
        return db;
    }

    private void readColumns(DatabaseMetaData md, AnnotatedSourceTable t) throws SQLException {
        // % asks for every column of the table.
        try (ResultSet rs = md.getColumns(t.getCatalogName(), t.getSchemaName(), t.getTableName(), "%")) {
            while (rs.next()) {
                // The table name is a pattern, so other tables may match it.
                if (!t.getTableName().equals(rs.getString("TABLE_NAME"))) continue;
                // Integer columns that are SQL NULL, such as DECIMAL_DIGITS for a text column,
                // come back from getInt as 0.
                t.addField(new AnnotatedSourceField(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), t.getTableName(), rs.getString("COLUMN_NAME"),
                        rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NUM_PREC_RADIX"),
                        rs.getInt("NULLABLE"), rs.getString("REMARKS"), rs.getString("COLUMN_DEF"), rs.getInt("CHAR_OCTET_LENGTH"),
                        rs.getInt("ORDINAL_POSITION"), rs.getString("IS_NULLABLE"), t));
            }
        }
    }

    /**
     * Key columns are looked up among t's fields by their name after StringFunc.delimitName, and
     * the same lookup is used for primary and foreign keys.
     */
    private void readKeys(DatabaseMetaData md, AnnotatedSourceTable t) throws SQLException {
        // Keyed by KEY_SEQ so the key's fields come out in key order, whatever order the driver
        // returns rows in; rows with KEY_SEQ 2 and then 1 give the field of sequence 1 first.
        TreeMap<Integer, SourceField> pkFields = new TreeMap<Integer, SourceField>();
        String pkName = null;
        try (ResultSet rs = md.getPrimaryKeys(t.getCatalogName(), t.getSchemaName(), t.getTableName())) {
            while (rs.next()) {
                pkFields.put(rs.getInt("KEY_SEQ"), t.getField(StringFunc.delimitName(rs.getString("COLUMN_NAME"))));
                // Every row of a table's single primary key carries the same name, so keeping the
                // last one read is enough.
                pkName = rs.getString("PK_NAME");
            }
        }
        // A table with no primary key rows gets no primary key set.
        if (!pkFields.isEmpty()) {
            // A driver that reports no key name gets PK_ followed by the table name, for example
            // PK_orders.
            AnnotatedSourceKey pk = new AnnotatedSourceKey(new ArrayList<SourceField>(pkFields.values()), SourceKey.PRIMARY_KEY, pkName == null ? "PK_" + t.getTableName() : pkName);
            pk.setTable(t);
            t.setPrimaryKey(pk);
        }
        // Foreign keys by name, each with its columns in key order.
        LinkedHashMap<String, TreeMap<Integer, String>> fkColumns = new LinkedHashMap<String, TreeMap<Integer, String>>();
        // The referenced table of each foreign key; insertion order keeps the keys in the order
        // they were first seen.
        LinkedHashMap<String, String> fkTables = new LinkedHashMap<String, String>();
        try (ResultSet rs = md.getImportedKeys(t.getCatalogName(), t.getSchemaName(), t.getTableName())) {
            while (rs.next()) {
                String toTable = rs.getString("PKTABLE_NAME");
                String name = rs.getString("FK_NAME");
                // An unnamed key gets FK_, the referenced table, an underscore and this table, for
                // example FK_customer_orders for orders referencing customer.
                if (name == null) name = "FK_" + toTable + "_" + t.getTableName();
                fkTables.put(name, toTable);
                // computeIfAbsent starts the column map on a key's first row; later rows of the
                // same key add their columns by KEY_SEQ.
                fkColumns.computeIfAbsent(name, k -> new TreeMap<Integer, String>()).put(rs.getInt("KEY_SEQ"), rs.getString("FKCOLUMN_NAME"));
            }
        }
        for (String name : fkTables.keySet()) {
            // The TreeMap values give the column names in key sequence order, and the field list
            // below follows that same order.
            ArrayList<String> columns = new ArrayList<String>(fkColumns.get(name).values());
            ArrayList<SourceField> fields = new ArrayList<SourceField>();
            for (String c : columns) fields.add(t.getField(StringFunc.delimitName(c)));
            t.getForeignKeys().add(new AnnotatedSourceForeignKey(t, fields, columns, name, fkTables.get(name)));
        }
    }
}
