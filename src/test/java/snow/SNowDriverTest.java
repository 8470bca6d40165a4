/*
 * Checks the ServiceNow JDBC driver end to end against an SNowInstance that is described by an XML
 * file. start brings the instance up and opens one shared connection that rebuilds the schema file
 * in a class-wide temporary folder. Most tests run SQL over that connection and flatten the rows
 * into strings to compare. Requests the driver can translate become getRecords calls, whose
 * encoded query is read back through SNowStatement, while the rest fall back to the engine. The
 * last tests feed hand-made XML straight to SoapResultParser and WSDLParser. The instance must be
 * running and the schema path set before the first connection, and stop closes the connection
 * before the instance goes down.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import snow.conn.SoapResultParser;
import snow.conn.WSDLParser;
import snow.jdbc.SNowStatement;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * The ServiceNow driver against the stand-in instance on 127.0.0.1:443 over example/snow/instance.xml.
 */
public class SNowDriverTest {
    /**
     * The folder lives for the whole class, so the schema file written by the first connection is
     * still there for the later connections that only read it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SNowInstance instance;
    private static Connection conn;
    private static String schema;

    @BeforeClass
    public static void start() throws Exception {
        // The instance is started before any connection, because the shared connection with
        // rebuildschema=true asks it for sys_dictionary and the WSDLs.
        instance = new SNowInstance(new File("example/snow/instance.xml"));
        instance.start();
        // This must be set before url() is first called, since url() reads schema and every
        // connection then points at the same file.
        schema = new File(folder.getRoot(), "snow.xml").getPath();
        // rebuildschema=true makes this connection query the instance and write the schema file,
        // which schemaIsBuiltSavedAndReadBack later expects to exist.
        conn = DriverManager.getConnection(url("127.0.0.1", "admin", "true"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The connection is closed while the instance is still up, so any call it makes on closing
        // can still be answered.
        conn.close();
        instance.stop();
    }

    /**
     * The user is always admin; only the host, password and rebuild flag vary between connections.
     */
    private static String url(String host, String password, String rebuild) {
        return "jdbc:snow://" + host + "?user=admin&password=" + password + "&rebuildschema=" + rebuild + "&schema=" + schema;
    }

