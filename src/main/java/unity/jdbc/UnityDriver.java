package unity.jdbc;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;
import unity.io.FileManager;
import unity.mapping.DatabaseMapping;
import unity.util.CipherParamImpl;
import unity.util.LicenseParamImpl;
import unity.util.PublicKeyStoreParamImpl;
import unity.util.UsageTracker;

/**
 * The class is the main driver class for UnityJDBC.  It creates the driver classes for the virtual database connections.
 */
public class UnityDriver implements Driver {

	/** The PrintWriter object used to print to the log file. */
	public static PrintWriter out;

	public static final Locale locale = Locale.getDefault();

	/**
	 * Resolved once at class load for the default locale. A missing bundle fails class
	 * initialisation.
	 */
	public static ResourceBundle i18n = ResourceBundle.getBundle("resources/unity", locale);

	/** Major version of UnityJDBC */
	public static final int _MAJORVERSION = 4;

	/** Minor version of UnityJDBC */
	public static final int _MINORVERSION = 3;

	/** Build version of UnityJDBC */
	public static final int _BUILD = 135;

	/**
	 * If true, an exception is thrown if a user tries to use a feature restricted in the trial.
	 */
	public static final boolean NO_TRIAL_EXCEPTION = true;

	private static boolean TRIAL = true;

	private static boolean CLIENT_VERSION = false;

	/** The limit on the number of connections that can be created. */
	private static final int CONNECTION_LIMIT = 3;

	/**
	 * The maximum number of results that can be returned.
	 */
	private static final int MAX_RESULTS = 100;

	/** The name of the driver. */
	public static final String DRIVER_NAME = "UnityJDBC";

	/** If true, operations performed by the driver are printed to the console and possibly the log file. */
	public static boolean DEBUG = false;

	private static Cache cache = null;

	private static DatabaseMapping mapper = null;

	public static final String VIRTUAL_NAME = "virtual";

	public static final String SOURCES_PROPERTY = "sources";

	public static final String JDBC_URL = "jdbc:unity://";

	public static ClassLoader classLoader;

	/** Registers the driver with the DriverManager. */
	static {
        try {
            java.sql.DriverManager.registerDriver(new UnityDriver());
        } catch (SQLException ex) {
            throw new RuntimeException("Failed to register UnityJDBC Driver: " +ex);
        }
    }

	/** Creates a driver object. */
	public UnityDriver() throws SQLException {
		//Initialize License Params and License Manager
		PublicKeyStoreParamImpl pubparam = new PublicKeyStoreParamImpl();
		CipherParamImpl cipherParam = new CipherParamImpl();
		LicenseParamImpl param = new LicenseParamImpl(pubparam, cipherParam);
		LicenseManager manager = new LicenseManager(param);
		InputStream licenseFile = this.getClass().getClassLoader().getResourceAsStream("license.lic");
		Object obj = null;
		String email = "testuser@vendor.example";
		if(licenseFile != null) {
			try {
				LicenseContent content = manager.verify(licenseFile.readAllBytes());
				// The license extra must be a Boolean array with at least two entries: index 0 is
				// the trial flag and index 1 is the client flag. Any failure in reading the
				// license is swallowed, leaving the defaults of trial and server.
				Boolean[] values = (Boolean[]) content.getExtra();
				if(values != null) {
					CLIENT_VERSION = values[1];
					TRIAL = values[0];
				    String lic_content_holder = content.getHolder().toString();
				    int email_index = lic_content_holder.indexOf("EMAILADDRESS=");
	    			if(email_index > 0) {
	    				// "EMAILADDRESS=" is 13 characters long, so the email is everything after
	    				// the equals sign to the end of the holder string.
	    				email = lic_content_holder.substring(email_index + 13);
	    			}
				}
			} catch(Exception e) {
			}
			FileManager.closeStream(licenseFile);
		}

		// The mapping is static and loaded only once per JVM, by the first driver constructed. The
		// bundled mapping is optional: without it only mapping.xml is loaded.
		if(mapper == null) {
			BufferedReader in = null;
			try {
				InputStream is = this.getClass().getClassLoader().getResourceAsStream("unity/mapping/.mapping");
				classLoader = this.getClass().getClassLoader();
				mapper = new DatabaseMapping();
				if(is != null) {
					in = new BufferedReader(new InputStreamReader(FileManager.getDecryptedStream(is, "UnityDriver.class", "PBKDF2WithHmacSHA1", "AES", 65536, 128, "AES/CBC/PKCS5Padding"), Charset.forName("UTF-8")));
					mapper.load(in);
				}
			} catch (IOException e) {
				throw new SQLException(i18n.getString("UnityDriver.ErrorLoadMapFile"));
			} finally {
				try {
					if(in != null) {
						in.close();
					}
				} catch(Exception e1) {}
			}

			// The optional mapping.xml is loaded into the same mapper after the bundled mapping.
			// Its errors are only printed and never fail construction.
			BufferedReader in2 = null;
			try {
				// Load mapping from mapping.xml file located on the classpath.
				InputStream is = this.getClass().getClassLoader().getResourceAsStream("mapping.xml");
				if(is != null) {
					in2 = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				    mapper.load(in2);
				    if(DEBUG) {
			            System.out.println(i18n.getString("UnityDriver.ReadUserMapFile"));
			        }
				}
			} catch(Exception e) {
				System.out.println(e);
			} finally {
				try {
					if(in2 != null) {
						in2.close();
					}
				} catch(Exception e) {}
			}
		}
		// A usage tracker is started on every construction, not only the first.
		UsageTracker ut = new UsageTracker(email);
		ut.start();
	}

