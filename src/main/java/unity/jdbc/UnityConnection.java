/*
 * Implements a JDBC Connection over a global schema that spans several source databases, reading
 * connection options from the constructor's properties and opening one JDBC connection per source
 * when needed. The constructor turns recognised properties into cache mode, debug, auto-connect,
 * cache expiry and sort/join buffer settings, and copies every property into a lookup table that
 * statements can read back through getProperty. Statements created here receive the schema and
 * both buffer sizes. getConnection validates, reopens and caches per-source connections in a map
 * that close later shuts down. A static counter shared by all instances is raised by the
 * constructor and lowered by close, and limits how many connections can be open at once.
 */
package unity.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.cache.Cache;
import unity.cache.CacheEntry;
import unity.query.GlobalQuery;
import unity.query.LimitInfo;

public class UnityConnection implements Connection {
    /**
     * Cache modes held in cacheType: no caching, read-write caching, or read-only caching.
     */
    public static final int NO_CACHE = 0;
    public static final int RW_CACHE = 1;
    public static final int READ_CACHE = 2;

    /**
     * Values for autoConnect; when on, the constructor opens every source database connection
     * straight away.
     */
    public static final int AUTO_CONNECT_ON = 1;
    public static final int AUTO_CONNECT_OFF = 0;

    /**
     * Shared by every instance: the constructor compares it with the driver's limit before raising
     * it, and each close lowers it.
     */
    private static int connectionNum = 0;
    /**
     * Set by close and never cleared; checkClosed and isValid read it.
     */
    private boolean CLOSED = false;
    /**
     * Starts true, so isReadOnly reports true until setReadOnly is called.
     */
    private boolean READONLY = true;

    private GlobalSchema schema;
    /**
     * Holds only the latest statement from createStatement; prepared statements are never stored
     * here.
     */
    private Statement currentStatement = null;

    private int cacheType;
    private int cacheRowLimit;
    /**
     * Defaults to 100; this class only stores and returns it.
     */
    private int cachePostfetch;
    private int autoConnect;
    private Cache cache;

    /**
     * Maps a source database name to its open JDBC connection; getConnection and setConnection
     * fill it, and close closes every value in it.
     */
    private HashMap<String, Connection> connections;

    /**
     * getWarnings returns it and clearWarnings resets it to null.
     */
    private SQLWarning firstWarning = null;
    private boolean autoCommit = true;
    private int rsHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private Properties clientInfo;
    private Map<String, Class<?>> typemap;

    /**
     * Both buffer sizes default to 20000000, can be overridden through properties, and are handed
     * to each statement this connection creates.
     */
    private long sortBufferSize;
    private long joinBufferSize;
    /**
     * Every client property plus statement-level defaults; read through getProperty.
     */
    private Properties properties;

    /**
     * Parses the client properties, opens the sources when auto-connect is on, and keeps the
     * properties as clientInfo.
     */
    public UnityConnection(GlobalSchema schema, Properties clientInfo) throws SQLException {
        this.schema = schema;

        // The limit is only enforced when the driver reports a client version. The check runs
        // before the increment, so with a limit of 3 and 3 already open, a fourth constructor call
        // throws.
        if ((connectionNum >= UnityDriver.getConnectionLimit()) && UnityDriver.isClientVersion()) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.NumberConnections") + UnityDriver.getConnectionLimit() + ' ' + UnityDriver.i18n.getString("UnityConnection.NumberConnectionsInClientVersion"));
        }

        // The increment sits inside the argument, so it runs whether or not debug output is
        // printed.
        UnityDriver.debug("Connection num: "+ (++connectionNum));

        cacheType = NO_CACHE;
        autoConnect = AUTO_CONNECT_OFF;
        cachePostfetch = 100;
        cacheRowLimit = 10000;
        sortBufferSize = 20000000;
        joinBufferSize = 20000000;
        properties = new Properties();

        // here are asserted statement level properties...
        properties.put("pushdownjoin", "1");

