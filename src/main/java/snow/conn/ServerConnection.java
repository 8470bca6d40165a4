package snow.conn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.codec.binary.Base64;

import snow.jdbc.SNowDriver;
import snow.jdbc.SNowStatement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.StatementImpl;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.SecureAuthenticator;
import unity.util.StringFunc;

/** Represents an actual connection to a ServiceNow server.  This 
 * class contains a Java connection to the server and manages SNowExecutor instances.
 */
public class ServerConnection implements IServerConnection
{
  private String url;
  private Properties properties;
  private UnityConnection uconn;
  private SourceDatabase database;
  private GlobalSchema schema;
  private String schemaLocation;  
  private Connection connection;  // Java connection to ServiceNow URL.
  private HashMap<Long, SNowExecutor> executors; // Executors for managing queries
  /**
   * Upper bound on concurrent WSDL requests while the schema is built.
   */
  private static int MAX_THREADS = 50;
  
  public ServerConnection( String url, Connection connection )
  {
    this.url = url;
    this.uconn = null;
    this.connection = connection;
    executors = new HashMap<Long, SNowExecutor>();
  }
  
  /** Initialize the server (authenticate and connect to ServiceNow).
   */
  public void connect( Properties properties ) throws SQLException
  {
    try
    {
      // Defaults are written back into this Properties object so getRecords, which reads user and
      // password from it, sends the same credentials.
      this.properties = properties;
      //use admin username and password by default
      String user = properties.getProperty("user");
      if (user == null)
      {
        user = "admin";
        this.properties.setProperty("user", user);
      }
      String passwd = properties.getProperty("password");
      if (passwd == null)
      {
        passwd = "admin";
        this.properties.setProperty("password", passwd);
      }
      //authenticate
      SecureAuthenticator sa = SecureAuthenticator.getInstance();
      PasswordAuthentication pa;
      URL url;
      
      try 
      {
        // Credentials are registered for the HTTPS host on its port, 443 unless the URL names one.
        // The authenticator is installed for the whole JVM, so later URL connections such as the
        // WSDL fetches can answer authentication challenges.
        url = new URL("https://" + this.url + (this.url.indexOf(':') < 0 ? ":443" : ""));
        pa = new PasswordAuthentication(user, passwd.toCharArray());
        sa.register(url, pa);
        Authenticator.setDefault(sa);
      }
      catch(Exception e1)
      {
        throw new SQLException("Error authenticating with ServiceNow.  Check user id and password.\n" + e1);
      }
      // Schema source order: rebuildschema=true always rebuilds from the server. Otherwise a file
      // named by the schema property is tried, and if neither yields a schema it is built from the
      // server.
      Object rebuild = this.properties.get("rebuildschema");
      schemaLocation = (String)this.properties.get("schema");
      if (rebuild != null && rebuild.toString().equalsIgnoreCase("true"))
      {
        buildSchema();
      }
      else if (schemaLocation != null)
      {
        schema = new GlobalSchema();
        // A failed load discards the partly filled schema so the fallback below builds a new one.
        if (!loadSchema(schemaLocation))
          schema = null;
      }
      if (schema == null)
        buildSchema();
    }
    catch (Exception ex)
    {
      throw new SQLException(ex);
    }
  }

  
  /** Execute a query other than the initial query.  Not supported; always returns null.
   */
  public ResultSet getMoreResults(int resultSetConcurrency, SNowStatement stmt) throws SQLException 
  {
    return null;
  }

  /** Processes a query directly with UnityJDBC when ServiceNow cannot handle it.
   */
  private ResultSet processQueryWithUnity(String sql, GlobalSchema gschema, GlobalQuery gquery ) throws SQLException 
  {
    if ( UnityDriver.DEBUG )
    {
      System.out.println("Processing query in UnityJDBC not handled by ServiceNow.");
    }
    // Time to use the UnityJDBC driver directly
    
    if ( uconn == null )
    {
      // The UnityJDBC connection is created on first use and then reused. Loading the driver class
      // lets DriverManager resolve the jdbc:unity URL.
      try
      {
        Class.forName("unity.jdbc.UnityDriver");
      }
      catch (ClassNotFoundException e)
      {
        throw new SQLException(e);
      }
    
      uconn = (UnityConnection)DriverManager.getConnection( "jdbc:unity://virtual", new Properties() );
    }
    
    // Build schema and connect to data source
    uconn.setGlobalSchema(gschema);
    // Registered under the same name as the source database built in buildSourceDatabase.
    uconn.setConnection("servicenow", connection);
    
    UnityStatement stmt = (UnityStatement)uconn.createStatement();
    GlobalQuery gq = null;
    
    if ( gquery == null )
    {
      // Without a parsed query the SQL text is parsed here. Otherwise the given query is optimized
      // and receives the original text.
      gq = stmt.parseQuery(sql, true);
    }
    else
    {
      // Optimize the query
      gquery.setLocalProcessing(true);
      Optimizer op = new Optimizer(gquery, true, stmt);
      gq = op.optimize();
      gq.setQueryString(sql);
    }

    // Execute it
    return stmt.executeQuery(gq);
  }
  
