/*
 * Wraps one source database's SQL and runs it over the matching connection of a UnityConnection.
 * The SQL, the scan and the statement's ResultSet type and concurrency must be set before execute;
 * execute then creates the statement, runs it and pushes the ResultSet into the scan if there is
 * one. cancel may be called from another thread while execute runs, and errorMessage carries a
 * failure from QueryThread to whoever checks hasErrorMessage.
 */
package unity.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.generic.jdbc.StatementImpl;
import unity.jdbc.UnityConnection;
import unity.operators.ResultSetScan;

/**
 * One SQL statement for one source database. Executing it runs the SQL on the source's connection
 * and hands the ResultSet to the scan that reads it in the execution tree. When it runs on a
 * thread of its own (QueryThread), a failure is recorded here for the scan to report.
 */
public class LocalQuery {

    /** The source database that runs the statement */
    private AnnotatedSourceDatabase database;

    /** The SQL text */
    private String sqlQueryString;

    /** The scan that reads the result, or null */
    private ResultSetScan resultSetScan;

    /** The ResultSet type of the statement */
    private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /** The ResultSet concurrency of the statement */
    private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

    /** The statement running on the source */
    private Statement statement;

    /** The result of the statement */
    private ResultSet resultSet;

    /** The thread that executes the statement, or null */
    private Thread executionThread;

    /** The failure of a statement executed on its own thread, or null */
    volatile String errorMessage;

    /**
     * Creates a local query for the database of a local query root of the given query.
     *
     * @param dbRef the database that runs the statement
     * @param query the global query the statement belongs to
     */
    public LocalQuery(GQDatabaseRef dbRef, GlobalQuery query) {
        // Only the database of dbRef is kept; the global query is not stored.
        this(dbRef.getDatabase());
    }

    /**
     * Creates a local query for a source database.
     *
     * @param database the database that runs the statement
     */
    public LocalQuery(AnnotatedSourceDatabase database) {
        this.database = database;
    }

    /**
     * Runs the statement on the source's connection of the given connection and hands its result
     * to the scan.
     *
     * @param con the connection that holds the source connections
     * @throws SQLException if the statement fails
     */
    public void execute(UnityConnection con) throws SQLException {
        // The source connection is looked up by the schema name of this query's database; type and
        // concurrency default to forward-only and read-only unless changed before this call.
        statement = con.getConnection(getDatabaseName()).createStatement(resultSetType,
            resultSetConcurrency);

        // A source that is a web driver's own connection (registered by its fallback to this
        // engine) is told that the statement comes from here, so that it does not fall back again.
        if (statement instanceof StatementImpl) {
            ((StatementImpl) statement).setStatus(StatementImpl.UNITY_PROMOTED_QUERY);
        }

        // If executeQuery throws, resultSet keeps its earlier value, the scan is given nothing and
        // the exception goes to the caller.
        resultSet = statement.executeQuery(sqlQueryString);

        // Without a scan the result is reachable only through getResultSet.
        if (resultSetScan != null) {
            resultSetScan.setResultSet(resultSet);
        }
    }

    /**
     * Cancels the statement if it is running.
     */
    public void cancel() {
        try {
            // statement is null until execute has created it, so a cancel before then does
            // nothing.
            if (statement != null) {
                statement.cancel();
            }
        } catch (SQLException e) {
            // the statement has ended or the source cannot cancel it: nothing is left to stop
        }
    }

    /**
     * @return the name of the source database in the schema
     */
    public String getDatabaseName() {
        return database.getDatabaseName();
    }

    /**
     * @return the SQL text
     */
    public String getSQLQueryString() {
        return sqlQueryString;
    }

    /**
     * @param sql the SQL text
     */
    public void setSQLQueryString(String sql) {
        sqlQueryString = sql;
    }

    /**
     * @param scan the scan that reads the result
     */
    public void setResultSetScanOp(ResultSetScan scan) {
        resultSetScan = scan;
    }

    /**
     * @param type the ResultSet type of the statement
     */
    public void setResultSetType(int type) {
        resultSetType = type;
    }

    /**
     * @param concurrency the ResultSet concurrency of the statement
     */
    public void setResultSetConcurrency(int concurrency) {
        resultSetConcurrency = concurrency;
    }

    /**
     * @return the result of the statement, null before it has run
     */
    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * @return the thread that executes the statement, or null
     */
    public Thread getExecutionThread() {
        return executionThread;
    }

    /**
     * @param thread the thread that executes the statement
     */
    public void setExecutionThread(Thread thread) {
        // The thread is only stored; nothing here starts or joins it.
        executionThread = thread;
    }

    /**
     * @return true if the statement failed on its own thread
     */
    public boolean hasErrorMessage() {
        // execute never sets errorMessage; QueryThread.run fills it when execute throws, and the
        // field is volatile so that write is seen by the thread calling this.
        return errorMessage != null;
    }

    /**
     * @return the failure of the statement executed on its own thread, or null
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
