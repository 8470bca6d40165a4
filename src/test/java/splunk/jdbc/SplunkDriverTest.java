/*
 * Checks the Splunk JDBC driver through DriverManager. The data it sees comes from the folder
 * named by the splunk.data system property. connect sets that property before opening one shared
 * connection, which rebuilds its schema file in a class-wide temporary folder, and close clears it
 * again. Tests run SQL on that connection, flatten the rows with '|' and compare them with
 * expected lists. They cover schema building and loading, CSV jobs and JSON exports, fallback to
 * the engine, prepared statements, metadata, filter translation and closing. One test points the
 * property at another folder for a while and restores it in finally, so later tests still see the
 * example data.
 */
package splunk.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unity.generic.jdbc.DriverImpl;

/**
 * The Splunk driver through DriverManager, over the Splunk stand-in and its example data
 * (stubs/splunk/data): the schema, SELECT (CSV job, JSON export, fallback to the engine),
 * PreparedStatement and DatabaseMetaData.
 */
public class SplunkDriverTest {
    /**
     * This is the name of the system property that names the data folder the connections read.
     */
    private static final String DATA = "splunk.data";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Connection conn;

    @BeforeClass
    public static void connect() throws Exception {
        // The path is made absolute so it does not depend on the working directory, and it must be
        // set before the first connection is opened.
        System.setProperty(DATA, new File("stubs/splunk/data").getAbsolutePath());
        // rebuildschema=true writes splunk.xml from the server's indexes and saved searches.
        // closingTheConnectionClosesItsResults later reads that file back without rebuilding.
        conn = DriverManager.getConnection(url(tmp.newFile("splunk.xml"), "&rebuildschema=true"), "analyst", "s3cret");
    }

    @AfterClass
    public static void close() throws SQLException {
        conn.close();
        System.clearProperty(DATA);
    }

    /**
     * The options are appended unchanged, so each must begin with '&' or be empty.
     */
    private static String url(File schema, String options) {
        return "jdbc:splunk://localhost?schema=" + schema.getPath() + options;
    }

    /** The rows, each as its values joined by "|". */
    private static List<String> rows(ResultSet rs) throws SQLException {
        // The column count is read once before the loop, and getString turns a missing value into
        // the text null.
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static List<String> query(String sql) throws SQLException {
        // The statement is left open; a result must be read before the connection is closed.
        return rows(conn.createStatement().executeQuery(sql));
    }

    /** Saved searches, indexes (but _introspection) and DynamicSearch become tables; the schema is saved and loaded. */
    @Test
    public void schemaIsBuiltSavedAndLoaded() throws Exception {
        // A separate schema file is used so the shared splunk.xml is left as the other tests
        // expect it.
        File schema = tmp.newFile("schema.xml");
        List<String> tables = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(url(schema, "&rebuildschema=true&user=analyst&password=s3cret"))) {
            ResultSet rs = c.getMetaData().getTables(null, null, "%", null);
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
            ResultSet cols = c.getMetaData().getColumns(null, null, "idx_web", "%");
            List<String> types = new ArrayList<String>();
            while (cols.next()) {
                types.add(cols.getString("COLUMN_NAME") + " " + cols.getInt("DATA_TYPE"));
            }
            // containsAll leaves the index free to have more columns, in any order, as long as
            // these three carry the expected types.
            assertTrue(types.toString(), types.containsAll(Arrays.asList("status " + Types.INTEGER,
                    "_time " + Types.TIMESTAMP, "host " + Types.VARCHAR)));
        }
        // Natural String order puts the upper-case D of DynamicSearch before the lower-case names,
        // so it comes first in the expected list.
        tables.sort(null);
        assertEquals(Arrays.asList("DynamicSearch", "idx_main", "idx_web", "web_errors"), tables);
        assertTrue(schema.length() > 0);

        // Loaded from the file: a server without indexes or saved searches leaves the tables in place.
        File empty = tmp.newFolder();
        Files.copy(new File(System.getProperty(DATA), "users.properties").toPath(), new File(empty, "users.properties").toPath());
        Files.write(new File(empty, "savedsearches.properties").toPath(), new byte[0]);
        String dataFolder = System.getProperty(DATA);
        System.setProperty(DATA, empty.getPath());
        // Without rebuildschema the tables come from the schema file, so idx_web is still listed
        // even though the server now has none.
        try (Connection c = DriverManager.getConnection(url(schema, ""), "analyst", "s3cret")) {
            assertTrue(c.getMetaData().getTables(null, null, "idx_web", null).next());
        } finally {
            // The property is restored even if the check fails, so later tests still read the
            // example data.
            System.setProperty(DATA, dataFolder);
        }
    }