  /** Parse a query into a GlobalQuery object.
   */
  public GlobalQuery parseQuery(String sql) throws SQLException
  {
    GlobalQuery gquery = null;
    
    // Null or empty SQL yields null rather than an error.
    if ( sql == null || sql.equals("") )
    {
      return null;
    }
    
    sql = StringFunc.verifyTerminator(sql);
    
    GlobalSchema gschema = getSchema();
    GlobalParser gp = new GlobalParser(false, true);
    
    gquery = gp.parse(sql, gschema);
    
    gquery.setQueryString(sql);
    
    Optimizer.basicOptimization(gquery);
    
    return gquery;
  }
  
  /** Create an executor for running a query.  Will remove if one already exists.
   *  Extend code if not dealing with 1 executor per statement case anymore.
   */
  protected synchronized SNowExecutor createExecutor(long statementId) throws SQLException
  {
    // Each statement id maps to at most one executor. A previous one is closed, releasing its
    // operator, before it is replaced.
    SNowExecutor e = executors.get( statementId );
    
    if ( e != null )
    {
      // We already had an executor for this statement. Close it and recreate.
      e.close(); 
      executors.remove(statementId);
    }
    
    e = new SNowExecutor(url, statementId);
    
    // Put in the map
    executors.put( statementId, e);

    return e;
  }

  /** Executes a query String (parsing will take place).  Will first try to execute with
   * SNowExecutor and if that fails, will execute with UnityJDBC.
   */
  public ResultSet executeQuery(String sql, int resultSetConcurrency, SNowStatement stmt) throws SQLException
  {
    try
    {
      // The connection test SELECT 1 is answered locally with one row of a single INT column
      // Field1 holding 1, without contacting the server.
      if (sql.trim().equals("SELECT 1"))
      {
        ArrayList rows = new ArrayList();
        ArrayList row = new ArrayList(1);
        row.add(1);
        rows.add(row);
        ArrayList extractedFields = new ArrayList(1);
        extractedFields.add(new SourceField(null, null, null, "Field1", Types.INTEGER, "INT", 4,
                0, 0, 0, "", null, 0, 1, "YES"));
        return new LocalResultSet(rows, new String[]{"Field1"}, extractedFields);
      }
      SNowExecutor executor = createExecutor(stmt.getStatementId());
      ResultSet rs = null;
      try
      {
        rs = executor.execute(sql, resultSetConcurrency, stmt, schema, this);
      }
      catch (SQLException ex)
      {
        // A failure falls back to UnityJDBC once. A statement already promoted to Unity rethrows
        // instead.
        if ( stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY )
        {
          // Try to process in Unity
          rs = processQueryWithUnity( sql, schema, executor.getGlobalQuery() );
        }
        else
        {
          throw ex;
        }
      }

      return rs;
    }
    catch (Exception e)
    {
      // Every failure, including one that is already an SQLException, is wrapped in a new
      // SQLException.
      throw new SQLException(e);
    }
  }

  /** Execute a query with a prepared GlobalQuery.  Will first try to execute with
   * SNowExecutor and if that fails, will execute with UnityJDBC.
   */
  public ResultSet executePreparedQuery(GlobalQuery gquery, int resultSetConcurrency, SNowStatement stmt, String sql) throws SQLException 
  {
    ResultSet rs = null; 
    
    try
    {
      rs = createExecutor(stmt.getStatementId()).execute(gquery, resultSetConcurrency, stmt, schema, this);
    }
    catch (SQLException ex)
    {
      // Same fallback as executeQuery. The given SQL text becomes the query string of the
      // optimized query.
      if ( stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY )
      {
        // Try to process in Unity
        rs = processQueryWithUnity( sql, schema, gquery );
      }
      else
      {
        throw ex;
      }
    }
    catch (Exception ex)
    {
      throw new SQLException(ex);
    }

    return rs;
  } 

  /** Pass off next call to the executor for this statement Id.
   */
  public boolean next(long id, Tuple t) throws SQLException 
  {
    // An unknown or closed statement id reports no more rows.
    SNowExecutor executor = executors.get( id );
    
    if( executor == null )
    {
      return false;
    }
    
    return executor.next(t);
  }

