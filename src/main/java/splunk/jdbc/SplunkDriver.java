package splunk.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

public class SplunkDriver extends DriverImpl {
	//Match against URLs of this form..
	public static final String URL_PREFIX = "jdbc:splunk://";
	
	//The search field
	public static final String SEARCH_FIELD = "search";
	
	//String max field size
	public static final int STRING_MAX_FIELD_SIZE = 10000000;
	
	//The driver's own bundle: the base class's static field is shared with the other web drivers.
	protected static ResourceBundle resources;

	static {
		//Register the driver with the DriverManager.
		resources = ResourceBundle.getBundle("resources/splunk", locale);

        // The bundle is loaded first because the failure message is read from it. An exception
        // here fails class initialisation.
        try
		{
			DriverManager.registerDriver(new SplunkDriver());
		}
		catch (SQLException e)
		{
			throw new RuntimeException(resources.getString("registerError") + e);
		}
	}

	protected static ResourceBundle getResources()
	{
		return resources;
	}
	
	public SplunkDriver()
	{
		this._MAJORVERSION = 0;
		this._MINORVERSION = 2;
	}

	/**
     * The driver is responsible for determining if it can handle
     * the database URL.
     */
	public boolean acceptsURL(String url) throws SQLException
	{
		// The match is case-insensitive and can occur anywhere in the string, not only at the
		// start. A null url throws NullPointerException.
		if (url.toLowerCase().indexOf("jdbc:splunk://") < 0) {
			return false;
		}

		return true;
	}

	/**
	 * Main method.  Parses properties and initiates query.
	 */
	public Connection connect(String url, Properties properties) throws SQLException
	{
		//Parse URL, configuration parameters, and debug/logging print commands.
		if(!acceptsURL(url)){
			// Returning null rather than throwing lets DriverManager try other drivers for this
			// URL.
			return null;
		}

		// (1) Check debug flag and parse properties.
		Properties info = properties;
		// When the caller passes Properties, that same object receives the URL options and
		// defaults below.
		if(properties == null)
		{
			info = new Properties();
		}
		
		//Get rid of jdbc:splunk:// prefix
		String 	newURL = url.substring(url.toLowerCase().indexOf("jdbc:splunk://") + "jdbc:splunk://".length());
		String 	sub_url = newURL;
	 	
	 	// A '?' at index 0 is not treated as the start of options.
	 	int i = sub_url.indexOf("?");
		if(i > 0){
			String params = sub_url.substring(i+1);
			// Empty values collapse. "a=&b=2" gives tokens a, b, 2, so a gets "b", and the
			// trailing 2 has no value and is dropped.
			StringTokenizer st = new StringTokenizer(params, "=&;");
			while( st.hasMoreTokens() ) {
	            String key = st.nextToken();
	            if( st.hasMoreTokens() ) {
	                String value = st.nextToken();
	                info.put(key, value);
	                if(key.equals("debug")){
						if(value.equals("1") || value.equalsIgnoreCase("true")){
							// The global flag is only switched on here. Nothing in this method
							// turns it off.
							UnityDriver.DEBUG = true;
						}
					}
					else if(value.equalsIgnoreCase("log") && st.hasMoreTokens()){
		                		info.setProperty("log", st.nextToken());
					}
	            }
	        }
			newURL = sub_url.substring(0, i);
		}
		
		//Look for port number in the form PROTOCOL://IP_ADDRESS:PORT
		//If it is not specified, set the default of 8089.
		int port = 8089;
		sub_url = newURL;
		// "host:9000" gives url "host" and port 9000. For "host:abc" the port stays 8089 and url
		// keeps the colon.
		i = sub_url.indexOf(':');
		if(i > 0){
			try{
				port = Integer.parseInt(sub_url.substring(i+1));
				sub_url = sub_url.substring(0, i);
			}catch(Exception z){
			}
		}
		
		//New URL string stays (IP_ADDRESS) colon (PORT) 

		//url will be the IP address.  Port will be port number.
		info.put("url", sub_url);
		// These overwrite any url or port given as URL options.
		info.put("port", port + "");
		
		//Check for server logging parameter.  If there is a log parameter, then do the logging here.
		String logParam = info.getProperty("log");
		if (logParam != null && !logParam.equals("")) {
			UnityDriver.initializeLog(logParam);
		}
		
		//Check to see if a rebuild schema is requested
		if(!info.containsKey("rebuildschema")){
			// rebuildschema and schema get defaults only when they are absent.
			info.put("rebuildschema","false");
		}
		
		//Check to see if a schema is mentioned
		if(info.getProperty("schema") == null){
			info.put("schema","splunk_schema.xml");
		}

		//Create connection.
		return new SplunkConnection(newURL, info);
	}
	
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) throws SQLException {

		// The six arrays are parallel: they must keep the same length and order, and name drives
		// the loop.
		String[] name = {"debug", "user", "password", "cursor", "encoding", "schema", "rebuildschema", "maxcsvrows"};
		String[] value = {"false", "", "", "client", "utf-8", "", "false", "50000"};
		String[][] choices = {{"true","false"}, new String[0], new String[0], {"client","server"}, {"utf-8"}, new String[0], {"true","false"}, new String[0]};
		String[] description = {
			"The debug property will cause the driver to print out debug information to the console during its operation.",
			"User name for connection.",
			"Password for connection.",
			"For scrollable ResultSets, should the cursor be on the client or server.",
			"Character encoding used.",
			"Location of schema as a URI.",
			"If true, rebuilds schema for connection.  If false, uses existing cached schema if available.  Uses location provided in schema property.",
			"Maximum number of rows processed using CSV jobs (default 50000).  Set to 0 to make all jobs export jobs using JSON output."
		};
		boolean[] required = {false, true, false, false, false, false, false, false};
		DriverPropertyInfo[] propertyInfo = new DriverPropertyInfo[name.length];

		for(int i=0;i<name.length;i++){
			propertyInfo[i] = new DriverPropertyInfo(name[i], value[i]);

			// A value present in properties replaces the default shown.
			if(properties != null){
				if(properties.containsKey(name[i])){
					propertyInfo[i].value = properties.getProperty(name[i]);
				}
			}
			
			propertyInfo[i].description = description[i];
			propertyInfo[i].choices = choices[i];
			propertyInfo[i].required = required[i];
		}
		
		return propertyInfo;
	}
}
