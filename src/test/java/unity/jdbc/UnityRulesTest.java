/*
 * Checks the rules the driver keeps when it splits, rewrites and runs statements, and how it
 * reports errors, using the same example sources and helpers as UnityDriverTest. Results are
 * compared as lists of "|"-joined rows, so every expected value traces back to the example data.
 * That data is emp ids 1 to 4 (Ann, Bob, Cy, Dee), depts 1 Sales and 2 Research, projects X, Y and
 * Z with ids 1 to 3 and leads 1, 3 and 9, and tasks 1 and 2 of project 1 with 10 and 30 hours.
 * Some tests change tables or the schema. The nested Jndi factory serves one test through a system
 * property that the test clears.
 */
package unity.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;

import org.junit.Test;

import unity.annotation.GlobalSchema;
import unity.util.EncryptDecrypt;

/**
 * The rules, branches and error paths of the virtual-database driver.
 */
public class UnityRulesTest extends ExampleSources {

    /** What a source can do is sent to it; the rest, and what spans sources, is done by the engine */
    @Test
    public void splitsWorkBetweenSourcesAndEngine() throws Exception {
        // Both tables are in hr, so the join and its filter go down as one scan.
        assertEquals(Arrays.asList("RESULTSET SCAN hr"), plan("SELECT e.name, d.name FROM emp e JOIN dept d ON e.dept = d.id WHERE d.id = 2"));
        // The budget filter concerns proj alone, so it travels with proj's scan instead of
        // becoming an engine SELECTION above the join.
        assertFalse(plan("SELECT e.name FROM emp e JOIN proj p ON e.id = p.lead WHERE p.budget > 90").contains("SELECTION"));
        // Over the distinct departments 1 and 2, COUNT gives 2 and SUM gives 3.
        assertEquals(Arrays.asList("2|3"), rows("SELECT COUNT(DISTINCT dept), SUM(DISTINCT dept) FROM emp"));
        // HSQLDB has no % operator and no source has XOR
        assertEquals(Arrays.asList("Ann|1", "Bob|0"), rows("SELECT name, id % 2 FROM emp WHERE id < 3"));
        // Ann passes on id = 1 alone, and Bob and Cy on dept = 2 alone; a row meeting both tests
        // or neither is left out.
        assertEquals(Arrays.asList("Ann", "Bob", "Cy"), rows("SELECT name FROM emp WHERE id = 1 XOR dept = 2"));
        assertEquals(Arrays.asList("1", "0"), rows("SELECT id % 2 AS m FROM emp WHERE id < 3"));
    }

    /**
     * An outer join across sources is done by the engine, which pads the unmatched side with null,
     * shown as "null" in rows.
     */
    @Test
    public void outerJoinsAcrossSources() throws Exception {
        assertEquals(Arrays.asList("Ann|X", "Bob|null", "Cy|Y", "Dee|null"), rows("SELECT e.name, p.pname FROM emp e LEFT JOIN proj p ON e.id = p.lead ORDER BY e.name"));
        assertEquals(Arrays.asList("Ann|X", "Cy|Y", "null|Z"), rows("SELECT e.name, p.pname FROM emp e RIGHT JOIN proj p ON e.id = p.lead ORDER BY p.pname"));
        // Five rows: the two matched pairs, Bob and Dee without a project, and Z without an
        // employee.
        assertEquals(5, rows("SELECT e.name, p.pname FROM emp e FULL OUTER JOIN proj p ON e.id = p.lead").size());
        assertEquals(Arrays.asList("Cy|250.5", "Ann|100.0"), rows("SELECT e.name, p.budget FROM emp e JOIN proj p ON e.id = p.lead ORDER BY 2 DESC"));
    }

    /**
     * Ann's project X has the tasks of 10 and 30 hours, giving Sales a count of 2 and a sum of 40;
     * any other group fails HAVING.
     */
    @Test
    public void groupsAcrossSources() throws Exception {
        assertEquals(Arrays.asList("Sales|2|40"), rows("SELECT d.name, COUNT(*), SUM(t.hours) FROM dept d JOIN emp e ON e.dept = d.id"
            + " JOIN proj p ON p.lead = e.id JOIN task t ON t.proj = p.id GROUP BY d.name HAVING SUM(t.hours) > 10"));
        assertEquals(Arrays.asList("2"), rows("SELECT COUNT(DISTINCT e.dept) FROM emp e JOIN proj p ON e.id = p.lead"));
        // An empty join still gives one COUNT row, 0.
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM emp e JOIN proj p ON e.id = p.lead WHERE p.budget > 1000"));
    }