  /** Not supported by server.
   */
  public boolean get(long id, int index, Tuple t) throws SQLException 
  {
    return false;
  }

  public int getLast(long id) throws SQLException 
  {
    return 0;
  }

  public void close() throws SQLException 
  {
    // Don't close java connection for server.
  }

  /** Close the query executor for the statement Id.
   */
  public void closeStatement(long statementId) throws SQLException 
  {
    SNowExecutor executor = executors.get( statementId );
    
    if( executor != null )
    {
      executor.close();
      executors.remove(statementId);
    }
  }

  /** Get the user name for this connection.
   */
  public String getUserName()
  {
    return properties.getProperty("user");
  }

  /** Get the source database for this connection.  Builds schema if necessary.
   */
  public SourceDatabase getDatabase()
  {
    // A failed build is reported as null rather than as an exception.
    if ( database == null )
    {
      try
      {
        buildSchema();
      }
      catch (Exception ex)
      {
        return null;
      }
    }
    
    return database;
  }
  
  /** Build the global schema and get it.
   */
  public GlobalSchema getSchema() throws SQLException
  {
    if ( database == null )
    {
      buildSchema();
    
    }
    
    return schema;
  }
  
  /** Builds the database and schema.
   */
  public void buildSchema() throws SQLException
  {
    if ( UnityDriver.DEBUG )
    {
      System.out.println("Building schema");
    }
  
    database = buildSourceDatabase();
    
    if( schema == null )
    {
      schema = new GlobalSchema();
    }
    
    schema.addDatabase(database);
    schema.linkForeignKeysAndJoinsAll();
    
    // When a schema file is configured, every build rewrites it.
    if ( schemaLocation != null )
    {
      saveSchema(schemaLocation);
    }
  }
  
