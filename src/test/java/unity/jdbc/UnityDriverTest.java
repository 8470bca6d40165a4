/*
 * Runs each main use of the virtual-database driver as a JDBC client would, on the connection, URL
 * and helpers inherited from ExampleSources. The helpers return rows as lists of strings, each
 * row's values joined by "|", and return plans as lists of operations, so each assertion compares
 * a whole result. The example data can be read off the assertions. The hr source holds dept and
 * emp, with emp ids 1 to 4 (Ann, Bob, Cy and Dee). The proj source holds proj and task: projects
 * X, Y and Z with leads 1, 3 and 9, and three tasks. Several tests change the sources' tables or
 * schema.
 */
package unity.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import unity.annotation.GlobalSchema;

/**
 * The uses of the virtual-database driver, each run as a JDBC client runs it on the example.
 */
public class UnityDriverTest extends ExampleSources {

    /** The sources file gives the schema of both sources */
    @Test
    public void connectsToTheSourcesFile() throws Exception {
        // The cast is needed because getGlobalSchema belongs to the driver's connection, not to
        // java.sql.Connection; the schema keeps one database per source, found by name.
        GlobalSchema gs = ((UnityConnection) con).getGlobalSchema();
        assertEquals(Arrays.asList("hr", "proj"), Arrays.asList(gs.getDB("hr").getDatabaseName(), gs.getDB("proj").getDatabaseName()));
        // DriverManager picks a driver by URL, so this shows that UnityDriver is registered and
        // accepts the example URL.
        assertTrue(DriverManager.getDriver(URL) instanceof UnityDriver);
    }

    /** A query on one source is sent to it whole */
    @Test
    public void pushesAQueryOnOneSourceDown() throws Exception {
        // Every table and clause here belongs to hr, so grouping, HAVING and sorting all go to
        // that source. Dept 1 has one employee above 3500, earning 5000.00; dept 2 has two, with
        // 4500.00 the highest.
        String sql = "SELECT dept, COUNT(*), MAX(salary) FROM emp WHERE salary > 3500 GROUP BY dept HAVING COUNT(*) > 0 ORDER BY dept";
        assertEquals(Arrays.asList("1|1|5000.00", "2|2|4500.00"), rows(sql));
        // The plan is a single scan of hr, with no operation added by the engine.
        assertEquals(Arrays.asList("RESULTSET SCAN hr"), plan(sql));
    }

    /** A join across the sources is done by the engine */
    @Test
    public void joinsAcrossSources() throws Exception {
        String sql = "SELECT e.name, p.pname FROM emp e JOIN proj p ON e.id = p.lead ORDER BY p.pname";
        assertEquals(Arrays.asList("Ann|X", "Cy|Y"), rows(sql));
        // Each source is scanned on its own and the engine joins the two results by hashing; only
        // Ann and Cy lead a project.
        assertTrue(plan(sql).containsAll(Arrays.asList("DYNAMIC HASH JOIN", "RESULTSET SCAN hr", "RESULTSET SCAN proj")));
    }

    /** A prepared statement is run again with another parameter */
    @Test
    public void bindsParameters() throws Exception {
        PreparedStatement ps = con.prepareStatement("SELECT e.name FROM emp e JOIN proj p ON e.id = p.lead WHERE p.budget > ?");
        // The joined budgets are 100.0 and 250.5, so 90 keeps both leads and 200 keeps only Cy.
        // Reusing the statement shows that the new value replaces the old one without preparing
        // again.
        ps.setDouble(1, 90);
        assertEquals(Arrays.asList("Ann", "Cy"), rows(ps.executeQuery()));
        ps.setDouble(1, 200);
        assertEquals(Arrays.asList("Cy"), rows(ps.executeQuery()));
    }

    /** Updates go to the source that owns the table */
    @Test
    public void routesUpdatesToTheirSource() throws Exception {
        assertEquals(1, update("INSERT INTO dept VALUES (3, 'Ops')"));
        // Project 1 has two tasks, whose hours go from 10 and 30 to 11 and 31.
        assertEquals(2, update("UPDATE task SET hours = hours + 1 WHERE proj = 1"));
        assertEquals(1, update("DELETE FROM task WHERE id = 3"));
        // Dept 1 already exists, so the UPSERT overwrites its name and counts one row.
        assertEquals(1, update("UPSERT INTO dept (id, name) VALUES (1, 'Sales2')"));
        try (Connection hr = hr(); Connection proj = proj()) {
            assertEquals(Arrays.asList("1|Sales2", "2|Research", "3|Ops"), rows(hr.createStatement().executeQuery("SELECT * FROM dept ORDER BY id")));
            assertEquals(Arrays.asList("1|11", "2|31"), rows(proj.createStatement().executeQuery("SELECT id, hours FROM task ORDER BY id")));
        }
    }