	/**
	 * Checks url for proper JDBC protocol.  Driver can only make connections that start with
	 * jdbc:unity://[sources file path].  Otherwise, the DriverManager cannot use this driver
	 * to make connections.
	 * @param url Target connection url.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		if(url == null)
			return false;
		int index = (url.toLowerCase()).indexOf(JDBC_URL);
		if(index == 0)
			return true;
		return false;
	}

	/**
	 * Creates a connection using the sources configuration at the given URL.
	 * Returns null if the URL is not accepted by this driver.
	 * @param url File to get resource configuration information from.
	 * @param info Used for extra configuration parameters if needed.
	 *
	 */
	public Connection connect(String url, Properties info) throws SQLException {

		if(!acceptsURL(url))
			return null;
		boolean new_source = false;
		int index = url.indexOf("?");
		if(index > 0) {
			String parameters = url.substring(index + 1);
			// Keys and values alternate because '=', '&' and ';' all split tokens. A key with no
			// following token is dropped, except "new", which then defaults to "true".
			StringTokenizer tokenizer = new StringTokenizer(parameters, "=&;");
			while(tokenizer.hasMoreTokens()) {
				String property = tokenizer.nextToken();
				// DEBUG is static, so turning it on here affects every connection in the JVM. This
				// parsing never turns it back off.
				if(property.equalsIgnoreCase("debug")) {
					if(tokenizer.hasMoreTokens()) {
						if(tokenizer.nextToken().equalsIgnoreCase("true"))
							DEBUG = true;
					}
				} else if(property.equalsIgnoreCase("cache")) {
					if(tokenizer.hasMoreTokens()) {
						info.setProperty("cache", tokenizer.nextToken());
					}
				} else if(property.equalsIgnoreCase("new")) {
					if(tokenizer.hasMoreTokens()) {
						info.setProperty("new", tokenizer.nextToken());
					} else {
						info.setProperty("new", "true");
					}
					new_source = Boolean.parseBoolean(info.getProperty("new"));
				} else if(property.equalsIgnoreCase("sort_buffer_size")) {
					if(tokenizer.hasMoreTokens()) {
						info.setProperty("sort_buffer_size", tokenizer.nextToken());
					}
				} else if(property.equalsIgnoreCase("join_buffer_size")) {
					if(tokenizer.hasMoreTokens()) {
						info.setProperty("join_buffer_size", tokenizer.nextToken());
					}
				} else if(property.equalsIgnoreCase("log")) {
					if(tokenizer.hasMoreTokens()) {
						info.setProperty("log", tokenizer.nextToken());
					}
				} else {
					// Any other key is copied into info, so URL parameters override the caller's
					// properties of the same name.
					if(tokenizer.hasMoreTokens()) {
						info.setProperty(property, tokenizer.nextToken());
					}
				}
			}
			url = url.substring(0, index);
		}
		String log_file = info.getProperty("log");
		if(log_file != null && !log_file.equals("")) {
			// The log writer is opened only once per JVM, so a later "log" value is ignored.
			initializeLog(log_file);
		}
		String sources_file = url.substring(url.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length());
		Connection conn = null;
		if(DEBUG) {
            System.out.println("UnityJDBC Version " + getMajorVersion() + "." + getMinorVersion() + "." + _BUILD);
			System.out.println("Sources file: " + sources_file);
		}
		GlobalSchema global_schema = new GlobalSchema();
		// The name "virtual" takes the source list from the "sources" property instead of from a
		// file.
		if(sources_file.equals(VIRTUAL_NAME)) {
			global_schema.parseSources(info.getProperty(SOURCES_PROPERTY), info);
		} else {
			boolean encrypted = false;
			BufferedReader in;
			try {
				//If password is defined, try to decrypt file using that password.
				String password = info.getProperty("password");
				// A non-empty password means the sources file is read as encrypted. An empty
				// password is treated as no password.
				if(password != null && !password.equals("")) {
					encrypted = true;
					InputStream instr = FileManager.getDecryptedStream(sources_file, password, info);

					in = new BufferedReader(new InputStreamReader(instr, Charset.forName("UTF-8")));
				} else {
					InputStream instr = FileManager.getStream(sources_file);
					in = new BufferedReader(new InputStreamReader(instr, Charset.forName("UTF-8")));
				}
			} catch (IOException e) {
				// A missing or unreadable sources file is an error unless "new" was requested. In
				// that case an empty schema is exported to that path and then read back.
				if(!new_source)
					throw new SQLException("Unable to retrieve connection information at: " +
							sources_file + " Encrypted: " + encrypted + " Error: " + e);
				try {
					global_schema.exportSources(sources_file);
					in = new BufferedReader(new InputStreamReader(FileManager.getStream(sources_file), Charset.forName("UTF-8")));
				} catch(IOException e1) {
					throw new SQLException("Unable to create new connection information at: " + sources_file);
				}
			}
			try {
				global_schema.parseSourcesFile(in, url, info);
			} finally {
				try {
					if(in != null)
						in.close();
				} catch(IOException ioe) {}
			}
		}
		conn = new UnityConnection(global_schema, info);
		((UnityConnection) conn).initCache(cache);
		return conn;
	}

