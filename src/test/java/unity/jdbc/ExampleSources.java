/*
 * Gives the driver tests a fresh pair of in-memory sources and a connection to the virtual
 * database over them. Before each test, open wipes the HSQLDB hr schema, replays example/hr.sql
 * statement by statement, and then connects to the unity URL; after each test, close shuts that
 * connection. The helpers flatten result sets to '|'-joined strings, run queries with or without
 * parameters, read EXPLAIN output and run updates.
 */
package unity.jdbc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the driver's tests: the example's two sources in memory, hr (HSQLDB, made afresh from
 * example/hr.sql before each test) and proj (H2, made by its URL's script when the first
 * connection opens it and gone when the test's connection closes), and a connection to them.
 */
public abstract class ExampleSources {

    /** The example's virtual database */
    static final String URL = "jdbc:unity://example/sources.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Connection to the example's virtual database */
    protected Connection con;

    @Before
    public void open() throws Exception {
        try (Connection c = hr(); Statement s = c.createStatement()) {
            // The in-memory database lives as long as the JVM, so tables left by an earlier test
            // are dropped before the script runs again.
            s.execute("DROP SCHEMA PUBLIC CASCADE");
            String script = new String(Files.readAllBytes(Paths.get("example/hr.sql")), StandardCharsets.UTF_8);
            // (?m) makes ^ and $ match at every line, so whole lines starting with -- or a
            // backslash are blanked before the split on ';'; blank pieces, such as the one after
            // the last ';', are skipped.
            for (String sql : script.replaceAll("(?m)^(--|\\\\).*$", "").split(";")) {
                if (!sql.trim().isEmpty()) s.execute(sql);
            }
        }
        // The connection is opened only once hr is filled, so the virtual database sees the fresh
        // data.
        con = DriverManager.getConnection(URL);
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    /** @return a connection straight to the HSQLDB source */
    static Connection hr() throws SQLException {
        return DriverManager.getConnection("jdbc:hsqldb:mem:hr", "SA", "");
    }

    /** @return a connection straight to the H2 source, open while the virtual database's is */
    static Connection proj() throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:proj", "sa", "");
    }

    /** @return the rows of a query on the virtual database, with the parameters given */
    List<String> rows(String sql, Object... params) throws SQLException {
        // With no parameters a plain Statement is used; otherwise each value is bound by setObject
        // at positions 1 to n.
        if (params.length == 0) return rows(con.createStatement().executeQuery(sql));
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return rows(ps.executeQuery());
    }

    /** @return each row as its values joined by '|' */
    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= n; i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(row.toString());
        }
        // The result is closed here, so callers must not read it again.
        rs.close();
        return rows;
    }

    /** @return the operations of a query's plan, each with its source, as EXPLAIN gives them */
    List<String> plan(String sql) throws SQLException {
        List<String> ops = new ArrayList<String>();
        for (String row : rows("EXPLAIN " + sql)) {
            String[] v = row.split("\\|");
            // The third value of each EXPLAIN row is the operation and the fourth its source,
            // which is appended after a space only when it is not empty.
            ops.add(v[2] + (v[3].isEmpty() ? "" : " " + v[3]));
        }
        return ops;
    }

    /** @return the number of rows an update changed */
    int update(String sql) throws SQLException {
        return con.createStatement().executeUpdate(sql);
    }
}