    /** A view is created and queried; indexes and a table are made and dropped on their source */
    @Test
    public void createsViewsAndIndexes() throws Exception {
        // The view joins both sources and is kept by the driver; the WHERE below filters on the
        // view's own columns.
        update("CREATE VIEW leads AS SELECT e.name, p.pname, p.budget FROM emp e JOIN proj p ON e.id = p.lead");
        assertEquals(Arrays.asList("Cy|250.5"), rows("SELECT name, budget FROM leads WHERE budget > 150"));
        update("CREATE INDEX idx_title ON task (title)");
        try (Connection proj = proj()) {
            // The index is looked up with upper-case names, the case the source stores unquoted
            // names in.
            assertTrue(proj.getMetaData().getIndexInfo(null, "PUBLIC", "TASK", false, false).next());
        }
        update("DROP INDEX idx_title ON task");
        update("DROP TABLE task");
        try (Connection proj = proj()) {
            assertFalse(proj.getMetaData().getTables(null, "PUBLIC", "TASK", null).next());
        }
        // After DROP TABLE, the driver's own metadata must stop listing TASK as well, so its
        // schema follows the source.
        assertFalse(con.getMetaData().getTables(null, null, "TASK", null).next());
    }

    /** EXPLAIN gives the plan with its costs */
    @Test
    public void explainsAPlan() throws Exception {
        // The first EXPLAIN row is the top operation: one scan whose description carries the
        // pushed WHERE, with qualified upper-case names.
        ResultSet rs = con.createStatement().executeQuery("EXPLAIN SELECT name FROM emp WHERE id = 1");
        assertTrue(rs.next());
        assertEquals("RESULTSET SCAN", rs.getString("operation"));
        assertTrue(rs.getString("description").contains("WHERE PUBLIC.EMP.ID = 1"));
        assertTrue(rs.getDouble("cost") > 0);
    }

    /** A native query goes to the source as written */
    @Test
    public void passesANativeQueryThrough() throws Exception {
        // A statement starting with #np is not parsed by the driver; the quoted text runs on the
        // source named first.
        assertEquals(Arrays.asList("Ann"), rows("#np('hr', 'select name from emp where id = 1', 1)"));
    }

    /** The schema's tables, columns and keys, and a result's columns */
    @Test
    public void describesSchemaAndResults() throws Exception {
        DatabaseMetaData md = con.getMetaData();
        // Tables come back ordered by database, schema and name, across both sources.
        assertEquals(Arrays.asList("hr|PUBLIC|DEPT", "hr|PUBLIC|EMP", "proj|PUBLIC|PROJ", "proj|PUBLIC|TASK"), tables(md));
        ResultSet pk = md.getPrimaryKeys(null, null, "EMP");
        assertTrue(pk.next());
        assertEquals("ID", pk.getString("COLUMN_NAME"));
        ResultSet fk = md.getImportedKeys(null, null, "TASK");
        assertTrue(fk.next());
        // TASK's column PROJ refers to table PROJ; the key comes from the proj source's metadata.
        assertEquals("PROJ|PROJ", fk.getString("PKTABLE_NAME") + "|" + fk.getString("FKCOLUMN_NAME"));
        ResultSetMetaData rsmd = con.createStatement().executeQuery("SELECT e.name AS n, p.budget FROM emp e JOIN proj p ON e.id = p.lead").getMetaData();
        // The alias n keeps its case as written, while the unaliased column gets the upper-case
        // name BUDGET.
        assertEquals("n|" + Types.VARCHAR + "|BUDGET|" + Types.DOUBLE, rsmd.getColumnLabel(1) + "|" + rsmd.getColumnType(1) + "|" + rsmd.getColumnLabel(2) + "|" + rsmd.getColumnType(2));
    }