	/**
	 * Returns the major version number of the driver.  An application can compare version numbers
	 * to avoid mixing incompatable components.
	 */
	public int getMajorVersion() {
		return _MAJORVERSION;
	}

	/**
	 * Returns the minor version number of the driver.  An application can compare version numbers
	 * to avoid mixing incompatable components.
	 */
	public int getMinorVersion() {
		return _MINORVERSION;
	}

	/**
	 * Returns an array of properties that can be used in the connection process.
	 * Application servers can use this method to provide graphical interfaces for making connection.
	 * @param URL Target source to connect to.
	 * @param info Connection properties.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String URL, Properties info) throws SQLException {
		// These five arrays are parallel and indexed together, so entries must be added or removed
		// in all of them at the same position.
		String names[] = new String[] {"debug",
					  "new",
					  "user",
					  "password",
					  "encoding",
					  "log",
					  "join_buffer_size",
					  "sort_buffer_size"};
		String defaults[] = new String[] {"false",
					   "false",
					   "",
					   "",
					   "utf-8",
					   "",
					   "20000000",
					   "20000000"};
		String choices[][] = new String[][] {{"true",
				  				  			"false"},
							 	 			{"true",
				  				  			"false"},
							 	 			new String[0],
							 	 			new String[0],
							 	 			{"utf-8"},
							 	 			new String[0],
							 	 			new String[] {
							 	 				"A positive integer >= 1000000"
							 	 			},
							 	 			new String[] {
							 	 				"A positive integer >= 1000000"
							 	 			}};
		String descriptions[] = new String[] {"The debug property will cause the driver to print out debug information to the console during its operation.",
					   				   "If true, create a new virtual source.",
					   				   "User name for connection.",
					   				   "Password for connection.",
					   				   "Character encoding used.",
					   				   "File location of log file to store debugging information if debug is true.",
					   				   "Size to use in bytes for join operations.",
					   				   "Size to use in bytes for sort operations."};
		boolean required[] = new boolean[] {false,
					   					false,
					   					false,
					   					false,
					   					false,
					   					false,
					   					false,
					   					false};
		DriverPropertyInfo driverpropertyinfo[] = new DriverPropertyInfo[names.length];
		for(int i = 0; i < names.length; i++) {
			driverpropertyinfo[i] = new DriverPropertyInfo(names[i], defaults[i]);
			// A value supplied in info replaces the default shown to the caller.
			if(info != null && info.containsKey(names[i])) {
				driverpropertyinfo[i].value = info.getProperty(names[i]);
			}
			driverpropertyinfo[i].description = descriptions[i];
			driverpropertyinfo[i].choices = choices[i];
			driverpropertyinfo[i].required = required[i];
		}
		return driverpropertyinfo;
	}

	/**
	 * Always returns false.
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	/**
	 * Logging is not supported; always throws.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(i18n.getString("UnityDriver.NoLogging"));
	}

	/** Getter for the number of connections that can be created. */
	public static int getConnectionLimit() {
		return CONNECTION_LIMIT;
	}