    @Test
    public void setOperationsAcrossSources() throws Exception {
        // Ids 1 to 4 and leads 1, 3 and 9 merge without duplicates into 9, 4, 3, 2, 1. UNION ALL
        // keeps duplicates, giving 4 + 3 = 7 rows.
        assertEquals(Arrays.asList("9", "4", "3", "2", "1"), rows("SELECT id FROM emp UNION SELECT lead FROM proj ORDER BY 1 DESC"));
        assertEquals(7, rows("SELECT id FROM emp UNION ALL SELECT id FROM proj").size());
        // Only 1 and 3 are both an emp id and a lead, which leaves 4 and 2 for EXCEPT.
        assertEquals(Arrays.asList("3", "1"), rows("SELECT id FROM emp INTERSECT SELECT lead FROM proj ORDER BY 1 DESC"));
        assertEquals(Arrays.asList("4", "2"), rows("SELECT id FROM emp EXCEPT SELECT lead FROM proj ORDER BY 1 DESC"));
    }

    /** A sort key above a set operation across sources names a column of the last block */
    @Test
    public void setOperationsSortedByNamesOfTheLastBlock() throws Exception {
        // lead names a column of the second block only, yet it sorts the merged result.
        assertEquals(Arrays.asList("9", "4", "3", "2", "1"), rows("SELECT id FROM emp UNION SELECT lead FROM proj ORDER BY lead DESC"));
        assertEquals(Arrays.asList("Z", "Y", "X", "Dee", "Cy", "Bob", "Ann"), rows("SELECT name FROM emp UNION SELECT pname AS name FROM proj ORDER BY name DESC"));
        // p.id is qualified by the last block's alias; emp ids 1 to 4 and proj ids 1 to 3 merge
        // into 4 down to 1.
        assertEquals(Arrays.asList("4", "3", "2", "1"), rows("SELECT e.id FROM emp e UNION SELECT p.id FROM proj p ORDER BY p.id DESC"));
    }

    @Test
    public void subqueriesOnAnotherSource() throws Exception {
        assertEquals(Arrays.asList("Ann", "Cy"), rows("SELECT name FROM emp WHERE id IN (SELECT lead FROM proj)"));
        // Correlated on e.id, so the proj subquery depends on each emp row; Bob and Dee lead
        // nothing.
        assertEquals(Arrays.asList("Bob", "Dee"), rows("SELECT name FROM emp e WHERE NOT EXISTS (SELECT * FROM proj p WHERE p.lead = e.id)"));
        assertEquals(Arrays.asList("Ann|1", "Bob|0"), rows("SELECT e.name, (SELECT COUNT(*) FROM proj p WHERE p.lead = e.id) FROM emp e WHERE e.id < 3"));
    }

    @Test
    public void parametersInConditionsAndValues() throws Exception {
        assertEquals(Arrays.asList("Cy"), rows("SELECT name FROM emp WHERE name LIKE ?", "C%"));
        String join = "SELECT e.name FROM emp e, proj p WHERE e.id = p.lead AND ";
        // The condition spans both sources: the joined pairs sum to 2 (Ann) and 6 (Cy), so none
        // exceeds 10.
        assertEquals(Arrays.asList(), rows(join + "p.lead + e.id > ?", 10));
        assertEquals(Arrays.asList("Cy"), rows(join + "p.lead = ?", 3));
        PreparedStatement ps = con.prepareStatement("INSERT INTO task (id, proj, title, hours) VALUES (?, ?, ?, ?)");
        ps.setInt(1, 7);
        ps.setInt(2, 2);
        // The apostrophe must reach the source intact and setNull must store a null, as the
        // read-back shows.
        ps.setString(3, "it's");
        ps.setNull(4, Types.INTEGER);
        assertEquals(1, ps.executeUpdate());
        assertEquals(Arrays.asList("it's|null"), rows("SELECT title, hours FROM task WHERE id = 7"));
    }

    @Test
    public void insertsRowsOfAnotherSourceAndUpserts() throws Exception {
        // Rows read from hr are inserted into proj's task: Bob and Cy of dept 2 become tasks 12
        // and 13.
        assertEquals(2, update("INSERT INTO task (id, proj, title, hours) SELECT id + 10, 2, name, 1 FROM emp WHERE dept = 2"));
        // No task 20 or dept 3 exists yet, so both UPSERTs insert a row.
        assertEquals(1, update("UPSERT INTO task (id, proj, title, hours) VALUES (20, 3, 'ship', 2)"));
        assertEquals(1, update("UPSERT INTO dept VALUES (3, 'Ops')"));
        try (Connection proj = proj()) {
            assertEquals(Arrays.asList("12|Bob", "13|Cy", "20|ship"), rows(proj.createStatement().executeQuery("SELECT id, title FROM task WHERE id > 3 ORDER BY id")));
        }
        assertEquals(Arrays.asList("3|Ops"), rows("SELECT * FROM dept WHERE id = 3"));
    }