        // Names are matched case-sensitively below; unrecognised names are still copied into
        // properties.
        Set<String> propNames = clientInfo.stringPropertyNames();
        for (String name : propNames) {
            String value = clientInfo.getProperty(name);
            properties.put(name, value);

            // "0" or "F" gives no cache, "1", "T" or "TRUE" gives read-write, and "2" gives
            // read-only. Any other value, such as "false", leaves the current mode unchanged,
            // which starts as no cache.
            if (name.equals("cache")) {
                if ((value.equals("0")) || (value.equalsIgnoreCase("F")))
                    cacheType = NO_CACHE;
                else if ((value.equals("1")) || (value.equalsIgnoreCase("T")) || (value.equalsIgnoreCase("TRUE")))
                    cacheType = RW_CACHE;
                else if ((value.equals("2")))
                    cacheType = READ_CACHE;

                // The cache is driver-wide and is created only for a caching mode.
                if (cacheType != NO_CACHE) {
                    UnityDriver.createCache();
                }

                UnityDriver.debug("Connection cache type: "+cacheType);

            } else if (name.equals("debug")) {
                // Sets a static driver flag, so debug output is turned on for all connections; no
                // value here turns it off.
                if (value.equalsIgnoreCase("T") || value.equalsIgnoreCase("TRUE")) {
                    UnityDriver.DEBUG = true;
                }

            } else if (name.equals("autoconnect")) {
                // Accepts "T", "TRUE" (any case) or "1"; anything else leaves auto-connect off.
                if (value.equalsIgnoreCase("T") || value.equalsIgnoreCase("TRUE") || value.equals("1")) {
                    autoConnect = AUTO_CONNECT_ON;
                }

            } else if (name.equals("cachetime")) {
                // Creates the driver cache even when the cache mode is off. A parse failure, or
                // any exception from the two driver calls, is reported as an invalid time value.
                try {
                    int cacheTime = Integer.parseInt(value);
                    UnityDriver.createCache();
                    UnityDriver.setExpiryTime(cacheTime);
                } catch (Exception e) {
                    throw new SQLException(UnityDriver.i18n.getString("UnityConnection.InvalidTime") + value + ' ' + UnityDriver.i18n.getString("UnityConnection.CacheTimeMilliSeconds"));
                }

            } else if (name.equals("sort_buffer_size")) {
                // A non-numeric value aborts the constructor, so no connection is made.
                try {
                    sortBufferSize = Long.parseLong(value);
                } catch (Exception e) {
                    throw new SQLException(UnityDriver.i18n.getString("UnityConnection.InvalidValue") + value + ' ' + UnityDriver.i18n.getString("UnityConnection.InvalidValueSortBufferSize"));
                }

            } else if (name.equals("join_buffer_size")) {
                try {
                    joinBufferSize = Long.parseLong(value);
                } catch (Exception e) {
                    throw new SQLException(UnityDriver.i18n.getString("UnityConnection.InvalidValue") + value + ' ' + UnityDriver.i18n.getString("UnityConnection.InvalidValueJoinBufferSize"));
                }
            }
        }
        
        // Created after the loop but before auto-connect, because getConnection and close both use
        // the map.
        connections = new HashMap<String, Connection>();
        
        // Opens a connection for each annotated database in schema order and stops at the first
        // failure.
        if (autoConnect == AUTO_CONNECT_ON) {
            ArrayList<Connection> aConnections = new ArrayList<Connection>();
            
            ArrayList dbList = schema.getAnnotatedDatabases();
            try {
                for (int i = 0; i < dbList.size(); i++) {
                    AnnotatedSourceDatabase sDB = (AnnotatedSourceDatabase) dbList.get(i);
                    // The returned connection is not used here; getConnection stores it in the map
                    // itself.
                    getConnection(sDB.getDatabaseName());
                }
            } catch (SQLException e) {
                // the sources connected so far are closed and the connection count lowered
                try {
                    // close closes the sources opened so far and lowers the counter raised above;
                    // its own errors are dropped so the original failure is rethrown.
                    close();
                } catch (SQLException e2) {
                }
                throw e;
            }
        }
        