    /**
     * Each row becomes its values joined by commas and ended by ';', read with getObject so typed
     * values print through toString and absent ones print as null. For example, rows
     * (INC0005,3,u3) and (INC0004,5,u4) give INC0005,3,u3;INC0004,5,u4;.
     */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i > 1 ? "," : "").append(rs.getObject(i));
            sb.append(';');
        }
        return sb.toString();
    }

    /** The schema built from sys_dictionary and the WSDLs is saved, and read back without the server. */
    @Test
    public void schemaIsBuiltSavedAndReadBack() throws Exception {
        // The file exists only because the shared connection rebuilt it in start.
        assertTrue(new File(schema).isFile());
        // A wrong password only connects if no server call is made: the schema comes from the file.
        try (Connection c = DriverManager.getConnection(url("127.0.0.1", "wrong", "false"))) {
            // The getTables rows hold null catalog, schema and remarks columns and the TABLE type;
            // the replaces strip these so only the names remain, in the driver's order.
            assertEquals("incident;sys_user;", rows(c.getMetaData().getTables(null, null, "%", null)).replace("null,", "")
                .replace(",TABLE", "").replaceAll(",null", ""));
        }
    }

    /** Projection, WHERE with AND (and &lt;&gt;), ORDER BY and LIMIT/OFFSET become getRecords parameters. */
    @Test
    public void selectIsTranslatedToGetRecords() throws Exception {
        Statement st = conn.createStatement();
        // The rows with priority 2 or more, leaving out 4, are sorted by number descending. LIMIT
        // 2 OFFSET 1 then skips the first of them and keeps the next two.
        ResultSet rs = st.executeQuery("SELECT number, priority, caller_id FROM incident "
            + "WHERE priority >= 2 AND priority <> 4 ORDER BY number DESC LIMIT 2 OFFSET 1");
        assertEquals("INC0005,3,u3;INC0004,5,u4;", rows(rs));
        String request = ((SNowStatement) st).getQueryString();
        // The offset and limit appear as __first_row=1 and __last_row=3, the last being offset
        // plus limit, 1 + 2. The request text is passed as the failure message so a mismatch shows
        // what was sent.
        assertTrue(request, request.contains("priority>=2") && request.contains("priority!=4")
            && request.contains("__order_by_desc=number") && request.contains("__first_row=1") && request.contains("__last_row=3"));
    }

    /** With the constant on the left, the operator turns round with the sides (2 &gt;= priority is priority&lt;=2). */
    @Test
    public void constantOnTheLeftTurnsTheOperator() throws Exception {
        // The sides are swapped, so the request asks for priority<=2; the expected rows are
        // exactly those at priority 1 or 2.
        assertEquals("INC0001;INC0003;INC0006;INC0007;",
            rows(conn.createStatement().executeQuery("SELECT number FROM incident WHERE 2 >= priority ORDER BY number")));
    }

    /** Only the connection test SELECT 1 is answered without the instance. */
    @Test
    public void onlySelectOneIsAnsweredLocally() throws Exception {
        Statement st = conn.createStatement();
        assertEquals("1;", rows(st.executeQuery("SELECT 1")));
        // Only the bare SELECT 1 is answered locally. Here 10 - priority needs the incident rows,
        // and the single row at priority 5 gives 10 - 5 = 5.
        assertEquals("5;", rows(st.executeQuery("SELECT 10 - priority AS d FROM incident WHERE priority = 5")));
    }

    /** OR, GROUP BY and LIKE are not translated: the engine answers over the same connection. */
    @Test
    public void untranslatableQueryFallsBackToEngine() throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT caller_id, COUNT(*) FROM incident "
            + "WHERE priority = 1 OR priority = 5 GROUP BY caller_id ORDER BY caller_id");
        // The incident without a caller forms its own group, which sorts before u1 and prints as
        // null.
        assertEquals("null,1;u1,1;u4,1;", rows(rs));
        rs = conn.createStatement().executeQuery("SELECT number, priority FROM incident WHERE short_description LIKE '%o%' ORDER BY 2 DESC");
        // ORDER BY 2 sorts only on priority, so the two rows at priority 1 may come in either
        // order; the character class accepts both.
        assertTrue(rows(rs).matches("INC0004,5;.*;INC000[36],1;INC000[36],1;"));
        PreparedStatement ps = conn.prepareStatement("SELECT number FROM incident WHERE priority > ? AND short_description LIKE '%e%'");
        ps.setInt(1, 10);
        // No incident has a priority above 10, so the bound value empties the result before LIKE
        // matters.
        assertEquals("", rows(ps.executeQuery()));
    }

    /** A correlated subquery is evaluated in the engine, which asks the instance for each table's rows. */
    @Test
    public void correlatedSubqueryRunsInTheEngine() throws Exception {
        PreparedStatement ps = conn.prepareStatement("SELECT name FROM sys_user u WHERE EXISTS "
            + "(SELECT 1 FROM incident i WHERE i.caller_id = u.sys_id AND i.priority = ?) ORDER BY name");
        ps.setInt(1, 4);
        // With the parameter bound to 4, the EXISTS keeps only users who were caller on a
        // priority-4 incident.
        assertEquals("Beth Anglin;David Loo;", rows(ps.executeQuery()));
        ResultSet rs = conn.createStatement().executeQuery("SELECT u.name, (SELECT COUNT(*) FROM incident i "
            + "WHERE i.caller_id = u.sys_id) FROM sys_user u ORDER BY 1");
        // The scalar subquery runs once per user, so a user with no incidents still appears, with
        // a count of 0.
        assertEquals("Abel Tuter,2;Beth Anglin,2;Carol Coughlin,1;Dan O'Neil,0;David Loo,2;", rows(rs));
    }

    /** A bound parameter reaches the encoded query; a new value runs again. */
    @Test
    public void preparedStatementBindsParameter() throws Exception {
        PreparedStatement ps = conn.prepareStatement("SELECT number FROM incident WHERE caller_id = ? ORDER BY number");
        ps.setString(1, "u2");
        // The first binding sends caller_id=u2; rebinding and executing again must send the new
        // value, not reuse the earlier request.
        assertEquals("INC0002;INC0007;", rows(ps.executeQuery()));
        ps.setString(1, "u3");
        assertEquals("INC0005;", rows(ps.executeQuery()));
    }

    /** The SQL escape '' in a literal, and a quote bound by setString, reach the instance as one quote. */
    @Test
    public void quoteInValueIsSentOnce() throws Exception {
        // The doubled quote in the literal must become a single quote in the request, or no
        // sys_user row would match the name.
        assertEquals("u5;", rows(conn.createStatement().executeQuery("SELECT sys_id FROM sys_user WHERE name = 'Dan O''Neil'")));
        PreparedStatement ps = conn.prepareStatement("SELECT sys_id FROM sys_user WHERE name = ?");
        ps.setString(1, "Dan O'Neil");
        assertEquals("u5;", rows(ps.executeQuery()));
    }

    /** Column types from the WSDL, keys from sys_dictionary. */
    @Test
    public void databaseMetaDataDescribesTables() throws Exception {
        DatabaseMetaData md = conn.getMetaData();
        assertEquals("ServiceNow", md.getDatabaseProductName());
        ResultSet rs = md.getColumns(null, null, "incident", "%");
        StringBuilder cols = new StringBuilder();
        while (rs.next())
            cols.append(rs.getString("COLUMN_NAME")).append(':').append(rs.getInt("DATA_TYPE")).append(' ');
        // DATA_TYPE values are java.sql.Types codes: 12 is VARCHAR, 4 is INTEGER and 93 is
        // TIMESTAMP, in the order the WSDL declares the fields.
        assertEquals("sys_id:12 number:12 short_description:12 priority:4 caller_id:12 opened_at:93 ", cols.toString());
        rs = md.getPrimaryKeys(null, null, "incident");
        assertTrue(rs.next());
        assertEquals("sys_id", rs.getString("COLUMN_NAME"));
        rs = md.getImportedKeys(null, null, "incident");
        assertTrue(rs.next());
        // The single imported key links incident.caller_id to sys_user.sys_id.
        assertEquals("sys_user.sys_id <- caller_id", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME")
            + " <- " + rs.getString("FKCOLUMN_NAME"));
    }

    /** Another host name than the other tests': the JDK answers a challenge with the credentials that passed on that host. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // rebuildschema=true forces a call to the instance, so the wrong password is actually
            // checked rather than bypassed by reading the schema file.
            DriverManager.getConnection(url("localhost", "wrong", "true")).close();
            fail("connected with a wrong password");
        } catch (SQLException e) {
            // the instance answered 401
        }
    }

    @Test(expected = SQLException.class)
    public void unknownTableIsAnError() throws Exception {
        // problem is not among the tables in the schema, so the driver refuses the query rather
        // than sending it.
        conn.createStatement().executeQuery("SELECT * FROM problem");
    }

    /** The parser skips text between elements, ignores other elements, types values and gives null for absent ones. */
    @Test
    public void responseRowsAreTypedByRelation() throws Exception {
        // The relation gives the parser a type for each element name: n is read as an integer, t
        // as a timestamp and b as a boolean.
        Relation rel = new Relation(new Attribute[] {new Attribute("n", Types.INTEGER, 0), new Attribute("t", Types.TIMESTAMP, 0),
            new Attribute("b", Types.BOOLEAN, 0)});
        // The whitespace text nodes and the element named other must be passed over, and b has no
        // element, so its value must come back as null.
        Tuple t = new SoapResultParser(body("<x:getRecordsResponse xmlns:x='u'>\n <x:getRecordsResult>\n <x:n>7</x:n>"
            + "<x:t>2024-01-03 09:15:00</x:t><x:other>1</x:other></x:getRecordsResult></x:getRecordsResponse>"), rel).getRows().get(0);
        assertEquals(7, t.getObject(0));
        assertEquals(Timestamp.valueOf("2024-01-03 09:15:00"), t.getObject(1));
        assertNull(t.getObject(2));
        // A response with no getRecordsResult gives an empty row list rather than an error.
        assertEquals(0, new SoapResultParser(body("<getRecordsResponse/>"), rel).getRows().size());
    }

    /**
     * The XML is wrapped in a Body element after a newline, so getFirstChild returns that newline
     * text node and the parser must walk past it to reach the response.
     */
    private static Node body(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the x: prefixed elements be matched by their local names.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<Body>\n" + xml + "</Body>")))
            .getDocumentElement().getFirstChild();
    }

    /** An element declared by reference, before getResponse or within it, adds no column and ends no parse. */
    @Test
    public void wsdlElementWithoutNameIsSkipped() throws Exception {
        WSDLParser parser = new WSDLParser("t");
        // WSDLParser acts as the SAX handler. The element with ref='a' comes before getResponse
        // and the one with ref='b' comes inside it, and neither may add a field or stop the parse
        // before n.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<xsd:schema xmlns:xsd='x'><xsd:element ref='a'/>"
            + "<xsd:element name='getResponse'><xsd:complexType><xsd:sequence><xsd:element ref='b'/><xsd:element name='n' type='xsd:integer'/>"
            + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema>")), parser);
        assertEquals("[n]", parser.getFields().keySet().toString());
    }

    /** A prepared statement that is not a select has no parameters to clear. */
    @Test
    public void clearParametersOfANonSelect() throws Exception {
        PreparedStatement ps = conn.prepareStatement("UPDATE incident SET priority = ?");
        // The test passes if clearParameters throws nothing; there is nothing else to assert.
        ps.clearParameters();
    }
}
