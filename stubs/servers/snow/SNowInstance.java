/*
 * Stand-in for a ServiceNow instance, which can't be had here (see the class comment below).
 */
package snow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hsqldb.cmdline.SqlTool;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a ServiceNow instance, which can't be had here: a small HTTPS SOAP server on
 * 127.0.0.1:443 (the driver builds https://&lt;host&gt;:443) over in-memory tables read from a
 * data file (example/snow/instance.xml). It answers getRecords on sys_dictionary (made from the
 * tables' columns) and on each table, evaluating __encoded_query, __order_by(_desc), __limit or
 * __first_row/__last_row and __exclude_columns, and the GET of each table's WSDL. Every request
 * needs Basic authentication by a user of the data file. Its certificate is made at run time with
 * keytool and trusted through javax.net.ssl.trustStore.
 * <p>
 * main(dataFile [, SqlTool arguments]) starts it, then SqlTool in the same JVM.
 */
public class SNowInstance {
    private static final String PASSWORD = "changeit";
    private static final String ENVELOPE = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n";

    /** Key store made once per JVM: the default SSL context reads the trust store only once. */
    private static File store;

    /** Table name → column name → internal_type. */
    private final Map<String, Map<String, String>> columns = new HashMap<String, Map<String, String>>();
    private final Map<String, List<Map<String, String>>> rows = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, String> users = new HashMap<String, String>();
    private HttpsServer server;
    private ExecutorService pool;

    /** Reads the users and tables of the data file; sys_dictionary holds one row per table and column. */
    public SNowInstance(File data) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        NodeList list = root.getElementsByTagName("user");
        for (int i = 0; i < list.getLength(); i++)
            users.put(((Element) list.item(i)).getAttribute("name"), ((Element) list.item(i)).getAttribute("password"));
        Map<String, String> dictionary = new LinkedHashMap<String, String>();
        for (String c : new String[] {"name", "element", "internal_type", "reference", "column_label"})
            dictionary.put(c, "string");
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        list = root.getElementsByTagName("table");
        for (int i = 0; i < list.getLength(); i++) {
            Element table = (Element) list.item(i);
            String name = table.getAttribute("name");
            // A ServiceNow sys_dictionary has many more fields, such as max_length and mandatory;
            // here only five string columns exist, with one collection entry per table.
            entries.add(attributes(table, "internal_type", "collection"));
            Map<String, String> cols = new LinkedHashMap<String, String>();
            NodeList columnNodes = table.getElementsByTagName("column");
            for (int j = 0; j < columnNodes.getLength(); j++) {
                Element c = (Element) columnNodes.item(j);
                cols.put(c.getAttribute("name"), c.getAttribute("type"));
                entries.add(attributes(c, "name", name, "element", c.getAttribute("name"), "internal_type", c.getAttribute("type"),
                    "column_label", c.getAttribute("name").replace('_', ' ')));
            }
            List<Map<String, String>> values = new ArrayList<Map<String, String>>();
            NodeList rowNodes = table.getElementsByTagName("row");
            for (int j = 0; j < rowNodes.getLength(); j++)
                values.add(attributes((Element) rowNodes.item(j)));
            columns.put(name, cols);
            rows.put(name, values);
        }
        columns.put("sys_dictionary", dictionary);
        rows.put("sys_dictionary", entries);
    }

    /** The element's attributes as a map, with the given name/value pairs put over them. */
    private static Map<String, String> attributes(Element e, String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** Starts serving on 127.0.0.1:443 and points javax.net.ssl.trustStore at its certificate. */
    public void start() throws Exception {
        synchronized (SNowInstance.class) {
            if (store == null) {
                File f = new File(Files.createTempDirectory("snow").toFile(), "instance.p12");
                f.getParentFile().deleteOnExit();
                f.deleteOnExit();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "instance",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
                if (p.waitFor() != 0)
                    throw new IOException("keytool failed");
                store = f;
                System.setProperty("javax.net.ssl.trustStore", f.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool = Executors.newFixedThreadPool(8));
        server.start();
    }

    /** Stops serving. */
    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /** Answers POST /&lt;table&gt;.do?SOAP (getRecords) and GET /&lt;table&gt;.do?WSDL. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] user = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (user.length < 2 || !user[1].equals(users.get(user[0]))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"instance\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            String table = path.endsWith(".do") ? path.substring(1, path.length() - 3) : "";
            String query = String.valueOf(ex.getRequestURI().getQuery());
            if (query.startsWith("WSDL") && columns.containsKey(table))
                send(ex, 200, wsdl(table));
            else if (query.startsWith("SOAP") && ex.getRequestMethod().equals("POST"))
                send(ex, 200, getRecords(table, body));
            else
                send(ex, 404, "");
        } catch (Exception e) {
            send(ex, 500, ENVELOPE + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(e.getMessage())
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The WSDL of a table: its columns as the elements of getResponse. */
    private String wsdl(String table) {
        // A ServiceNow WSDL also declares the service's operations, messages and bindings; this
        // one holds only the getResponse element with the table's columns.
        StringBuilder sb = new StringBuilder("<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n<wsdl:types><xsd:schema>\n"
            + "<xsd:element name=\"getResponse\"><xsd:complexType><xsd:sequence>\n");
        for (Map.Entry<String, String> c : columns.get(table).entrySet()) {
            String type = c.getValue().toLowerCase();
            sb.append("<xsd:element minOccurs=\"0\" maxOccurs=\"1\" name=\"").append(c.getKey()).append("\" type=\"xsd:")
                .append(type.equals("integer") || type.equals("boolean") || type.equals("decimal") ? type
                    : type.equals("glide_date_time") ? "dateTime" : "string")
                .append("\"/>\n");
        }
        return sb.append("</xsd:sequence></xsd:complexType></xsd:element>\n</xsd:schema></wsdl:types></wsdl:definitions>").toString();
    }

    /** Evaluates a getRecords request on a table: filter, order, window, then the columns sent. */
    private String getRecords(String table, byte[] body) throws Exception {
        if (!columns.containsKey(table))
            throw new IllegalArgumentException("Unknown table: " + table);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Node request = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body))
            .getElementsByTagNameNS("*", "getRecords").item(0);
        Map<String, String> params = new HashMap<String, String>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                params.put(n.getLocalName(), n.getTextContent());
        Map<String, String> cols = columns.get(table);
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(rows.get(table));
        // Terms are joined only by AND, using = != < <= > >=. ServiceNow also has ^OR, ^NQ, LIKE
        // and STARTSWITH; here those give an unknown-column or invalid-term error, sent back as a
        // SOAP fault.
        if (params.containsKey("__encoded_query"))
            for (String term : params.get("__encoded_query").split("\\^"))
                result.removeIf(r -> !matches(cols, r, term));
        String order = params.containsKey("__order_by") ? params.get("__order_by") : params.get("__order_by_desc");
        if (order != null) {
            column(cols, order);
            Comparator<Map<String, String>> c = Comparator.comparing(r -> r.get(order), Comparator.nullsFirst((a, b) -> compare(cols, order, a, b)));
            result.sort(params.containsKey("__order_by") ? c : c.reversed());
        }
        int first = params.containsKey("__first_row") ? Integer.parseInt(params.get("__first_row")) : 0;
        int last = params.containsKey("__last_row") ? Integer.parseInt(params.get("__last_row"))
            : params.containsKey("__limit") ? first + Integer.parseInt(params.get("__limit")) : result.size();
        int from = Math.min(first, result.size());
        result = result.subList(from, Math.max(from, Math.min(last, result.size())));
        List<String> excluded = Arrays.asList(String.valueOf(params.get("__exclude_columns")).split(","));
        StringBuilder sb = new StringBuilder(ENVELOPE).append("<getRecordsResponse xmlns=\"http://www.service-now.com/").append(table).append("\">\n");
        for (Map<String, String> r : result) {
            sb.append("<getRecordsResult>");
            for (String c : cols.keySet())
                if (r.get(c) != null && !excluded.contains(c))
                    sb.append('<').append(c).append('>').append(escape(r.get(c))).append("</").append(c).append('>');
            sb.append("</getRecordsResult>\n");
        }
        return sb.append("</getRecordsResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
    }

    /** One encoded-query term column&lt;op&gt;value, op the longest of = != &lt; &lt;= &gt; &gt;=; a null value matches nothing. */
    private static boolean matches(Map<String, String> cols, Map<String, String> row, String term) {
        int i = 0;
        while (i < term.length() && "=!<>".indexOf(term.charAt(i)) < 0)
            i++;
        String op = term.length() > i + 1 && term.charAt(i + 1) == '=' && term.charAt(i) != '=' ? term.substring(i, i + 2)
            : term.substring(i, Math.min(i + 1, term.length()));
        String col = term.substring(0, i);
        String value = term.substring(i + op.length());
        if (i == 0 || op.equals("!") || op.isEmpty() || value.matches("[=<>].*"))
            throw new IllegalArgumentException("Invalid encoded query term: " + term);
        column(cols, col);
        if (row.get(col) == null)
            return false;
        int c = compare(cols, col, row.get(col), value);
        switch (op) {
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case "!=": return c != 0;
            case "=": return c == 0;
            case ">": return c > 0;
            default: return c < 0;
        }
    }

    private static void column(Map<String, String> cols, String col) {
        if (!cols.containsKey(col))
            throw new IllegalArgumentException("Unknown column: " + col);
    }

    /** Compares numerically for integer and decimal columns, as text otherwise. */
    private static int compare(Map<String, String> cols, String col, String a, String b) {
        String type = cols.get(col);
        if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("decimal"))
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        return a.compareTo(b);
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Starts the instance on the data file args[0], then SqlTool with the other arguments. */
    public static void main(String[] args) throws Exception {
        new SNowInstance(new File(args[0])).start();
        if (args.length > 1)
            SqlTool.main(Arrays.copyOfRange(args, 1, args.length));
    }
}
