/*
 * Tests the MongoDB JDBC driver through DriverManager against an in-process MongoServer, which is
 * started fresh for each test and shut down after it. Each test opens its own connection and
 * asserts metadata, query results or error messages against the people and cities collections the
 * example server is expected to hold. column drains a result set into a list of strings so a whole
 * result compares as one text, and expectError runs a call that must throw SQLException and checks
 * part of its message.
 */
package mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import de.bwaldvogel.mongo.MongoServer;
import mongodb.jdbc.MongoConnection;

/**
 * The MongoDB driver from DriverManager to the rows, against the example server on a free
 * loopback port.
 */
public class MongoDriverTest {
	private MongoServer server;
	private String url;

	@Before
	public void startServer() {
		// The URL is built from the port read back from getLocalAddress, so it always matches the
		// port the server actually listens on.
		server = MongoExampleServer.start(0);
		url = "jdbc:mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/example";
	}

	@After
	public void stopServer() {
		// Runs after every test, even when an assertion failed, so the port is released.
		server.shutdownNow();
	}

	/**
	 * Reads the named column from each row in order, so the list follows the query's ORDER BY,
	 * then closes the result set.
	 */
	private static ArrayList<String> column(ResultSet rs, String name) throws SQLException {
		ArrayList<String> values = new ArrayList<String>();
		while (rs.next()) {
			values.add(rs.getString(name));
		}
		rs.close();
		return values;
	}

