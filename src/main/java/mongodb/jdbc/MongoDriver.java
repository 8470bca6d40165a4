/*
 * Registers itself with DriverManager when the class loads and turns jdbc:mongodb URLs into
 * MongoConnection objects. connect copies the caller's properties and adds the URL's query
 * options. It may turn on global debugging and logging, then splits the rest of the URL into
 * host:port pairs and a database name. getPropertyInfo describes the options a caller can set.
 */
package mongodb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * This is the connection driver for MongoDB servers using the JDBC API. URL:
 * jdbc:mongodb://host:port[,host:port]/database[?key=value&...]
 */
public class MongoDriver extends DriverImpl {
	/**
	 * Port used for a host given without one.
	 */
	public static final int DEFAULT_PORT = 27017;

	/**
	 * Messages of this driver. It hides the bundle of DriverImpl, which the other drivers assign.
	 */
	protected static ResourceBundle resources = ResourceBundle.getBundle("resources/mongo/MongoDriver", locale);

	static {
		try {
			// Runs once, when the class loads, so loading this class is enough to make the driver
			// available to DriverManager.
			DriverManager.registerDriver(new MongoDriver());
		} catch (SQLException e) {
			throw new RuntimeException(resources.getString("registerError") + e);
		}
	}

	/**
	 * Construct a driver object used to create connections to MongoDB servers.
	 */
	public MongoDriver() {
		super();
		_MAJORVERSION = 0;
		_MINORVERSION = 2;
	}

	public boolean acceptsURL(String url) throws SQLException {
		// The prefix check ignores case.
		return url != null && url.toLowerCase().startsWith("jdbc:mongodb://");
	}

	/**
	 * Parses the hosts, ports and database of the URL and its options, which are added to a copy
	 * of info.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// Returning null for a URL of another kind lets DriverManager try its other drivers,
			// as JDBC expects.
			return null;
		}
		Properties props = new Properties();
		if (info != null) {
			// The caller's Properties are copied, so URL options never change the caller's object.
			props.putAll(info);
		}
		String rest = url.substring("jdbc:mongodb://".length());
		int index = rest.indexOf("?");
		if (index >= 0) {
			// Options split on =, & and ; alike, and a trailing name with no value is dropped:
			// ?debug=true&user=u yields debug=true and user=u.
			StringTokenizer st = new StringTokenizer(rest.substring(index + 1), "=&;");
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					props.put(name, value);
					if (name.equals("debug") && (value.equals("1") || value.equalsIgnoreCase("true"))) {
						// DEBUG is static, so it affects every connection in the JVM, and nothing
						// here turns it off again.
						UnityDriver.DEBUG = true;
					}
				}
			}
			rest = rest.substring(0, index);
		}
		String logFile = props.getProperty("log");
		if (logFile != null && !logFile.equals("")) {
			UnityDriver.initializeLog(logFile);
		}

		// host:port[,host:port]/database
		String database = "";
		// With no slash the database stays empty and the whole remainder lists the servers.
		index = rest.indexOf("/");
		String servers = rest;
		if (index >= 0) {
			database = rest.substring(index + 1);
			servers = rest.substring(0, index);
		}
		ArrayList<String> hosts = new ArrayList<String>();
		ArrayList<Integer> ports = new ArrayList<Integer>();
		StringTokenizer st = new StringTokenizer(servers, ",");
		while (st.hasMoreTokens()) {
			String server = st.nextToken().trim();
			// lastIndexOf finds the port separator, and colon > 0 needs a host before it.
			// db1:27018 gives host db1 and port 27018, while db1 alone gets DEFAULT_PORT.
			int colon = server.lastIndexOf(':');
			try {
				ports.add(colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : DEFAULT_PORT);
			} catch (NumberFormatException e) {
				// One non-numeric port rejects the whole URL.
				throw new SQLException(resources.getString("urlError") + url);
			}
			hosts.add(colon > 0 ? server.substring(0, colon) : server);
		}
		if (hosts.isEmpty()) {
			throw new SQLException(resources.getString("urlError") + url);
		}
		// rest here is the URL without its prefix and its options.
		return new MongoConnection(rest, hosts, ports, database, props);
	}

	/**
	 * The arrays below are parallel by index. A value already present in info replaces the default.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		String[] infoNames = { "debug", "user", "password", "dbname" };
		String[] defaultValues = { "false", "", "", "" };
		String[][] choices = { { "true", "false" }, {}, {}, {} };
		String[] descriptions =
				{ "The debug property will cause the driver to print out debug information to the console during its operation.",
						"User name for connection.  Credentials are sent only when a user is given.",
						"Password for connection.",
						"Database to use instead of the one in the URL." };
		DriverPropertyInfo[] dpi = new DriverPropertyInfo[infoNames.length];
		for (int i = 0; i < infoNames.length; i++) {
			dpi[i] = new DriverPropertyInfo(infoNames[i], defaultValues[i]);
			if (info != null && info.containsKey(infoNames[i])) {
				dpi[i].value = info.getProperty(infoNames[i]);
			}
			dpi[i].description = descriptions[i];
			dpi[i].choices = choices[i];
		}
		return dpi;
	}
}