    /**
     * Keeps the first three columns of each getTables row, which JDBC fixes as TABLE_CAT,
     * TABLE_SCHEM and TABLE_NAME. split takes a regular expression, so the bar is escaped.
     */
    private static List<String> tables(DatabaseMetaData md) throws Exception {
        List<String> t = new ArrayList<String>();
        for (String row : rows(md.getTables(null, null, "%", null))) {
            String[] v = row.split("\\|");
            t.add(v[0] + "|" + v[1] + "|" + v[2]);
        }
        return t;
    }

    /** The schema is exported, a source re-read from its database, databases removed and added */
    @Test
    public void managesTheSchema() throws Exception {
        GlobalSchema gs = ((UnityConnection) con).getGlobalSchema();
        try (Connection hr = hr()) {
            hr.createStatement().execute("CREATE TABLE bonus (id INTEGER PRIMARY KEY, amount INTEGER)");
        }
        // The driver sees the table created above only after updateSource re-reads hr's schema.
        // The next assertion shows that EMP's foreign keys survive the re-read.
        gs.updateSource("hr");
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM bonus"));
        assertTrue(con.getMetaData().getImportedKeys(null, null, "EMP").next());
        // The exported XML is kept so that the database can be added back from it after
        // removeDatabase.
        String proj = gs.exportSchema("proj");
        assertTrue(gs.exportSources().contains("<SCHEMA>proj.xml</SCHEMA>"));
        gs.removeDatabase("proj");
        assertNull(gs.getDB("proj"));
        // Re-adding proj from the saved schema must restore both its data (3 tasks) and PROJ's
        // exported keys.
        gs.addDatabase("proj.xml", "sa", "", "org.h2.Driver", "jdbc:h2:mem:proj;INIT=RUNSCRIPT FROM 'example/proj.sql'", proj);
        assertEquals(Arrays.asList("3"), rows("SELECT COUNT(*) FROM task"));
        assertTrue(con.getMetaData().getExportedKeys(null, null, "PROJ").next());
    }

    /** The cache settings make the driver's cache; nothing is kept in it as written */
    @Test
    public void setsUpTheCache() throws Exception {
        UnityConnection c = (UnityConnection) DriverManager.getConnection(URL + "?cache=true&cachetime=60000");
        assertEquals(UnityConnection.RW_CACHE, c.getCacheType());
        rows(c.createStatement().executeQuery("SELECT * FROM dept"));
        // Even after the query has run, getCache gives null for its text, so nothing was stored.
        assertNull(c.getCache("SELECT * FROM dept"));
        c.close();
    }

    /** DOUBLE(x) is the user function F_Double, run by the engine */
    @Test
    public void runsAUserFunction() throws Exception {
        // The engine applies the function to each joined row: budgets 100.0 and 250.5 give 200.0
        // and 501.0.
        assertEquals(Arrays.asList("200.0", "501.0"), rows("SELECT DOUBLE(p.budget) FROM emp e JOIN proj p ON e.id = p.lead ORDER BY p.budget"));
    }

    /** The driver's properties, version, trial limits and debug log */
    @Test
    public void tellsAboutItself() throws Exception {
        Driver d = DriverManager.getDriver(URL);
        DriverPropertyInfo[] info = d.getPropertyInfo(URL, new Properties());
        assertEquals("debug", info[0].name);
        assertEquals("4.3", d.getMajorVersion() + "." + d.getMinorVersion());
        assertTrue(UnityDriver.isTrial());
        assertEquals(UnityDriver.DRIVER_NAME + " Trial Server 4.3.135", UnityDriver.getVersion());
        assertEquals("No license", ((UnityDriver) d).getLicense());
        File log = tmp.newFile("unity.log");
        // debug=true with a log file makes the driver write its trace there while the query below
        // runs.
        Connection c = DriverManager.getConnection(URL + "?debug=true&log=" + log);
        try {
            rows(c.createStatement().executeQuery("SELECT name FROM dept"));
        } finally {
            // DEBUG and out are static, so they are reset here, or later tests in the same JVM
            // would keep logging. Closing out also flushes the log before it is read.
            UnityDriver.DEBUG = false;
            UnityDriver.out.close();
            UnityDriver.out = null;
            c.close();
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Getting connection for database: hr"));
    }
}