    /** With LIMIT, a blocking job read as CSV: filter (&lt;&gt; sent as !=), sort, head, fields, typed columns. */
    @Test
    public void selectWithLimitRunsACsvJob() throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(
                "SELECT host, status, bytes FROM idx_web WHERE status >= 300 AND host <> 'web01' ORDER BY bytes DESC LIMIT 5");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals("host", md.getColumnName(1));
        assertEquals(Types.INTEGER, md.getColumnType(2));
        assertEquals(Arrays.asList("web02|404|310", "web02|503|0"), rows(rs));
    }

    /** Without LIMIT, a streamed JSON export with the schema's column types; OR and a stable sort; a constant beside the fields. */
    @Test
    public void selectWithoutLimitRunsAnExport() throws SQLException {
        ResultSetMetaData md = conn.createStatement().executeQuery("SELECT host, status FROM idx_web WHERE status >= 300").getMetaData();
        // The export's column types come from the schema, which is why status reads as INTEGER.
        assertEquals(Types.VARCHAR, md.getColumnType(1));
        assertEquals(Types.INTEGER, md.getColumnType(2));
        assertEquals(Arrays.asList("web01|/index.html", "web02|/index.html", "web02|/missing", "web02|/search", "web01|/search"),
                query("SELECT host, uri FROM idx_web WHERE status = 200 OR status = 404 ORDER BY uri"));
        // The constant 1 is returned beside the uri field on the single status-500 row.
        assertEquals(Arrays.asList("/cart|1"), query("SELECT uri, 1 FROM idx_web WHERE status = 500"));
    }

    /**
     * What Splunk can't take (GROUP BY, DISTINCT, LIKE, OFFSET, arithmetic) runs in the virtual-database engine over
     * the rows it asks for; a DynamicSearch's search= still goes to Splunk, and only the statement SELECT 1 is answered
     * without it.
     */
    @Test
    public void unsupportedPartsRunInTheEngine() throws SQLException {
        assertEquals(Arrays.asList("web01|4|6320|500", "web02|4|6310|503"),
                query("SELECT host, COUNT(*), SUM(bytes), MAX(status) FROM idx_web GROUP BY host ORDER BY host"));
        assertEquals(Arrays.asList("web01", "web02"),
                query("SELECT DISTINCT host FROM DynamicSearch WHERE search = 'search index=web status=200' ORDER BY host"));
        // LIKE and OFFSET are left to the engine. Of the rows whose uri starts with /s, sorted by
        // bytes, the first is skipped and one is kept.
        assertEquals(Arrays.asList("web01|/search"), query("SELECT host, uri FROM idx_web WHERE uri LIKE '/s%' ORDER BY bytes LIMIT 1 OFFSET 1"));
        // The arithmetic is done in the engine: the one status-503 row gives 100 + 503 = 603.
        assertEquals(Arrays.asList("603"), query("SELECT 100 + status FROM idx_web WHERE status = 503"));
        // With a FROM clause, SELECT 1 is not answered locally; Splunk is asked for the status-500
        // rows, and there is one.
        assertEquals(Arrays.asList("1"), query("SELECT 1 FROM idx_web WHERE status = 500"));
    }

    /** A correlated subquery is evaluated in the engine, which asks Splunk for each table's rows. */
    @Test
    public void correlatedSubqueryRunsInTheEngine() throws SQLException {
        assertEquals(Arrays.asList("web01|/cart|500", "web02|/cart|503"), query("SELECT host, uri, status FROM idx_web w WHERE NOT EXISTS "
                + "(SELECT 1 FROM idx_web v WHERE v.host = w.host AND v.status > w.status) ORDER BY host"));
        assertEquals(Arrays.asList("web01|/cart"),
                query("SELECT host, uri FROM idx_web w WHERE EXISTS (SELECT 1 FROM idx_main m WHERE m.host = 'app01' AND w.status = 500)"));
    }

    /** A PreparedStatement with a parameter, run twice; DatabaseMetaData and the engine's labels match plain names. */
    @Test
    public void preparedStatementAndMetaData() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT uri, status FROM idx_web WHERE status = ? ORDER BY uri");
        ps.setInt(1, 404);
        // The value 404 is bound; rebinding to 500 and running again must return the new row
        // rather than the old one.
        assertEquals(Arrays.asList("/missing|404"), rows(ps.executeQuery()));
        ps.setInt(1, 500);
        assertEquals(Arrays.asList("/cart|500"), rows(ps.executeQuery()));
        DatabaseMetaData md = conn.getMetaData();
        assertEquals("Splunk", md.getDatabaseProductName());
        // The metadata URL is only the scheme and host, without the schema path or options of the
        // connection URL.
        assertEquals("jdbc:splunk://localhost", md.getURL());
        // The pattern idx% matches both index tables; only the first matching column is checked.
        ResultSet cols = md.getColumns(null, null, "idx%", "status");
        assertTrue(cols.next());
        assertEquals("status", cols.getString("COLUMN_NAME"));
        // The engine's column label is the plain column name host, with no table qualifier.
        assertEquals("host", conn.createStatement().executeQuery("SELECT DISTINCT host FROM idx_web").getMetaData().getColumnLabel(1));
    }

    /**
     * The base search of each kind of table: saved search, DynamicSearch's search= (no filter of its own, after a pipe
     * a search command), unknown name.
     */
    @Test
    public void baseSearchByTable() throws SQLException {
        // The web_errors table runs its saved search as the base search.
        assertEquals(Arrays.asList("web02|/cart", "web01|/cart"), query("SELECT host, uri FROM web_errors"));
        assertEquals(Arrays.asList("bob|ERROR"),
                query("SELECT \"user\", level FROM DynamicSearch WHERE search = 'search index=main' AND level = 'ERROR' LIMIT 5"));
        assertEquals(Arrays.asList("web01|5120", "web02|5120", "web01|1200", "web02|880"),
                query("SELECT host, bytes FROM DynamicSearch WHERE search = 'search index=web | sort 0 -bytes' AND status = 200"));
        try {
            query("SELECT host FROM nosuch");
            fail();
        } catch (SQLException e) {
            // An unknown table name is rejected with a message that names it.
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch is not a Splunk saved search name"));
        }
    }

    /** Delimited column names meet the undelimited names of the results; the engine quotes a keyword it sends. */
    @Test
    public void delimitedColumnNames() throws SQLException {
        // The quoted names must match the undelimited field names that Splunk returns, or the
        // columns would come back empty.
        assertEquals(Arrays.asList("bob|main", "carol|main"), query("SELECT \"user\", \"index\" FROM idx_main LIMIT 2"));
        // The engine adds its own quotes around index when it sends the query to Splunk.
        assertEquals(Arrays.asList("web"), query("SELECT DISTINCT \"index\" FROM idx_web"));
    }

    /**
     * The filter keeps each condition's meaning: a bound string with a double quote is escaped in its quoted value, AND
     * under OR keeps its grouping (Splunk binds OR tighter), and a search = '...' inside OR goes to the engine.
     */
    @Test
    public void filterKeepsTheConditions() throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT host, uri FROM idx_web WHERE status = 500 AND uri <> ?");
        // The double quote in the bound value has to be escaped inside the quoted search value; no
        // uri equals it, so the condition keeps the one status-500 row.
        ps.setString(1, "12\" ruler");
        assertEquals(Arrays.asList("web01|/cart"), rows(ps.executeQuery()));
        assertEquals(Arrays.asList("web01|/cart", "web02|/missing"),
                query("SELECT host, uri FROM idx_web WHERE (status = 500 AND host = 'web01') OR status = 404"));
        // Under OR, search = '...' is not taken as the base search; the engine evaluates the
        // condition, and only the status-500 row matches.
        assertEquals(Arrays.asList("web01|/cart"), query("SELECT host, uri FROM DynamicSearch WHERE search = 'search index=main' OR status = 500"));
    }

    /** Closing the connection closes the results of its statements, Splunk's and the engine's. */
    @Test
    public void closingTheConnectionClosesItsResults() throws SQLException {
        // The shared schema file is read without rebuilding, so opening this connection fetches no
        // schema.
        Connection c = DriverManager.getConnection(url(new File(tmp.getRoot(), "splunk.xml"), ""), "analyst", "s3cret");
        ResultSet splunk = c.createStatement().executeQuery("SELECT host FROM idx_web");
        ResultSet engine = c.createStatement().executeQuery("SELECT DISTINCT host FROM idx_web");
        c.close();
        // After the connection closes, both results report no more rows rather than throwing.
        assertFalse(splunk.next());
        assertFalse(engine.next());
    }

    @Test(expected = SQLException.class)
    public void wrongPasswordIsRefused() throws SQLException {
        // The schema file does not exist and no rebuild is asked, yet the wrong password still
        // makes getConnection throw.
        DriverManager.getConnection(url(new File(tmp.getRoot(), "x.xml"), ""), "analyst", "wrong");
    }

    /** The driver's messages stay its own when another web driver sets the base class's bundle. */
    @Test
    public void messagesFromItsOwnBundle() {
        // The swap stands in for another web driver replacing DriverImpl's shared bundle; it
        // returns the previous bundle for restoring.
        ResourceBundle old = OtherDriver.use(ResourceBundle.getBundle("resources/unity"));
        try {
            // A scroll-sensitive result set is refused, so the driver must build an error message,
            // which must come from its own bundle.
            conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            fail();
        } catch (SQLException e) {
            assertFalse(e.getMessage().isEmpty());
        } finally {
            // The previous bundle is put back so later tests and drivers see the shared field as
            // it was.
            OtherDriver.use(old);
        }
    }

    /** Another web driver: it sets the bundle of the base class, as those drivers do. */
    private abstract static class OtherDriver extends DriverImpl {
        /**
         * This replaces the protected static resources field that all DriverImpl subclasses share,
         * and returns what it held.
         */
        static ResourceBundle use(ResourceBundle bundle) {
            ResourceBundle old = resources;
            resources = bundle;
            return old;
        }
    }
}