        // Assigned only after auto-connect succeeds; a null argument is replaced by empty
        // properties.
        this.clientInfo = clientInfo;
        if (this.clientInfo == null)
            this.clientInfo = new Properties();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkClosed();
        firstWarning = null;
    }

    @Override
    public void close() throws SQLException {
        // Marked closed before any cleanup, so the connection reports closed even if a close call
        // below throws.
        CLOSED = true;
        connectionNum--;
        
        if (currentStatement != null) {
            currentStatement.close();
        }
        currentStatement = null;
        
        // Failures are collected instead of thrown at once, so one failing source does not stop
        // the rest from being closed. All messages are then joined into a single exception.
        String errors = "";
        
        Collection<Connection> aConnections = connections.values();
        Iterator<Connection> iter = aConnections.iterator();
        while (iter.hasNext()) {
            try {
                Connection conn = iter.next();
                conn.close();
            } catch(Exception e) {
                errors += e.toString() + " ";
            }
        }
        
        if (!errors.equals("")) {
            throw new SQLException(errors);
        }
    }

    @Override
    public void commit() throws SQLException {
        checkClosed();
        // No transaction work is done: with auto-commit on this throws, and otherwise it returns
        // without effect.
        if (autoCommit) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorAutoCommit"));
        }
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateArray"));
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateBlob"));
    }

    @Override
    public Clob createClob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateClob"));
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateNClob"));
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateSQLXML"));
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Forward-only and read-only, the only combination with no restrictions.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * The holdability argument is not used.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, 
                int resultSetHoldability) throws SQLException {
        // Scroll-sensitive types and updatable concurrency are rejected; scroll-insensitive and
        // read-only are accepted.
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorNoScrollSensitive"));
        } else if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorNoConcurUpdatable"));
        }

        // Only one plain statement is kept open per connection; creating another closes the
        // previous one, and under JDBC that also closes its result set.
        if (currentStatement != null) {
            currentStatement.close();
        }

        currentStatement = new UnityStatement(this, resultSetType, resultSetConcurrency, schema, sortBufferSize, joinBufferSize);
        return currentStatement;
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedCreateStruct"));
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    @Override
    public String getCatalog() throws SQLException {
        return null;
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkClosed();
        return clientInfo;
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkClosed();
        return clientInfo.getProperty(name);
    }

    @Override
    public int getHoldability() throws SQLException {
        // Returns the value from setHoldability; statements are not given it.
        return rsHoldability;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Builds a new metadata object on every call.
        return new UnityDatabaseMetaData(schema, this);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        // Transactions are not supported, and setTransactionIsolation ignores its argument.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return typemap;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        return firstWarning;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return CLOSED;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return READONLY;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout is only range-checked; no source connection is probed, and the result
        // depends only on the closed flag.
        if (timeout < 0) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorInvalidTimeout")+timeout);
        }

        return !CLOSED;
    }

    public boolean isTrial() {
        return UnityDriver.isTrial();
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // SQL is returned unchanged, with no translation.
        return sql;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // Every prepareCall overload ends in the four-argument form, which always throws.
        return prepareCall(sql, resultSetType, resultSetConcurrency, getHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, 
                                            int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException("A7");
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Prepared statements are not stored in currentStatement, so any number can be open at
        // once.
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedPS"));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        // Type and concurrency are passed through without the checks that createStatement applies.
        return new UnityPreparedStatement(this, resultSetType, resultSetConcurrency, schema, sql, sortBufferSize, joinBufferSize);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, 
                                            int resultSetHoldability) throws SQLException {
        // The requested type, concurrency and holdability are replaced by forward-only and
        // read-only.
        return new UnityPreparedStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, schema, sql, sortBufferSize, joinBufferSize);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedPS2"));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedPS3"));
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedSavePoint"));
    }

    @Override
    public void rollback() throws SQLException {
        checkClosed();
        // Works like commit: it throws only under auto-commit and otherwise does nothing.
        if (autoCommit) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorAutoCommit"));
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedRollback"));
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Only the flag changes; commit and rollback read it to decide whether to throw.
        this.autoCommit = autoCommit;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // supported, but no effect
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // supported, but no effect
    }

    @Override
    public void setHoldability(int rsHoldability) throws SQLException {
        // Stored without range checks and returned by getHoldability.
        this.rsHoldability = rsHoldability;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        READONLY = readOnly;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints are not created; both overloads return null.
        return null;
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> typemap) throws SQLException {
        // The map is stored as given and returned by getTypeMap.
        this.typemap = typemap;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // The executor is only null-checked; close runs on the calling thread.
        if (executor == null) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorNullExecutorAbort"));
        }

        close();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedNetworkTimeout"));
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedWrapper"));
    }

    @Override
    public void setSchema(String schemaName) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedSetSchema"));
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedSetNetworkTimeout"));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityConnection.FeatureNotSupportedUnwrap"));
    }




    // Non-JDBC methods:

    public void initCache(Cache cache) {
        // Must be called before getCache or setCacheExpiryTime, because both dereference this
        // field.
        this.cache = cache;
    }

    /**
     * Accepts results for caching but does not store them.
     */
    public void addCache(GlobalQuery query, byte[][] tuples, int set, boolean done) throws SQLException {
        // no-op
    }

    /**
     * Looks up cached results for a query. A query with a LIMIT can be answered from a larger
     * cached range, either of the same text or of the same text without its LIMIT. It returns null
     * when no entry covers the requested rows.
     */
    public CacheEntry getCache(String sqlQuery) throws SQLException {
        // parse any LIMIT clause
        LimitInfo limitInfo = LimitInfo.parse(sqlQuery);

        if (limitInfo.hasLimit) {
            // search for the full query
            if (UnityDriver.DEBUG) {
                System.out.println("Searching cache for: " + sqlQuery);
            }

            // First try is the exact query text, LIMIT included.
            CacheEntry entry = cache.get(sqlQuery);
            if (entry != null) {
                // found an entry, check for range
                int start = limitInfo.startRow;
                // For startRow 10 and rowCount 20, end is 30; an entry spanning tuples 0 to 50
                // passes the check below and is cut to rows 10 to 30.
                int end = limitInfo.startRow + limitInfo.rowCount;

                // The entry must cover both ends of the requested range; partial overlap counts as
                // a miss.
                if ((entry.getStartTupleNum() <= start) && (entry.getLastTupleNum() >= end)) {
                    return new CacheEntry(entry, start, end);
                }
            }

            // couldn't find it, or the range wasnt enough.
            // search for the sqlQuery without a LIMIT clause
            int index = sqlQuery.toUpperCase().lastIndexOf("LIMIT");
            // The key is the text before the last LIMIT, trimmed, with "L" put in front. For
            // example "SELECT * FROM t LIMIT 5" becomes "LSELECT * FROM t".
            String query = sqlQuery.substring(0, index).trim();
            query = "L" + query;

            if (UnityDriver.DEBUG) {
                System.out.println("Searching cache for: " + query);
            }

            entry = cache.get(query);
            if (entry != null) {
                // found an entry, check for range
                int start = limitInfo.startRow;
                int end = limitInfo.startRow + limitInfo.rowCount;

                if ((entry.getStartTupleNum() <= start) && (entry.getLastTupleNum() >= end)) {
                    return new CacheEntry(entry, start, end);
                }
            }

        } else {
            if (UnityDriver.DEBUG) {
                System.out.println("Searching cache for: " + sqlQuery);
            }

            // Without a LIMIT only an exact text match is used, and the entry is returned whole.
            CacheEntry entry = cache.get(sqlQuery);                
            if (entry != null) {
                return entry;
            }
        }

        // couldn't find an entry.
        return null;
    }

    public int getCacheRowLimit() {
        return cacheRowLimit;
    }

    public void setCacheRowLimit(int limit) {
        cacheRowLimit = limit;
    }

    public int getCachePostfetch() {
        return cachePostfetch;
    }

    public void setCachePostfetch(int limit) {
        cachePostfetch = limit;
    }

    public void setCacheExpiryTime(int time) {
        // Passes the time to this connection's cache object, not to the driver-wide cache the
        // constructor configures.
        cache.setExpiryTime(time);
    }

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int type) {
        // Unlike the constructor, changing the mode here does not create the driver cache.
        cacheType = type;
    }

    /**
     * Called by many JDBC methods, though not all, before they act.
     */
    protected void checkClosed() throws SQLException {
        if (CLOSED) {
            throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorConnectionClosed"));
        }
    }


    
    public ArrayList<SourceDatabase> getDatabases() {
        // Returns the schema's list itself.
        return schema.getAnnotatedDatabases();
    }

    public SourceDatabase getDatabase(String databaseName) {
        return schema.getDB(databaseName);
    }
    
    public GlobalSchema getGlobalSchema() {
        return schema;
    }
    
    public void setGlobalSchema(GlobalSchema gs) {
        // Statements created afterwards get the new schema; earlier ones were given the old
        // reference.
        schema = gs;
    }

    public void setConnection(String dbName, Connection con) {
        // Stores or replaces the entry without closing any connection it replaces; getConnection
        // probes it before its next use.
        connections.put(dbName, con);
    }
        
    /**
     * Returns a working connection for the named source. A stored connection is probed with a
     * trivial query and reused if the probe succeeds. Otherwise the driver is loaded, and a new
     * connection is opened through DriverManager or a JNDI DataSource and stored. Synchronized so
     * concurrent callers do not probe or replace the same entry at once.
     */
    public synchronized Connection getConnection(String dbName) throws SQLException {
        Connection con = connections.get(dbName);
        
        boolean validCon = false;
        
        if (con != null) {
            try {
                Statement stmt = con.createStatement();
                String checkQuery = "SELECT 1";
                
                // The probe depends on the product name: Oracle needs FROM dual, HSQL uses CALL
                // USER(), and other products use SELECT 1.
                String productName = schema.getDB(dbName).getDatabaseProductName().toLowerCase();
                if (productName.contains("oracle")) {
                    checkQuery = "SELECT 1 FROM dual";
                } else if (productName.contains("hsql")) {
                    checkQuery = "CALL USER()";
                }
                
                // Closing the statement next also closes the probe's result set.
                stmt.executeQuery(checkQuery);
                stmt.close();
                
                validCon = true;
            } catch (Exception e) {
                // A failed probe means the connection is stale, so it is closed and a new one
                // opened below.
                try {
                    con.close();
                } catch(Exception e2) {
                    // ignore failures closing a stale connection
                }
            }
        }
        
        if ((con == null) || (!validCon)) {
            UnityDriver.debug("Getting connection for database: "+dbName);
            AnnotatedSourceDatabase db = schema.getDB(dbName);
            if (db == null) {
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ErrorGetConnectionUnknownDB") + dbName);
            }

            try {
                String driver = db.getJavaDriverClassName();
                // Loading the named class lets a JDBC driver register itself with DriverManager;
                // an empty or null name skips loading.
                if ((driver != null) && (!driver.equals(""))) {
                    Class.forName(driver).newInstance();
                }
            } catch (Exception e) {
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ConnectionErrorDriver") + e.getMessage());
            }

            String url = db.getURL();
            if ((url == null) || (url.equals(""))) {
                throw new SQLException(UnityDriver.i18n.getString("UnityConnection.ConnectionErrorUrlEmpty"));
            }

            // URLs starting with "jdbc:" in any case use the schema's user and password; anything
            // else is looked up as a JNDI DataSource name, and no credentials are passed.
            if (url.toLowerCase().startsWith("jdbc:")) {
                con = DriverManager.getConnection(db.getURL(), db.getUserId(), db.getPassword());
            } else {
                // assume a JNDI name... try to get a connection from a DataSource
                try {
                    DataSource ds = (DataSource) new InitialContext().lookup(url);
                    con = ds.getConnection();
                } catch (NamingException e) {
                    throw new SQLException(UnityDriver.i18n.getString("UnityConnection.JNDIConnectionError") + e.getMessage());
                }
            }
            
            String driver = db.getJavaDriverClassName();
            // A connection whose driver class name contains "BigSQLDriver" is not stored, so each
            // call opens a new one and close does not close it. The key is the name the schema
            // reports for the database.
            if ((driver == null) || (!driver.contains("BigSQLDriver"))) {
                connections.put(db.getDatabaseName(), con);
            }
        }
                
        return con;
    }

    public String getProperty(String name) {
        // Null-safe, though the constructor always sets properties.
        if (properties == null) {
            return null;
        } else {
            return properties.getProperty(name);
        }
    }

    public void setProperty(String name, String value) {
        if (properties == null) {
            properties = new Properties();
        }

        // Later statements that read this name see the new value.
        properties.put(name, value);
    }
}
