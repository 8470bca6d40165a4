package snow.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * This is the connection driver for a ServiceNow data source using the JDBC API.
 * 
 */

public class SNowDriver extends DriverImpl {
	/**
	 * Maximum size of a string field.
	 */
	public static final int STRING_MAX_FIELD_SIZE = 10000000;

	static {
		resources = ResourceBundle.getBundle("resources/snow/SNowDriver", locale);
		try {
			// Registration happens in the static block, so loading the class is enough; a failure
			// becomes a RuntimeException, which stops class initialization.
			DriverManager.registerDriver(new SNowDriver());
		} catch (SQLException e) {
			throw new RuntimeException(resources.getString("registerError") + e);
		}
	}

	/**
	 * Construct a driver object used to create connections to ServiceNow data sources.
	 */
	public SNowDriver() {
		super();
		_MAJORVERSION = 0;
		_MINORVERSION = 2;
	}

	public boolean acceptsURL(String url) throws SQLException {
		//jdbc:snow://
		if (url.toLowerCase().indexOf("jdbc:snow://") < 0) {
			return false;
		} else {
			return true;
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null for a URL it does not accept lets DriverManager go on to the other
		// registered drivers.
		if (!acceptsURL(url)) {
			return null;
		}
		if (info == null) {
			info = new Properties();
		}
		int index = url.toLowerCase().indexOf("jdbc:snow://");
		url = url.substring(index + 12);

		index = url.indexOf("?");
		if (index > 0) {
			String props = url.substring(index + 1);
			url = url.substring(0, index);

			// Tokens alternate name, value across the =, & and ; delimiters, e.g.
			// host?user=bob&debug=true puts user=bob and debug=true into info and switches on
			// global debug output; a trailing name with no value is dropped.
			StringTokenizer st = new StringTokenizer(props, "=&;");
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				if (st.hasMoreTokens()) {
					String value = st.nextToken();
					info.put(name, value);
					if (name.equals("debug")) {
						if (value.equals("1") || value.equalsIgnoreCase("true")) {
							UnityDriver.DEBUG = true;
						}
					} else if (value.equalsIgnoreCase("log")) {
						if (st.hasMoreTokens()) {
							info.setProperty("log", st.nextToken());
						}
					}
				}
			}
		}
		// The log file may come from the caller's properties or from the URL, since both end up in
		// info by this point.
		String logFile = info.getProperty("log");
		if (logFile != null && !logFile.equals("")) {
			UnityDriver.initializeLog(logFile);
		}
		// E.g. a URL with no query part leaves here with rebuildschema=false and
		// schema=snow_schema.xml.
		if (!info.containsKey("rebuildschema")) {
			info.put("rebuildschema", "false");
		}
		if (info.getProperty("schema") == null) {
			info.put("schema", "snow_schema.xml");
		}
		return new SNowConnection(url, info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		String[] infoNames = { "debug", "user", "password", "cursor", "encoding", "schema",
				"rebuildschema" };
		String[] defaultValues = { "false", "", "", "client", "utf-8", "", "false" };
		String[][] choices = { { "true", "false" }, {}, {}, { "client", "server" }, { "utf-8" }, {},
				{ "true", "false" } };
		String[] descriptions =
				{ "The debug property will cause the driver to print out debug information to the console during its operation.",
						"User name for connection.", "Password for connection.",
						"For scrollable ResultSets, should the cursor be on the client or server.",
						"Character encoding used.", "Location of schema as a URI.",
						"If true, rebuilds schema for connection.  If false, uses existing cached schema if available.  Uses location provided in schema property." };
		// The five arrays are parallel and read with the same index, so an entry added to one must
		// be added at the same position in every array.
		boolean[] required = { false, true, false, false, false, false, false };

		DriverPropertyInfo[] dpi = new DriverPropertyInfo[infoNames.length];
		for (int i = 0; i < infoNames.length; i++) {
			dpi[i] = new DriverPropertyInfo(infoNames[i], defaultValues[i]);
			if (info != null && info.containsKey(infoNames[i])) {
				dpi[i].value = info.getProperty(infoNames[i]);
			}
			dpi[i].description = descriptions[i];
			dpi[i].choices = choices[i];
			dpi[i].required = required[i];
		}
		return dpi;
	}

}
