package splunk.conn;

import com.splunk.Event;
import com.splunk.Index;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobExportArgs;
import com.splunk.JobResultsArgs;
import com.splunk.MultiResultsReaderJson;
import com.splunk.ResultsReaderCsv;
import com.splunk.SavedSearch;
import com.splunk.SearchResults;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import splunk.jdbc.SplunkPreparedStatement;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.TranslateException;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.operators.SplunkScan;
import unity.parser.GlobalParser;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQJoinNode;
import unity.query.LQProductNode;
import unity.query.LQSelNode;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * This class handles the connections to Splunk Servers.  It implements the IServerConnection interface
 *
 */
public class ServerConnection implements IServerConnection {
    private String url;
    private Properties properties;
    private UnityConnection uconn;
    private SourceDatabase database;
    private GlobalSchema schema;
    private String schemaLocation;
    private Connection connection;
    /**
     * One executor per statement id. Replacing or removing an entry is how a statement's previous
     * result is dropped.
     */
    private ConcurrentHashMap<Long,SplunkExecutor> executors;
    private Service service;
    
    /**
     * The url is passed to every SplunkExecutor and used as the schema's JDBC url suffix. The host
     * for the login comes from the "url" property in connect.
     */
    public ServerConnection(String url, Connection connection) {
        this.url = url;
        uconn=null;
        this.connection = connection;
        executors = new ConcurrentHashMap<Long, SplunkExecutor>();
    }
    /**
     * Builds the connection to the server.
     */
    public void connect(Properties props) throws SQLException {
        try {
            properties = props;
            // Missing credentials are filled with defaults and written back into properties, so
            // getUserName and later queries see the same values used to log in.
            String user = props.getProperty("user");
            if (user == null) {
                user = "admin";
                properties.setProperty("user", user);
            }
            String password = props.getProperty("password");
            if (password == null) {
                password = "changeme";
                properties.setProperty("password", password);
            }
            // Threshold used by getRecords to choose between a CSV job and a JSON export. It is
            // stored as a string and parsed there on every call.
            if (!properties.containsKey("maxcsvrows")) {
                properties.setProperty("maxcsvrows", "50000");
            }
            
            ServiceArgs loginArgs = new ServiceArgs();
            loginArgs.setUsername(user);
            loginArgs.setPassword(password);
            loginArgs.setHost(props.getProperty("url"));
            // A missing or non-numeric "port" property throws here; the outer catch turns it into
            // an SQLException.
            loginArgs.setPort(Integer.parseInt(props.getProperty("port")));
            service = Service.connect(loginArgs);
            
            // The schema source is chosen in this order: a forced rebuild, then the file named by
            // "schema", then a fresh build when neither produced a schema.
            Object rebuild=properties.get("rebuildschema");
            schemaLocation = (String)properties.get("schema");
            if (rebuild != null && rebuild.toString().equalsIgnoreCase("true")) {
                buildSchema();
            } else if (schemaLocation != null) {
                schema=new GlobalSchema();
                // A failed load clears the schema so the check below rebuilds it. buildSchema then
                // writes the rebuilt schema back to the same file.
                if (!loadSchema(schemaLocation)) {
                    schema=null;
                }
            }
            if (schema == null) {
                buildSchema();
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    public ResultSet getMoreResults(int current, SplunkStatement stmt) throws SQLException
    {
        return null;
    }
    
    /** Gets a connection to UnityJDBC if one is not available.  This is part of the workaround for
     * unsupported splunk queries when used in conjunction with UnityJDBC.
     */
    private ResultSet processQueryWithUnity(String query, GlobalSchema schema, GlobalQuery globalQuery)
            throws SQLException {
        if (UnityDriver.DEBUG) {
            System.out.println("Processing query in UnityJDBC not handled by Splunk.");
        }
        // The UnityJDBC connection is opened on first fallback and reused by later ones.
        if (uconn == null) {
            try {
                Class.forName("unity.jdbc.UnityDriver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
            uconn =(UnityConnection) DriverManager.getConnection("jdbc:unity://virtual",new Properties());
        }
        // Schema and the "splunk" source connection are rebound on every call, so the Unity
        // connection always sees the current schema.
        uconn.setGlobalSchema(schema);
        uconn.setConnection("splunk", connection);
        UnityStatement stmt =(UnityStatement) uconn.createStatement();
        GlobalQuery gq=stmt.parseQuery(query, true);
        gq.setLocalProcessing(true);
        // The engine asks Splunk for each table's rows and does the rest itself, but a
        // DynamicSearch's search = '...' is the search Splunk runs: it goes with its table.
        ArrayList<LQSelNode> selects = new ArrayList<LQSelNode>();
        Optimizer.findTableSelJoinProd(gq.getLogicalQueryTree().getRoot(), new ArrayList<GQTableRef>(),
                selects, new ArrayList<LQJoinNode>(), new ArrayList<LQProductNode>());
        for (LQSelNode select : selects) {
            select.setSourceCondition(SplunkBuilder.isSearch(select.getCondition()));
        }
        gq=new Optimizer(gq,true,stmt).optimize();
        gq.setQueryString(query);
        return stmt.executeQuery(gq);
    }
        
    /**
     * Synchronized because statements on the same connection share the executors map. An existing
     * executor for the id is closed before it is replaced, so a re-executed statement does not
     * keep the old operator open.
     */
    protected synchronized SplunkExecutor createExecutor(long statementId) throws SQLException {
        SplunkExecutor executor = executors.get(statementId);
        if (executor != null) {
            executor.close();
            executors.remove(statementId);
        }
        
        SplunkExecutor e = new SplunkExecutor(url,statementId);
        executors.put(statementId, e);
        return e;
    }
    /**
     * Executes the query given by string.  The method translates this query into a GlobalQuery and then executes it.
     * 
     */
    public ResultSet executeQuery(String query, int curtype, SplunkStatement stmt) throws SQLException{
        try {
            // The connection test "SELECT 1" gets a one-row, one-column INTEGER result with value
            // 1, built locally without contacting the server.
            if (query.trim().equalsIgnoreCase("SELECT 1")) {
                ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
                ArrayList<Object> row = new ArrayList<Object>(1);
                row.add(1);
                data.add(row);
                ArrayList<SourceField> fields = new ArrayList<SourceField>(1);
                fields.add(new SourceField(null, null, null, "Field1", java.sql.Types.INTEGER,"INT", 4, 0, 0, 0, "", null, 0, 1, "YES"));
                return new unity.jdbc.LocalResultSet(data, new String[]{"Field1"}, fields);
           }
            SplunkExecutor executor = createExecutor(stmt.getStatementId());
            try {
                return executor.execute(query, curtype, stmt,schema,this);
            } catch (SQLException ex) {
                // Queries Splunk cannot run are retried through UnityJDBC. A query already
                // promoted to Unity, or one naming an unknown table (TranslateException), is
                // rethrown so it is not retried again.
                if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY && !(ex instanceof TranslateException)) {
                return processQueryWithUnity(query,schema, executor.getGlobalQuery());
                } else {
                    throw ex;
                }
            }
        } catch (Exception e) {
            // Every failure, including ones from the fallback, reaches the caller as an
            // SQLException carrying only the message text.
            throw new SQLException(e.getMessage());
        }
    }
    
    /**
     * Parses the Global query string into a GlobalQuery
     * @param gQuery
     * @return
     * @throws SQLException
     */
    public GlobalQuery parseQuery(String gQuery) throws SQLException {
        // Null or empty input yields null rather than a parse error.
        if (gQuery == null || gQuery.equals("")){
            return null;
        }
        String full_query = StringFunc.verifyTerminator(gQuery);
        
        GlobalSchema gs = getSchema();
        GlobalParser parser = new GlobalParser(false, true);
        GlobalQuery gq = parser.parse(full_query, gs);
        gq.setQueryString(full_query);
        
        // basic optimization
        Optimizer.basicOptimization(gq);
        
        return gq;
    }
    
    /**
     * Executes a query provided by Unity.
     * 
     */
    public ResultSet executePreparedQuery(GlobalQuery gq, int curtype, 
            SplunkPreparedStatement stmt,String query) throws SQLException {
        try {
           SplunkExecutor e=createExecutor(stmt.getStatementId());
            return e.execute(gq,curtype,stmt,schema,this);
        } catch (SQLException sqe) {
            if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY) {
                return processQueryWithUnity(query,schema, gq);
            } else {
                throw sqe;
            }
        }catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * An unknown statement id reads as no more rows.
     */
    public boolean next(long statementid, Tuple tuple)    throws SQLException {
        SplunkExecutor e=executors.get(statementid);
        if (e == null)
            return false;
        return e.next(tuple);
    }
    
    /**
     * Not used by Splunk
     */
    public boolean get(long statementid, int index, Tuple tuple) throws SQLException {
        return false;
    }
    
    /**
     * Not used by Splunk
     */
    public int getLast(long statementid) throws SQLException {
        return 0;
    }
    
    /**
     * Closes the executors of the statements and the UnityJDBC connection of the fallback.
     */
    public void close() throws SQLException {
        for (SplunkExecutor e : executors.values()) {
            e.close();
        }
        executors.clear();
        if (uconn != null) {
            uconn.close();
        }
    }
    
    /**
     * Unknown ids are ignored.
     */
    public void closeStatement(long statementid) throws SQLException {
        SplunkExecutor e = executors.get(statementid);
        if (e != null) {
            e.close();
            executors.remove(statementid);
        } 
    }
    
    public String getUserName() {
        return properties.getProperty("user");
    }
    
    public SourceDatabase getDatabase() {
        // Builds the schema on first use. A build failure is reported as a null result, not an
        // exception.
        if (database == null) {
            try {
                buildSchema();
            } catch (Exception e) {
                return null;
            }
        }
        return database;
    }
    
    public GlobalSchema getSchema() throws SQLException{
        // Builds on first use. Unlike getDatabase, failures propagate.
        if (database == null) {
            buildSchema();
        }
        return schema;
    }
    public void buildSchema() throws SQLException{
        if (UnityDriver.DEBUG) System.out.println("Building schema");
	    database = buildSourceDatabase();
	    // An existing schema, such as one created in connect, is extended rather than replaced.
	    if (schema == null) {
	        schema = new GlobalSchema();
	    }
	    schema.addDatabase(database);
	    schema.linkForeignKeysAndJoinsAll();
	    // When a schema location is set, every rebuild overwrites that file.
	    if (schemaLocation != null) {
	        saveSchema(schemaLocation);
	    }
	}

    /**
     * Builds the source database.  Each saved search, each index and a dynamic search table
     * is extracted by its own request thread.
     *
     */
	public SourceDatabase buildSourceDatabase() throws SQLException{
	    long st=System.currentTimeMillis();

	    String name = "splunk";
		SourceDatabase sdb = new AnnotatedSourceDatabase(name, name, "splunk", "", "jdbc:splunk://"+url, "splunk.jdbc.SplunkDriver", '"');
		sdb.setJavaDriverClassName("splunk.jdbc.SplunkDriver");
		sdb.setDatabaseId(84060000);
		
		// get list of saved searches and indexes.  Open a thread to perform the extract
		// for each table in sdb
		Collection<SavedSearch> saved = service.getSavedSearches().values();
		Collection<Index> indexes = service.getIndexes().values();
		// The pool is made once both lists are in, so a failed request leaves no threads behind.
		ExecutorService executor = Executors.newFixedThreadPool(10);
		// Each saved search becomes a table named after the search.
		for(SavedSearch ss:saved) {
		    executor.execute(new SplunkRequestThread(sdb,ss.getName(),this));
		}
		for(Index index:indexes) {
            if (UnityDriver.DEBUG) System.out.println(index.getName());
            // The _introspection index is never turned into a table.
            if (index.getName().equals("_introspection")) {
                continue;
            }
		    // The "idx_" prefix is what getSearchQuery uses to recognise an index table, for
		    // example "idx_main" searches index=main.
		    String indexName = "idx_"+index.getName();
		    executor.execute(new SplunkRequestThread(sdb,indexName,this));
		}
		// One extra table whose search text is supplied per query.
		executor.execute(new SplunkRequestThread(sdb,"DynamicSearch",this));
		// No new tasks are accepted after shutdown. The loop returns only when every extraction
		// task has finished, so the returned database holds all tables that succeeded.
		executor.shutdown();
		while (!executor.isTerminated()) {			
		}
		
		if (UnityDriver.DEBUG) {
			System.out.println("Schema extraction time: " + (System.currentTimeMillis()-st));
		}
		return sdb;
	}
	
	@Override
	public void setFetchSize(int rows, int direction) {
	}
	
	/** Saves the schema to a file.
	 * 
	 * @param name identifies where to write the schema to.
	 * @throws SQLException
	 */
	public void saveSchema(String name) throws SQLException{
	    try {
            File f=new File(name);
            database.exportXML(f);
	    } catch (IOException ioe) {
	        throw new SQLException("Error while saving schema to file: "+ioe);
	    }
	}
	
	
	/** Loads the schema from a file.
     * 
     * @param name identifies where to read the schema from
     * @throws SQLException
     */
	public boolean loadSchema(String name) throws SQLException{
	    try {
    	    BufferedInputStream bis=FileManager.openInputFile(name);
    	    database=schema.importSchema(bis);
    	    schema.addDatabase(database);
    	    schema.linkForeignKeysAndJoinsAll();
    	    return true;
	    } catch (Exception e) {
	        return false;
	    }
	}

    /**
     * Retrieves the records for a table, choosing between a CSV job and a JSON export job.
     * 
     * @param splunk_request_url contains the URL request to the splunk server, used in error messages
     * @param tableName identifies the table being queried
     * @param argQueryParams query parameters such as count, filter, sort and fields
     * @param outputRel relation that receives the structure of the result
     * @param connProps connection properties to the splunk server
     * @param query the Splunk query
     * @return Operator producing the result tuples
     * @throws SQLException
     */
    public Operator getRecords(String splunk_request_url, String tableName, HashMap<String, String> argQueryParams, 
            Relation outputRel, Properties connProps,SplunkQuery query) 
            throws SQLException {

        // Decide between using a CSV or export request.
        int count = Integer.MAX_VALUE;
        // Both limits start at Integer.MAX_VALUE, so a query with neither a count nor a head
        // clause always uses the export path.
        if (argQueryParams.containsKey("count")) {
            count = Integer.parseInt(argQueryParams.get("count"));
        }
        int head_count = Integer.MAX_VALUE;
        String full_query=query.getParameter("search");
        // Takes the text after the last "head " as the row limit, for example "search * | head
        // 100" gives 100. Text that does not parse as an integer leaves the limit unbounded.
        if (full_query!= null && full_query.contains("head")) {
            try {
                head_count=Integer.parseInt(
                        full_query.substring(full_query.lastIndexOf("head")+5));
            } catch (Exception e) {
                // skip
            }
        }
        int maxRows = Integer.valueOf(properties.getProperty("maxcsvrows"));
        UnityDriver.debug("Maximum rows used for CSV jobs: "+maxRows);
        // Export is used only when both limits exceed maxcsvrows. With the default 50000, count
        // 100000 and head 20000 still use CSV.
        if (count > maxRows && head_count > maxRows) {
            UnityDriver.debug("Using export job with JSON output.");
            return getRecordsExport(splunk_request_url, tableName,argQueryParams,outputRel,connProps,query);
        } else {
            UnityDriver.debug("Using regular job with CSV output.");
            return getRecordsCSV(splunk_request_url, tableName,argQueryParams,outputRel,connProps,query);
        }
    }
    
    /**
     * An implementation to retrieve data using an export job and retrieving the data through JSON.
     * 
     * @param splunk_request_url
     * @param tableName
     * @param argQueryParams
     * @param outputRel
     * @param connProps
     * @param query
     * @return
     * @throws SQLException
     */
    public Operator getRecordsExportMemory(String splunk_request_url, String tableName,
            HashMap<String, String> argQueryParams,Relation outputRel, Properties connProps,
            SplunkQuery query) throws SQLException{
        try {
            
            JobArgs cja = new JobArgs();
            cja.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);

            JobExportArgs exportArgs = new JobExportArgs();
            
            // A count of 0 is passed when the query gives no limit.
            if (argQueryParams.containsKey("count"))
                exportArgs.put("count", argQueryParams.get("count"));
            else
                exportArgs.put("count", 0);
            
            exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
            exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
            
            String search=getSearchQuery(tableName, query, argQueryParams);
            InputStream result=service.export(search, exportArgs);

            MultiResultsReaderJson reader = new MultiResultsReaderJson(result);
            int ind=0;
            Attribute[] attribs=null;
            ArrayList<Tuple> records=new ArrayList<>();
            Operator op= new ArrayListScan(records, outputRel);
            // get the column names
            TreeSet<String> columnNames = new TreeSet<>();
            ArrayList<Event> eventList= new ArrayList<>(); 
            // All events are held in memory. The columns are the sorted union of keys over every
            // event, so an event missing a key gets whatever the Event returns for it.
            for (SearchResults results : reader) {
                for (Event event : results) {
                    eventList.add(event);
                    columnNames.addAll(event.keySet());
                }
            }
            int columnCount=columnNames.size();
            // With no events the relation gets no attributes and the scan yields no rows.
            if (columnCount==0){
                reader.close();
                return op;
            }
            Relation.createRelationNoTypes(outputRel,columnNames);
            attribs=outputRel.getAttributes();
            TypeValue tv=new TypeValue();
            for (int i=0;i < eventList.size();i++) {
                records.add(buildTuple(outputRel, attribs, columnCount, eventList.get(i), tv));
            }
            reader.close();
            
            return op;
        } catch (Exception e) {
            if (e instanceof TranslateException) {
                throw (SQLException)e;
            }
            throw new SQLException("Error with request.  Request URL: "+splunk_request_url+" Error: " + e);
        }   
    
    }
    
    public Operator getRecordsExport(String splunk_request_url, String tableName,
            HashMap<String, String> argQueryParams,Relation outputRel, Properties connProps,
            SplunkQuery query) throws SQLException{
        try {
            
            JobArgs cja = new JobArgs();
            cja.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);

            JobExportArgs exportArgs = new JobExportArgs();
            
            if (argQueryParams.containsKey("count"))
                exportArgs.put("count", argQueryParams.get("count"));
            else
                exportArgs.put("count", 0);
            
            exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
            exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
            
            String search=getSearchQuery(tableName, query, argQueryParams);
            InputStream result=service.export(search, exportArgs);

            MultiResultsReaderJson reader = new MultiResultsReaderJson(result);
            // Rows are streamed from the JSON reader by the scan instead of being collected in
            // memory first. init runs before the operator is returned.
            Operator op= new SplunkScan(reader, outputRel);
            op.init();
            
            return op;
        } catch (Exception e) {
            if (e instanceof TranslateException) {
                throw (SQLException)e;
            }
            throw new SQLException("Error with request.  Request URL: "+splunk_request_url+" Error: " + e);
        }   
    
    }

    /** Builds a tuple from an event.  Attempts to determine whether the value is a number or 
     * not.
     * 
     * @param outputRel
     * @param attribs
     * @param columnCount
     * @param e 
     * @param tv reused holder for the detected value and type
     * @return
     */
    public static Tuple buildTuple(Relation outputRel,Attribute[] attribs, int columnCount,Event e,TypeValue tv) 
            throws SQLException {
        // Allocates a value array sized to columnCount. attribs must be in the same order as those
        // columns.
        Tuple tuple= new Tuple(outputRel);
        tuple.setValues(new Object[columnCount]);
        return buildTuple(tuple,attribs,columnCount,e,tv);
    }
    public static Tuple buildTuple(Tuple tuple,Attribute[] attribs, int columnCount,Event e,TypeValue tv) 
            throws SQLException {
        Object[] output=tuple.getValues();
        // Values are looked up by attribute name, so column order comes from attribs, not from the
        // event.
        for (int i=0;i<columnCount;i++) {
            output[i]=e.get(attribs[i].getName());
            // VARCHAR columns keep the raw string. Other columns get a type detected from each
            // value, and the attribute's type is updated from it, so a column's type follows the
            // values seen so far. tv is reused and overwritten for every value.
            if (attribs[i].getType() != Types.VARCHAR) {
                Attribute.getTypeByString((String)output[i],tv);
                output[i] = tv.value;
                attribs[i].setTypeNewType(tv.type);
            }
        }
        tuple.setValues(output);
        return tuple;
    }

    /**
     * An implementation to retrieve data using a job and retrieving the data through CSV.
     * 
     * @param splunk_request_url
     * @param tableName
     * @param argQueryParams
     * @param outputRel
     * @param connProps
     * @param query
     * @return
     * @throws SQLException
     */
    public Operator getRecordsCSV(String splunk_request_url, String tableName, HashMap<String, String> argQueryParams, 
            Relation outputRel, Properties connProps,SplunkQuery query) 
            throws SQLException {
        
        InputStream splunkRS = null;       
        try {
            boolean persistent_writer  = false;
            
            ArrayList<Tuple> records=new ArrayList<>();
            Operator op= new ArrayListScan(records, outputRel);

            JobResultsArgs resultsArgs = new JobResultsArgs();    
            JobArgs cja = new JobArgs();
            // A blocking job has finished when create returns, so the event count and results can
            // be read right away.
            cja.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
            
            if (argQueryParams.containsKey("count"))
                resultsArgs.put("count", argQueryParams.get("count"));
            else
                resultsArgs.put("count", 0);
            
            resultsArgs.setOutputMode(JobResultsArgs.OutputMode.CSV);

            String search=getSearchQuery(tableName, query,argQueryParams);
            Job job = service.getJobs().create(search,cja);
            // For an empty result the relation gets a single placeholder column, and only if it
            // has none yet. SplunkRequestThread checks this name to leave the table out of the
            // schema.
            if (job.getEventCount() == 0) {
                // add a column for output
                if (outputRel.getNumAttributes() == 0) {
                    Attribute[] attribs=new Attribute[1];
                    attribs[0]=new Attribute("No_Search_Results_Returned",Types.VARCHAR,100);
                    outputRel.setAttributes(attribs);
                }
                return op;
            }
            splunkRS = job.getResults(resultsArgs);
            ResultsReaderCsv rrc = new ResultsReaderCsv(splunkRS);
            Collection<String> columnArray = rrc.getFields();
            // add a column for the search if using a DynamicSearch
            if (tableName.equalsIgnoreCase("DynamicSearch")) {
                // DynamicSearch results get an extra "search" column after the CSV fields. Its
                // value comes from the event, like any other column.
                ArrayList<String> newCols=new ArrayList<String>(columnArray.size());
                newCols.addAll(columnArray);
                newCols.add("search");
                columnArray=newCols;
            }
            Relation.createRelationNoTypes(outputRel,columnArray);
            Attribute[] attribs=outputRel.getAttributes();
            // The column count is read from the relation after it is built, so it includes the
            // added "search" column.
            int columnCount = outputRel.getNumAttributes();
            TypeValue tv=new TypeValue();
            Event e;
            while((e = rrc.getNextEvent()) != null) {
                records.add(buildTuple(outputRel, attribs, columnCount, e, tv));
            }
            splunkRS.close();
            
            return op;
        } catch (Exception e) {
            if (UnityDriver.DEBUG) {
                System.out.println(e);
                e.printStackTrace();
            }
            // The results stream is closed on failure too.
            if (splunkRS != null) {
                try { splunkRS.close(); } catch (IOException ioe) { }
            }
            throw new SQLException("Error with request.  Request URL: "+splunk_request_url+" Error: " + e);
        }
    }
    
    /** private helper method that returns the full search query.
     * 
     * @param table
     * @param query
     * @param argQueryParams
     * @return
     */
    private String getSearchQuery(String table, SplunkQuery query, HashMap<String, String> argQueryParams) 
            throws SQLException{
        StringBuilder str=new StringBuilder();
        // The base search depends on the table kind: DynamicSearch uses the query's own "search"
        // parameter or "search *", "idx_" tables search that index, and any other name must be a
        // saved search.
        if (table.equalsIgnoreCase("DynamicSearch")) {
            String search = query.getParameter("search");
            if (search==null) {
                str.append("search *");
            } else {
                str.append(search);
            }
        } else if (table.startsWith("idx_")){
            // Strips the 4-character "idx_" prefix.
            str.append("search index="+table.substring(4));
        } else {
            Map<String, SavedSearch> sslist = service.getSavedSearches();
            SavedSearch saved = sslist.get(table);
            if (saved == null) {
                // A TranslateException makes executeQuery rethrow instead of falling back to
                // UnityJDBC.
                throw new TranslateException("Table referenced: "+table+" is not a Splunk saved search name.");
            }
            str.append("search "+ saved.getSearch());
        }
        
        // Table idx_main with filter host=a and count 10 becomes "search index=main AND host=a |
        // head 10 | fields *". After a pipe in the base search the filter is its own search command.
        String globalFilter = argQueryParams.get("filter");
        if (globalFilter != null){
           str.append((str.indexOf("|") < 0 ? " AND " : " | search ") + globalFilter);
        }
    
        if (argQueryParams.containsKey("sort")){
            str.append(" | ");
            str.append(argQueryParams.get("sort"));
        }
        
        if (argQueryParams.containsKey("count")){
            str.append(" | head "+argQueryParams.get("count"));
        }
        
        // add the fields clause
        String fields=argQueryParams.get("fields");
        // If no requested field contains "_", internal underscore fields are dropped too. For
        // example "host,source" adds " | fields host,source | fields - _*".
        if (fields != null && !fields.equals("*")) {
            int index=fields.indexOf("_");
            if (index == -1)
                str.append(" | fields "+fields+" | fields - _*");
            else
                str.append(" | fields "+fields);
        } else
            str.append(" | fields *");
        
        // The final search text is also stored on the query under "full_search".
        query.setParameter("full_search",str.toString());
        
        return str.toString();
    }
    
    public Properties getProperties() {
        return properties;
    }

    @Override
    public GlobalCommand getCommand(long statementid) throws SQLException {
        SplunkExecutor e=executors.get(statementid);
        if (e == null)
            return null;
        return e.getGlobalQuery();
    }
}