	/** Getter for the isClient data member. */
	public static boolean isClientVersion() {
		return CLIENT_VERSION;
	}

	/** Getter for the max result size value in the UnityDriver class. */
	public static int getMaxResults() {
		return MAX_RESULTS;
	}

	/** Creates the cache. */
	public static void createCache() {
		if(cache == null) {
			cache = new Cache(1000, 5000);
			if(DEBUG)
				System.out.println("Created query cache.");
		}
	}

	/** Clears the cache of stored entries. */
	public static void clearCache() {
		if(cache != null) {
			cache.clear();
		}
	}

	/** Sets the expiry time for entries in the cache. */
	public static void setExpiryTime(int time) {
		// Requires createCache to have run first, because cache is dereferenced without a check.
		cache.setExpiryTime(time);
	}

	/** Returns the version of UnityJDBC. */
	public static String getVersion() {
		// With the defaults this gives "UnityJDBC Trial Server 4.3.135".
		String version = DRIVER_NAME;
		if(TRIAL) {
			version += " Trial ";
		} else {
			version += " Full ";
		}
		if(CLIENT_VERSION)
			version += "Client ";
		else
			version += "Server ";
		version += _MAJORVERSION + "." + _MINORVERSION + "." + _BUILD;
		return version;
	}

	/** Returns the license information. */
	public String getLicense() {
		String license_holder = "No license";
		PublicKeyStoreParamImpl pubparam = new PublicKeyStoreParamImpl();
		CipherParamImpl cipherParam = new CipherParamImpl();
		LicenseParamImpl param = new LicenseParamImpl(pubparam, cipherParam);
		LicenseManager manager = new LicenseManager(param);
		InputStream licenseFile = this.getClass().getClassLoader().getResourceAsStream("license.lic");
		Object obj = null;
		String email = "testuser@vendor.example";
		String common_name = "Trial User";
		String organization = "UnityJDBC";
		if(licenseFile != null) {
			try {
				LicenseContent content = manager.verify(licenseFile.readAllBytes());
				Boolean[] values = (Boolean[]) content.getExtra();
				if(values != null) {
					// Reading the license here also resets the static trial and client flags seen
					// by every caller.
					CLIENT_VERSION = values[1];
					TRIAL = values[0];

					String lic_content_holder = content.getHolder().toString();
					// The holder is split on ',' and '=', and each value is the token following
					// its key. If a key is the last token, nextToken throws and the result stays
					// "No license".
					StringTokenizer tokenizer = new StringTokenizer(lic_content_holder, ",=");
					while(tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken().trim();
						if(token.equals("EMAILADDRESS")) {
		    				email = tokenizer.nextToken();
		    			} else if(token.equals("CN")) {
		    				common_name = tokenizer.nextToken();
		    			} else if(token.equals("O")) {
		    				organization = tokenizer.nextToken();
		    			}
					}
					license_holder = "Licensed to: \n" + common_name + "\n" + organization + "\n" + email;
				}
			} catch(Exception e) {

			} finally {
				FileManager.closeStream(licenseFile);
			}
		}
		return license_holder;
	}

	public static java.sql.ResultSet translate(String s) {
		return null;
    }

	/** Gets the location of the file. */
	public static String getURLFilePath(String url) {
		int index = url.lastIndexOf('?');
		if(index >= 0) {
			return url.substring((url.toLowerCase()).indexOf(JDBC_URL) + JDBC_URL.length(), index);
		} else {
			return url.substring((url.toLowerCase()).indexOf(JDBC_URL) + JDBC_URL.length());
		}
	}

	public static boolean isTrial() {
		return TRIAL;
	}

	/** Initalizes the logging output stream.  Will not overwrite existing file. */
	public static void initializeLog(String logFile) {
		try {
			if(out == null) {
				// Opens in append mode, so an existing log file is extended rather than
				// overwritten.
				out = new PrintWriter(new FileWriter(logFile, true));
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/** If debug is true, the UnityJDBC driver prints the message to the console and writes it to the out stream. */
	public static void debug(String s) {
		if(DEBUG) {
			// Output failures are swallowed so that debugging never interrupts the driver.
			try {
				System.out.println(s);
				if(out != null) {
					out.println(s);
					out.flush();
				}
			} catch(Exception e) {
			}
		}
	}

}