  /** Builds a SourceDatabase that corresponds to the database for the ServiceNow
   * server.  Queries the ServiceNow server objects in sys_dictionary and builds the SourceTables and
   * other descriptor objects (fields, joins, etc.)
   */
  public SourceDatabase buildSourceDatabase() throws SQLException
  {
    long startTime = System.currentTimeMillis();
    String name = "servicenow";
    SourceDatabase db = new AnnotatedSourceDatabase(name, name, "ServiceNow", "Calgary", "jdbc:snow://" + url, "snow.jdbc.SNowDriver", '"');
    db.setJavaDriverClassName("snow.jdbc.SNowDriver");
    db.setDatabaseId(82030000);

    Attribute[] attributes = { new Attribute("element", Types.VARCHAR, 0), new Attribute("name", Types.VARCHAR, 0),
        new Attribute("internal_type", Types.VARCHAR, 0), new Attribute("reference", Types.VARCHAR, 0) };
    Relation relation = new Relation(attributes);
    
    // These sys_dictionary columns are dropped from the response. Rows are read through the
    // four-attribute relation above.
    String excludeFields = "active,array,attributes,audit,calculation,choice,choice_field,choice_table,comments,create_roles,default_value,defaultsort,delete_roles,"+
                   "dependent,display,dynamic_creation,dynamic_creation_script,element_reference,foreign_database,mandatory,read_only,read_roles,"+
                   "reference_cascade_rule,reference_floats,reference_qual,reference_type,sizeclass,spell_check,sys_class_name,sys_created_by,"+
                   "sys_created_on,sys_mod_count,sys_updated_by,sys_updated_on,table_reference,text_index,u_relationship_type,unique,virtual,"+
                   "widget,write_roles,xml_view,sys_id";
    String columnInfoUrl = "https://" + url + "/" + "sys_dictionary.do?SOAP";
    // use getRecords to retrieve column names information from sys_dictionary
    HashMap<String, String> parameters = new HashMap<String, String>();
    // At most 50000 dictionary rows are read.
    parameters.put("__limit", "50000");
    parameters.put("__exclude_columns", excludeFields);
    // Ordering by table name keeps each table's rows contiguous, which the loop below relies on to
    // detect where one table ends.
    parameters.put("__order_by", "name");
    
    ArrayList<Tuple> columnInfo = getRecords(columnInfoUrl, "sys_dictionary", parameters, relation, properties);
    
    if ( columnInfo == null )
    {
      throw new SQLException("Failed to retrieve ServiceNow metadata information from URL: " + columnInfoUrl);
    }
  
    if ( UnityDriver.DEBUG )
    {
      System.out.println("Time to retrieve/process sys_dictionary: " + (System.currentTimeMillis()-startTime) + " from url: " + columnInfoUrl );
    }
    
    int elementId, nameId, typeId, refId;
    // elementId indexes the column name (element) and nameId the table name (name).
    elementId = relation.getAttributeIndexByName("element");
    nameId = relation.getAttributeIndexByName("name");
    typeId = relation.getAttributeIndexByName("internal_type");
    refId = relation.getAttributeIndexByName("reference");
    int ordinal = 1;
    
    String tname = "", reference;
    HashMap<String, SourceField> fields = null;
    SourceKey pkey = null;
    ArrayList<SourceForeignKey> fkeys = new ArrayList<SourceForeignKey>();
    LinkedHashMap<String, SourceTable> tables = new LinkedHashMap<String, SourceTable>();
    
    if ( UnityDriver.DEBUG )
    {
      System.out.println("Number of tables to process: " + columnInfo.size() );
    }
    
    // Each table's WSDL is fetched on a pool thread, and all must finish before tables is read.
    ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
    // Loop through tuples and process each record.
    //
    for (int i = 0; i < columnInfo.size(); i++)
    {
      Tuple r = columnInfo.get(i);
      
      String newTableName = r.getString(nameId);
      
      // A change of table name closes the previous table: its collections go to a RequestThread.
      // Fresh ones are created because that thread keeps and modifies the old ones.
      if( tname != null && !tname.equals( newTableName ) )
      {
        // The initial empty name means nothing is submitted before the first table.
        if ( !tname.equals("") )
        {
          String schemaUrl = "https://" + url + "/" + tname + ".do?WSDL";
          
          executor.execute(new RequestThread(db, tname, schemaUrl, fields, tables, pkey, fkeys));
        }
        
        fields = new HashMap<String, SourceField>();
        ordinal = 1;
        pkey = null;
        fkeys = new ArrayList<SourceForeignKey>();
        tname = newTableName;
      }
      
      // Rows without a table name, or (below) without a column name or type, add no field.
      if( newTableName == null )
      {
        continue; 
      }

      String cname = r.getString(elementId);
      String ctype = r.getString(typeId);
      int ctypeId = Types.VARCHAR;
      
      if( cname == null || ctype == null )
      {
        continue;
      }
      
      SourceField field = new AnnotatedSourceField();
      field.setColumnName(cname);
      ctype = ctype.toLowerCase();
      
      // Types are matched in this order, so a type containing time becomes TIMESTAMP even if it
      // also contains reference. Unmatched types stay VARCHAR.
      if (ctype.equals("integer"))
      {
        ctypeId = Types.INTEGER;
      }
      
      else if (ctype.equals("boolean") || ctype.equals("true/false"))
      {
        ctypeId = Types.BOOLEAN;
      }
      
      else if (ctype.contains("time"))
      {
        ctypeId = Types.TIMESTAMP;
      }
      
      else if (ctype.contains("guid") || ctype.contains("sys id"))
      {
        ctypeId = Types.VARCHAR;
        ArrayList<SourceField> keyFields = new ArrayList<SourceField>();
        keyFields.add(field);
        // The table's primary key is the last guid or sys id column seen. An earlier one is
        // replaced.
        pkey = new AnnotatedSourceKey(keyFields, 1, "PK_" + newTableName);
      }
      
      else if (ctype.contains("reference"))
      {
        ctypeId = Types.VARCHAR;
        ArrayList<String> keyCols = new ArrayList<String>();
        keyCols.add(cname);
        ArrayList<SourceField> keyFields = new ArrayList<SourceField>();
        keyFields.add(field);
        reference = r.getString(refId);
        // Foreign key named FK_<referenced table>_<column>, e.g. table t and column c give FK_t_c.
        fkeys.add(new AnnotatedSourceForeignKey(null, keyFields, keyCols, "FK_" + reference + "_" + cname, reference));
      }
      
      field.setDataTypeName(Attribute.getTypeName(ctypeId));
      field.setDataType(ctypeId);
      field.setTableName(newTableName);
      // Ordinals restart at 1 for each table and count only rows that became fields.
      field.setOrdinalPosition(ordinal++);
      SourceField.setSizeByType(field, SNowDriver.STRING_MAX_FIELD_SIZE);
      fields.put(cname, field);
    }
    
    // Submit the last table, which is not followed by a table name change
    if ( tname != null && !tname.equals("") )
    {
      String schemaUrl = "https://" + url + "/" + tname + ".do?WSDL";
      
      executor.execute(new RequestThread(db, tname, schemaUrl, fields, tables, pkey, fkeys));
    }
    
    executor.shutdown();
    // Waits for every submitted RequestThread to finish before the shared table map is read.
    while (!executor.isTerminated()) {}
    
    // Only a build where every table failed is an error. Individual failures just leave tables
    // out.
    if ( tables.size() == 0 )
    {
      throw new SQLException("Failed to retrieve ServiceNow metadata information from URL: " + columnInfoUrl);
    }
    
    db.setSourceTables(tables);
    
    if( UnityDriver.DEBUG )
    {
      System.out.println("Schema extraction time: " + (System.currentTimeMillis()-startTime) );
    }
    
    return db;
  }