    @Test
    public void viewsOfTheDriver() throws Exception {
        update("CREATE VIEW d2 (num, title) AS SELECT id, name FROM dept");
        assertEquals(Arrays.asList("Research"), rows("SELECT title FROM d2 WHERE num = 2"));
        // The driver's view joins a table of the other source; only dept 2 and project 2 pair up.
        assertEquals(Arrays.asList("Research|Y"), rows("SELECT v.title, p.pname FROM d2 v JOIN proj p ON v.num = p.id WHERE v.num = 2"));
        assertEquals(Arrays.asList("Sales|Ann|X", "Research|Cy|Y"),
            rows("SELECT v.title, e.name, p.pname FROM d2 v JOIN emp e ON v.num = e.dept JOIN proj p ON e.id = p.lead ORDER BY p.pname"));
        update("DROP VIEW d2");
        // After DROP VIEW the name no longer resolves, and the error message names the view.
        try {
            rows("SELECT * FROM d2");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("d2"));
        }
    }

    @Test
    public void nativeQueryInFrom() throws Exception {
        // The third argument names the native query's columns, so x.id can join with proj. Ids 3
        // and 4 pass the source's filter, and of these only Cy leads a project.
        assertEquals(Arrays.asList("Cy|Y"), rows("SELECT x.name, p.pname FROM np('hr', 'select id, name from emp where id > 2', 'id,name') x JOIN proj p ON x.id = p.lead"));
        // The listed names replace the source's own, so t.who reads the name column.
        assertEquals(Arrays.asList("Ann"), rows("SELECT t.who FROM np('hr', 'select name, salary from emp where id = 1', 'who,pay') AS t"));
    }

    /** The columns of a native query are known once it has run */
    @Test
    public void nativeQueriesCombined() throws Exception {
        // Four employee names plus three project names give 7. The UNION merges the four names
        // with two department names, none shared, into 6.
        assertEquals(7, rows("#np('hr', 'select name from emp', 1) UNION ALL #np('proj', 'select pname from proj', 1)").size());
        assertEquals(6, rows("#np('hr', 'select name from emp', 1) UNION #np('hr', 'select name from dept', 1)").size());
        assertEquals(Arrays.asList("Ann"), rows("#np('hr', 'select name from emp order by id', 1) LIMIT 1"));
    }

    /** Sources and schema files encrypted with a password are read back with it, and not without */
    @Test
    public void encryptedSources() throws Exception {
        GlobalSchema gs = ((UnityConnection) con).getGlobalSchema();
        File sources = tmp.newFile("sources.xml");
        try (OutputStream out = Files.newOutputStream(sources.toPath())) {
            // The sources file is written encrypted with the password, and each schema file is
            // written encrypted under the name the sources file gives it.
            gs.export(out, "secret");
        }
        for (String db : new String[] {"hr", "proj"}) {
            try (OutputStream out = new EncryptDecrypt("secret").getEncryptStream(Files.newOutputStream(new File(tmp.getRoot(), db + ".xml").toPath()))) {
                out.write(gs.exportSchema(db).getBytes("UTF-8"));
            }
        }
        Properties info = new Properties();
        info.setProperty("password", "secret");
        // The password property decrypts the sources file and the schema files when the connection
        // opens.
        Connection c = DriverManager.getConnection("jdbc:unity://" + sources, info);
        assertEquals(Arrays.asList("Ann|X", "Cy|Y"), rows(c.createStatement().executeQuery("SELECT e.name, p.pname FROM emp e JOIN proj p ON e.id = p.lead ORDER BY e.name")));
        c.close();
        info.setProperty("password", "wrong");
        try {
            // A wrong password must fail the connect itself with an SQLException.
            DriverManager.getConnection("jdbc:unity://" + sources, info);
            fail();
        } catch (SQLException expected) {
        }
    }

    /** Without a licence a result stops at 100 rows */
    @Test
    public void trialLimit() throws Exception {
        String product = " FROM emp a, emp b, task t, proj p";
        // The product has 4 × 4 × 3 × 3 = 144 rows, and the count comes back as one row. Selecting
        // a column instead returns the rows themselves, cut to 100.
        assertEquals(Arrays.asList("144"), rows("SELECT COUNT(*)" + product));
        assertEquals(100, rows("SELECT a.id" + product).size());
    }

    @Test
    public void newAndVirtualSources() throws Exception {
        File created = new File(tmp.getRoot(), "new.xml");
        // new=true creates the missing sources file and connects with no databases.
        UnityConnection c = (UnityConnection) DriverManager.getConnection("jdbc:unity://" + created + "?new=true");
        assertTrue(created.exists());
        assertTrue(c.getGlobalSchema().getAnnotatedDatabases().isEmpty());
        Properties info = new Properties();
        // The virtual URL takes the sources XML from this property, and each SCHEMA name in it is
        // looked up as another property, here hr.xml.
        info.setProperty("sources", "<SOURCES><DATABASE><URL>jdbc:hsqldb:mem:hr</URL><USER>SA</USER>"
            + "<DRIVER>org.hsqldb.jdbc.JDBCDriver</DRIVER><SCHEMA>hr.xml</SCHEMA></DATABASE></SOURCES>");
        info.setProperty("hr.xml", ((UnityConnection) con).getGlobalSchema().exportSchema("hr"));
        Connection v = DriverManager.getConnection("jdbc:unity://virtual", info);
        assertEquals(Arrays.asList("Research"), rows(v.createStatement().executeQuery("SELECT name FROM dept WHERE id = 2")));
        v.close();
    }

    /** A mistake is reported as an SQLException and leaves the connection usable */
    @Test
    public void harmlessMistakes() throws Exception {
        // Each statement has one mistake: an unknown table, an unknown column, too few values, a
        // misspelled keyword, an unknown source, or set blocks with different column counts.
        String[] wrong = {"SELECT * FROM nosuch", "SELECT nosuch FROM emp", "INSERT INTO dept VALUES (5)", "SELEC name FROM emp",
            "#np('nosuch', 'select 1', 1)", "SELECT id, name FROM emp UNION SELECT lead FROM proj",
            "SELECT id FROM emp UNION SELECT lead, pname FROM proj"};
        for (String sql : wrong) {
            try {
                con.createStatement().execute(sql);
                fail(sql);
            } catch (SQLException expected) {
            }
        }
        try {
            // new=false with a missing file must fail instead of creating the file.
            DriverManager.getConnection("jdbc:unity://" + new File(tmp.getRoot(), "none.xml") + "?new=false");
            fail();
        } catch (SQLException expected) {
        }
        // The connection still answers after all the failed statements.
        assertEquals(Arrays.asList("4"), rows("SELECT COUNT(*) FROM emp"));
        GlobalSchema gs = ((UnityConnection) con).getGlobalSchema();
        // IFEXISTS=TRUE keeps H2 from creating the missing database, so the re-read of proj fails.
        gs.getDB("proj").setURL("jdbc:h2:mem:nosuch;IFEXISTS=TRUE");
        try {
            gs.updateSource("proj");
            fail();
        } catch (SQLException expected) {
        }
    }

    /** A three-part table name matches its database and its schema, not either alone */
    @Test
    public void threePartTableNames() throws Exception {
        assertEquals(Arrays.asList("Ann"), rows("SELECT name FROM hr.PUBLIC.emp WHERE id = 1"));
        try {
            // hr has emp but no schema nosuch, so the name must not resolve.
            rows("SELECT name FROM hr.nosuch.emp");
            fail();
        } catch (SQLException expected) {
        }
    }

    /** A removed field or database leaves nothing behind, a table without a primary key included */
    @Test
    public void removesFieldsAndDatabases() throws Exception {
        GlobalSchema gs = ((UnityConnection) con).getGlobalSchema();
        try (Connection hr = hr()) {
            hr.createStatement().execute("CREATE TABLE bonus (id INTEGER, amount INTEGER)");
        }
        gs.updateSource("hr");
        gs.removeField("hr", "BONUS", "AMOUNT");
        // The removed column must leave both the driver's metadata and its queries.
        assertFalse(con.getMetaData().getColumns(null, null, "BONUS", "AMOUNT").next());
        try {
            rows("SELECT amount FROM bonus");
            fail();
        } catch (SQLException expected) {
        }
        gs.removeDatabase("proj");
        for (String field : new String[] {"proj.proj.budget", "task.task.title"}) {
            // Removing proj must also drop its fields from what findField searches; null or an
            // empty result both count as gone.
            assertTrue(field, gs.findField(field) == null || gs.findField(field).isEmpty());
        }
    }

    /** After an update the results end: no more results and an update count of -1 */
    @Test
    public void updateCountEndsWithTheResults() throws Exception {
        Statement s = con.createStatement();
        // execute returns false for an update count. JDBC marks the end of results by
        // getMoreResults returning false while getUpdateCount gives -1.
        assertFalse(s.execute("INSERT INTO dept VALUES (3, 'Ops')"));
        assertEquals(1, s.getUpdateCount());
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
    }

    /** A source whose URL is not a JDBC URL is the DataSource of that JNDI name, as written */
    @Test
    public void sourceFromJndiName() throws Exception {
        // This property makes new naming contexts come from the Jndi factory below; clearing it in
        // finally keeps other tests from using that factory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        try {
            Properties info = new Properties();
            info.setProperty("sources", "<SOURCES><DATABASE><URL>jdbc/HR</URL><SCHEMA>hr.xml</SCHEMA></DATABASE></SOURCES>");
            info.setProperty("hr.xml", ((UnityConnection) con).getGlobalSchema().exportSchema("hr"));
            Connection v = DriverManager.getConnection("jdbc:unity://virtual", info);
            assertEquals(Arrays.asList("Research"), rows(v.createStatement().executeQuery("SELECT name FROM dept WHERE id = 2")));
            v.close();
        } finally {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }

    /** A naming context that holds the HSQLDB source under jdbc/HR */
    public static class Jndi implements InitialContextFactory {
        /**
         * Each lookup of jdbc/HR returns a new HSQLDB DataSource on the in-memory hr database as
         * SA; any other name or method throws NameNotFoundException.
         */
        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
                if (!m.getName().equals("lookup") || !"jdbc/HR".equals(String.valueOf(args[0]))) throw new NameNotFoundException(String.valueOf(args[0]));
                JDBCDataSource ds = new JDBCDataSource();
                ds.setUrl("jdbc:hsqldb:mem:hr");
                ds.setUser("SA");
                return ds;
            });
        }
    }

    /** Join trees side by side in FROM are all joined by the product */
    @Test
    public void joinTreesSideBySide() throws Exception {
        // The two trees, separated by a comma, are crossed; each tree's > condition keeps only
        // some of its pairs.
        assertEquals(10, rows("SELECT e.name, t.title FROM emp e JOIN dept d ON e.dept > d.id, proj p JOIN task t ON p.id > t.proj").size());
        // Three emp rows match a dept, times three projects, gives 9.
        assertEquals(Arrays.asList("9"), rows("SELECT COUNT(*) FROM emp e JOIN dept d ON e.dept = d.id, proj p"));
    }

    /** An equality in WHERE filters the rows an outer join gives, and does not join with its ON */
    @Test
    public void whereAfterAnOuterJoin() throws Exception {
        // Bob and Dee get a null p.id, so the equality drops them; had it joined in ON, they would
        // stay with a null pname.
        assertEquals(Arrays.asList("Ann|X", "Cy|Y"), rows("SELECT e.name, p.pname FROM emp e LEFT JOIN proj p ON e.id = p.lead WHERE e.dept = p.id ORDER BY e.name"));
    }

    /** A view's column list names its columns in place of the names its query gives them */
    @Test
    public void viewColumnsTakeTheListedNames() throws Exception {
        // The quoted aliases "Id" and "Nm" give way to a and b, so selecting "Id" must fail.
        update("CREATE VIEW qv (a, b) AS SELECT id AS \"Id\", name AS \"Nm\" FROM dept");
        assertEquals(Arrays.asList("2|Research"), rows("SELECT a, b FROM qv WHERE a = 2"));
        try {
            rows("SELECT \"Id\" FROM qv");
            fail();
        } catch (SQLException expected) {
        }
        update("DROP VIEW qv");
    }

    /** A view's query starts at the AS after its name and column list, which may hold the letters as */
    @Test
    public void viewsNamedWithAs() throws Exception {
        // Both the view name and a quoted column contain as, so the query must be found after the
        // column list rather than at the first as in the text.
        update("CREATE VIEW v$as (num, \"as\") AS SELECT id, name FROM dept");
        assertEquals(Arrays.asList("Research"), rows("SELECT \"as\" FROM v$as WHERE num = 2"));
    }

    /** No row is IN the empty result of another source, and every row is NOT IN it */
    @Test
    public void deletesByAnEmptyResultOfAnotherSource() throws Exception {
        // No budget exceeds 1000, so IN matches none of the 4 employees and NOT IN matches all of
        // them.
        assertEquals(0, update("DELETE FROM emp WHERE id IN (SELECT lead FROM proj WHERE budget > 1000)"));
        assertEquals(4, update("DELETE FROM emp WHERE id NOT IN (SELECT lead FROM proj WHERE budget > 1000)"));
    }
}