	/** The collections are the tables, their sampled fields the columns. */
	@Test
	public void connectSeesCollectionsAsTables() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			DatabaseMetaData md = con.getMetaData();
			assertTrue(md.getDatabaseProductName().contains("Mongo"));
			// The expected text fixes the order: tables by name, and the people columns with _id
			// first.
			assertEquals("[cities, people]", column(md.getTables(null, null, "%", null), "TABLE_NAME").toString());
			assertEquals("[_id, name, age, city]", column(md.getColumns(null, null, "people", "%"), "COLUMN_NAME").toString());
			ResultSet rs = md.getColumns(null, null, "people", "age");
			assertTrue(rs.next());
			// age is expected to be typed INTEGER from its sampled values.
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
		}
	}

	/** A document may lack any field, so every column is nullable, in getColumns and in a result. */
	@Test
	public void columnsAreNullable() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			ResultSet rs = con.getMetaData().getColumns(null, null, "people", "age");
			assertTrue(rs.next());
			assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
			assertEquals("YES", rs.getString("IS_NULLABLE"));
			rs = con.createStatement().executeQuery("SELECT age FROM people");
			// The same nullability must hold in result-set metadata, not only in getColumns.
			assertEquals(ResultSetMetaData.columnNullable, rs.getMetaData().isNullable(1));
		}
	}

	/** Projection, WHERE, ORDER BY and LIMIT over a collection; maxRows rewrites the limit. */
	@Test
	public void selectWithWhereOrderByLimit() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT name, age FROM people WHERE age > 30 ORDER BY age DESC LIMIT 2");
			assertEquals(2, rs.getMetaData().getColumnCount());
			assertTrue(rs.next());
			// The oldest person over 30 comes first and the next oldest second; LIMIT 2 then ends
			// the rows.
			assertEquals("Eve", rs.getString(1));
			assertEquals(52, rs.getInt("age"));
			assertTrue(rs.next());
			assertEquals("Carla", rs.getString(1));
			assertFalse(rs.next());

			// A query with no LIMIT of its own is capped at the first row, here the oldest person.
			stmt.setMaxRows(1);
			assertEquals("[Eve]", column(stmt.executeQuery("SELECT name FROM people ORDER BY age DESC"), "name").toString());
		}
	}

	/**
	 * A subquery is run by the engine, which reads each collection through the connection: IN,
	 * an EXISTS without fields and a correlated EXISTS.
	 */
	@Test
	public void subqueries() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			Statement stmt = con.createStatement();
			// IN with an uncorrelated subquery: only people whose city is one of the Alberta
			// cities.
			assertEquals("[Ann, Carla]", column(stmt.executeQuery("SELECT name FROM people WHERE city IN "
					+ "(SELECT name FROM cities WHERE province = 'Alberta') ORDER BY name"), "name").toString());
			// An EXISTS whose subquery finds no row makes WHERE false for every person, giving an
			// empty list.
			assertEquals("[]", column(stmt.executeQuery("SELECT name FROM people WHERE EXISTS "
					+ "(SELECT name FROM cities WHERE province = 'Yukon')"), "name").toString());
			// The subquery refers to the outer alias p, so it is evaluated for each person row.
			assertEquals("[Bob, Eve]", column(stmt.executeQuery("SELECT name FROM people p WHERE EXISTS "
					+ "(SELECT * FROM cities c WHERE c.name = p.city AND c.province = 'Ontario') ORDER BY name"), "name").toString());
		}
	}

	/** A PreparedStatement runs again with a new parameter value. */
	@Test
	public void preparedStatementWithParameter() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			PreparedStatement ps = con.prepareStatement("SELECT name FROM people WHERE city = ? ORDER BY name");
			ps.setString(1, "Toronto");
			assertEquals("[Bob, Eve]", column(ps.executeQuery(), "name").toString());
			// Binding parameter 1 again and executing must give new rows, not the previous
			// results.
			ps.setString(1, "Calgary");
			assertEquals("[Ann, Carla]", column(ps.executeQuery(), "name").toString());
		}
	}

	/** createArrayOf keeps the elements. */
	@Test
	public void createArrayOf() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			Array array = con.createArrayOf("VARCHAR", new Object[] { "a", "b" });
			// The cast relies on getArray returning the elements as Object[].
			assertArrayEquals(new Object[] { "a", "b" }, (Object[]) array.getArray());
			// The base type comes from the type name VARCHAR passed to createArrayOf.
			assertEquals(Types.VARCHAR, array.getBaseType());
		}
	}

	/**
	 * The schema rules: a field of mixed types is text, a field a document lacks is null, and the
	 * dbname property names the database.
	 */
	@Test
	public void schemaFromSampledDocuments() throws SQLException {
		Properties info = new Properties();
		info.setProperty("dbname", "example");
		// The URL names another database while dbname says example; the test expects the
		// connection to follow the property.
		try (Connection con = DriverManager.getConnection(url.replace("/example", "/other"), info)) {
			DBCollection mixed = ((MongoConnection) con).getDB().getCollection("mixed");
			mixed.insert(new BasicDBObject("k", 1).append("v", 10));
			mixed.insert(new BasicDBObject("k", "two"));
			((MongoConnection) con).rebuildSchema();
			ResultSet rs = con.getMetaData().getColumns(null, null, "mixed", "k");
			assertTrue(rs.next());
			// k holds an int in one document and a string in the other, so it is expected as
			// VARCHAR.
			assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
			rs = con.createStatement().executeQuery("SELECT k, v FROM mixed ORDER BY k");
			assertTrue(rs.next());
			// The int 1 comes back as the text 1, and ordering by k puts it before two.
			assertEquals("1", rs.getString(1));
			assertEquals(10, rs.getInt(2));
			assertTrue(rs.next());
			assertEquals("two", rs.getString(1));
			// The second document has no v, so the column reads as null.
			assertEquals(null, rs.getObject(2));
		}
	}

	/** Error paths: an unknown collection, an update, a scroll-sensitive statement, a bad URL, a user. */
	@Test
	public void errors() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			// The message must name the missing collection.
			expectError(() -> con.createStatement().executeQuery("SELECT name FROM nothere"), "nothere");
			expectError(() -> con.createStatement().executeUpdate("DELETE FROM people"), "read-only");
			// The scroll-sensitive type is rejected by createStatement itself, before any query
			// runs.
			expectError(() -> con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY), "Scroll");
		}
		// A non-numeric port makes the URL invalid.
		expectError(() -> DriverManager.getConnection("jdbc:mongodb://127.0.0.1:port/example"), "Invalid MongoDB URL");
		// Credentials are sent when a user is given, and this server accepts none.
		expectError(() -> DriverManager.getConnection(url, "someone", "secret"), "authenticating");
	}

	/**
	 * Lets the lambdas throw SQLException, which Supplier does not allow; run returns whatever the
	 * call returns.
	 */
	private interface Call {
		Object run() throws SQLException;
	}

	private static void expectError(Call call, String text) {
		try {
			call.run();
			// fail throws AssertionError, not SQLException, so it passes the catch and fails the
			// test.
			fail("no SQLException");
		} catch (SQLException e) {
			// The actual message doubles as the assertion message, so a failure shows what the
			// driver said.
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