  public void setFetchSize(int fetchDirection, int rows)
  {
    // No implementation
  }

  /** Save the schema to the specified file.
   */
  public void saveSchema(String fname) throws SQLException
  {
    try
    {
      File file = new File(fname);
    
      // Requires database to have been built or loaded first.
      database.exportXML(file);
    }
    catch (IOException ex)
    {
      throw new SQLException("Error while saving schema to file: " + ex);
    }
  }
  
  /** Load the schema from the specified file.
   */
  public boolean loadSchema(String fname) throws SQLException
  {
    try 
    {
      BufferedInputStream bin = FileManager.openInputFile(fname);
      // Any failure, including a missing file, returns false rather than throwing.
      database = schema.importSchema(bin);

      schema.addDatabase(database);
      schema.linkForeignKeysAndJoinsAll();
      
      return true;
    }
    catch (Exception e)
    {
      //could not use the location provided to load the schema
      return false;
    }
  }
  
  /** Send a SOAP request and get the tuples returned from that request.
   *  @param url The full resource URL.
   *  @param ObjectName The name of the object/table to run queries on (from the URL)
   *  @param parameters The URL params.
   *  @param relation The relation (table) to be returned.
   *  @param properties The list of properties containing the user name and password.
   */
  public static ArrayList<Tuple> getRecords(String url, String ObjectName,
    HashMap<String, String> parameters, Relation relation,
    Properties properties) throws SQLException
  {
    try
    {
      MessageFactory messageFactory = MessageFactory.newInstance();
      SOAPMessage soapMessage = messageFactory.createMessage();
      SOAPPart soapPart = soapMessage.getSOAPPart();
      String serverURI = "http://www.service-now.com/" + ObjectName;
      
      // SOAP Envelope
      SOAPEnvelope envelope = soapPart.getEnvelope();
      // Body elements use prefix x, bound to the namespace of the object, e.g. sys_dictionary.
      envelope.addNamespaceDeclaration("x", serverURI);
  
      // SOAP Body
      SOAPBody soapBody = envelope.getBody();
      
      // add authentication header
      StringBuffer sb = new StringBuffer();
      byte[] encodeBase64;
      String auth;
      sb.append(properties.getProperty("user")).append(":").
              append(properties.getProperty("password"));
  
      // Basic credentials are user:password in Base64 using the platform charset, e.g. u:p becomes
      // Basic dTpw.
      encodeBase64 = Base64.encodeBase64(sb.toString().getBytes());
      auth = "Basic " + new String(encodeBase64);
      soapMessage.getMimeHeaders().addHeader("Authorization", auth);
      
      // add body elements
      SOAPElement soapBodyElem = soapBody.addChildElement("getRecords", "x");
      
      // Each parameter becomes a child element of getRecords. HashMap gives no fixed order.
      for (Map.Entry<String, String> entry : parameters.entrySet())
      {
        SOAPElement soapBodyElem1 = soapBodyElem.addChildElement(entry.getKey());
        soapBodyElem1.addTextNode(entry.getValue());
      }
  
      // create and send the soap message
      SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
      SOAPConnection soapConnection = soapConnectionFactory.createConnection();
      // url must already contain a query string, since the flag is appended with &.
      String requestUrl = url + "&redirectedSupported=true";
      SOAPMessage soapResponse;
      try
      {
        soapResponse = soapConnection.call(soapMessage, new URL(requestUrl));
      }
      finally
      {
        soapConnection.close();
      }
      // parse response
      soapBody = soapResponse.getSOAPBody();
      // Rows are parsed from the first child of the response body against the given relation.
      return new SoapResultParser(soapBody.getFirstChild(), relation).getRows();
    }
    catch (Exception e)
    {
      // Errors are printed and rethrown, so a null result can only come from the parser.
      System.out.println(e);
      e.printStackTrace();
      throw new SQLException ("Error retrieving records with a SOAP request.  Request URL: " + url + " Error: " + e);
    }
  }

  public Properties getProperties()
  {
    return properties;
  }

  public GlobalCommand getCommand(long id) throws SQLException 
  {
    SNowExecutor executor = executors.get( id );
    
    if( executor == null )
    {
      return null;
    }
    
    return executor.getGlobalQuery();
  }
}
