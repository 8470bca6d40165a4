package unity.query;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityPreparedStatement;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.util.StringFunc;

/**
 * Runs either a planned GlobalQuery or a GlobalUpdate. Each constructor sets only one of the two
 * fields, so execute and cancel need the query form and executeUpdate needs the update form.
 */
public class Evaluator
{
    /**
     * The global query associated with this evaluator
     */
    protected GlobalQuery globalQuery;

    /**
     * The global update associated with this evaluator
     */
    private GlobalUpdate globalUpdate;

    /**
     * Creates a new evaluator for a GlobalQuery
     * 
     * @param gq
     *            The GlobalQuery
     */
    public Evaluator(GlobalQuery gq)
    {
        globalQuery = gq;
    }

    /**
     * Creates a new evaluator for a GlobalUpdate
     * 
     * @param gu
     *            The GlobalUpdate
     */
    public Evaluator(GlobalUpdate gu)
    {
        globalUpdate = gu;
    }

    /**
     * Execute the GlobalQuery
     * 
     * @return Result set of the execution
     */
    public UnityResultSet execute(UnityStatement ostmt, UnityConnection conn,
            int resultSetType, int concurrency, int fetchSize, int fetchDirection)
            throws SQLException
    {

        ArrayList localQueries = globalQuery.getLocalQueries();
        int size = localQueries.size();

        // Several local queries each start on their own thread, and none of those threads is
        // joined here. A single query runs on the caller's thread with the requested cursor type
        // and concurrency. With no local queries nothing runs before the result set is built.
        if (size > 1) // Multiple local queries
            executeLocalQueries(localQueries, globalQuery);
        else if (size == 1) // Only one local query
        {
            LocalQuery lq = (LocalQuery) localQueries.get(0);
            lq.setResultSetType(resultSetType);
            lq.setResultSetConcurrency(concurrency);
            lq.execute(conn);
        }

        return new UnityResultSet(ostmt, globalQuery, resultSetType);

    }

    /**
     * Executes a single local query statement.
     * 
     * @param lq
     *            The local query to execute
     * @param gq
     *            The global query to which the LocalQuery statement belongs to
     */
    public static Thread executeLocalQuery(LocalQuery lq, GlobalQuery gq)
    {
        // The thread is started before it is returned, so the caller only receives a handle to a
        // query already in progress.
        Thread t = new Thread(new QueryThread(lq, gq));
        t.start();
        return t;
    }

    /**
     * Executes multiple local query statements, each in its own thread.
     * 
     * @param lqs
     *            The local queries to execute
     * @param gq
     *            The global query to which the LocalQuery statements belong to
     */
    public static void executeLocalQueries(ArrayList<LocalQuery> lqs,
            GlobalQuery gq)
    {
        Thread[] threads = new Thread[lqs.size()];
        int count = 0;
        LocalQuery lq;

        // Execute each local query in its own thread, similar to the
        // executeLocalQuery call above. Store each thread in an array.
        for (Iterator<LocalQuery> iter = lqs.iterator(); iter.hasNext();)
        {
            lq = iter.next();
            threads[count++] = executeLocalQuery(lq, gq);
            // The thread is stored on the query itself, and this method returns without waiting
            // for any of them.
            lq.setExecutionThread(threads[count - 1]);

        }
    }

    /**
     * Execute an update command.
     * 
     * @return Number of rows affected
     */
    public int executeUpdate(UnityConnection ucon, UnityStatement ustmt)
            throws SQLException
    {
        Connection con;

        // A create view request is checked first, so it always takes the view path whether or not
        // a subquery is present.
        if (globalUpdate.getType() == 50) // create view
        {
            return executeCreateViewMultiDB(ucon, ustmt);
        }
        else if (!globalUpdate.hasGlobalSubQuery())
        {
            // Execute single-database update statement
            if (globalUpdate.getDatabase() == null)
            {
                throw new SQLException(UnityDriver.i18n
                        .getString("Evaluator.NoUpdate"));
            }
            // A view of the virtual database lives only in the global schema
            if (globalUpdate.getType() == 60 && globalUpdate.getDatabase() == ucon.getGlobalSchema().getDB("unity"))
            {
                ucon.getGlobalSchema().removeTable("unity", ((LQDropNode) globalUpdate.getPlan()
                        .getLogicalQueryTree().getRoot()).getName());
                return 0;
            }
            // Statements carrying stream values need a real PreparedStatement so the streams can
            // be bound, because plain SQL text cannot hold them.
            if ((ustmt instanceof UnityPreparedStatement)
                    && (((UnityPreparedStatement) ustmt).isHasBlob()))
                return executePreparedStatement(ucon, ustmt);
            // Without a subquery the whole statement runs as one text update on the single target
            // database.
            con = ucon.getConnection(globalUpdate.getDatabase()
                    .getDatabaseName());
            Statement stmt = con.createStatement();
            String sql = globalUpdate.getSqlStmt();
            if (UnityDriver.DEBUG)
            {
                System.out.println(sql);
            }
            int rows;
            try
            {
                rows = stmt.executeUpdate(sql);
            }
            finally
            {
                stmt.close();
            }
            // A dropped table leaves the global schema, as a dropped view does
            if (globalUpdate.getType() == 60)
            {
                ucon.getGlobalSchema().removeTable(globalUpdate.getDatabase().getDatabaseName(),
                        ((LQDropNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot()).getName());
            }
            return rows;
        }
        else
        { // Update statement has a sub-query
            switch (globalUpdate.getType())
            {
                case 22: // insert
                    return executeInsertMultiDB(ucon, ustmt);
                case 20: // delete
                    return executeDeleteMultiDB(ucon, ustmt);
                case 21: // update
                    return executeUpdateMultiDB(ucon, ustmt);
                default:
                    throw new SQLException(UnityDriver.i18n
                            .getString("Evaluator.NoSupport"));
            }
        }
    }

    /** Create a view when there are mulitple subqueries (a going to be multi-DB) */
    private int executeCreateViewMultiDB(UnityConnection ucon,
            UnityStatement ustmt) throws SQLException
    {
        // First execute sub-query and create the result set
        GlobalQuery subq = globalUpdate.getSubQuery();
        UnityResultSet rs;
        try
        {
            // The subquery is run, and its result set supplies the column metadata for the view.
            subq.setConnection(ucon);
            rs = new Evaluator(subq).execute(ustmt, ucon, java.sql.ResultSet.TYPE_FORWARD_ONLY,
                    java.sql.ResultSet.CONCUR_READ_ONLY, 0, 0);
        }
        catch (Exception e)
        {
            throw new SQLException(UnityDriver.i18n
                    .getString("Evaluator.CreateViewError")
                    + e);
        }

        // Create AnnotatedSourceDatabase table object
        GlobalSchema gs = ucon.getGlobalSchema();
        // Views are registered under a database named "unity" in the global schema, which is
        // created on first use.
        AnnotatedSourceDatabase usdb = gs.getDB("unity");

        if (usdb == null)
        { // don't have it, so create it
            usdb = new AnnotatedSourceDatabase("unity", "unity", "UnityJDBC",
                    UnityDriver.getVersion(), "", "", '"');
            gs.addDatabase(usdb);
        }

        // Then create the View object too
        LQCreateViewNode lcvn = ((LQCreateViewNode) globalUpdate.getPlan()
                .getLogicalQueryTree().getRoot());

        // Error if view already exists
        String viewName = lcvn.getViewName();
        if (usdb.getTable(viewName) != null)
            throw new SQLException(UnityDriver.i18n
                    .getString("Evaluator.ViewsExists")
                    + viewName);

        HashMap persistentOps = new HashMap();

        // The definition is the text after the first word "as" in the lowercased statement that
        // is outside double quotes and not part of a name such as v$as, cut from the original-case
        // text. For "CREATE VIEW v AS SELECT a FROM t", "as" ends at 16, which gives
        // " SELECT a FROM t".
        Matcher as = Pattern.compile("(\"[^\"]*\"|[^\"])*?(?<![\\w$])as(?![\\w$])")
                .matcher(globalUpdate.getStatement().toLowerCase());
        as.lookingAt();
        String definition = globalUpdate.getStatement().substring(as.end());

        ArrayList viewFields = lcvn.getViewFields();
        SourceView sv = new SourceView(null, "unity", viewName, "",
                persistentOps, definition);

        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++)
        {
            // columnNullable maps to "YES", columnNoNulls to "NO", and anything above
            // columnNullable, such as columnNullableUnknown, maps to an empty string.
            int nullable = rsmd.isNullable(i);
            String nullableString = "NO";
            if (nullable == ResultSetMetaData.columnNullable)
                nullableString = "YES";
            else if (nullable > ResultSetMetaData.columnNullable)
                nullableString = "";

            // Column names come from the view's declared field list by position, not from the
            // subquery metadata, so the list needs at least as many entries as there are result
            // columns.
            String columnName = ((GQFieldRef) viewFields.get(i - 1)).getName();
            AnnotatedSourceField s = new AnnotatedSourceField(null, "unity", viewName,
                    columnName, rsmd.getColumnType(i), rsmd.getColumnTypeName(i),
                    rsmd.getColumnDisplaySize(i), rsmd.getScale(i),
                    rsmd.getPrecision(i), rsmd.isNullable(i), "", null, 0, i,
                    nullableString);
            sv.addField(s);
            s.setParentTable(sv);
        }
        rs.close();
        // Parent links are set before the view is added to the database and to the schema's table
        // identifiers. Creating a view reports zero affected rows.
        sv.setParentDatabase(usdb);
        usdb.addTable(sv);
        gs.addTableIdentifiers(sv);
        return 0;

    }

    /**
     * Executes a prepared statement that has either blob or clob objects
     * specified in the prepared statement ust to accomodate streams in blobs
     * clobs
     * 
     * @param ucon
     *            UnityConnection Object
     * @param ustmt
     *            UnityStatement Object
     * @return number of records updated
     * @throws SQLException
     */
    private int executePreparedStatement(UnityConnection ucon,
            UnityStatement ustmt) throws SQLException
    {
        Connection con = ucon.getConnection(globalUpdate.getDatabase()
                .getDatabaseName());
        // Stream placeholders written as '!!BLOB!!' become JDBC markers. Only stream parameters
        // take a bind index, so the n-th stream parameter fills the n-th '?'. Other parameters are
        // not bound here.
        String sql = globalUpdate.getSqlStmt().replaceAll("'!!BLOB!!'", "?");
        UnityPreparedStatement preparedStatement = (UnityPreparedStatement) ustmt;
        PreparedStatement stmt = con.prepareStatement(sql);
        try
        {
            ArrayList params = preparedStatement.getParameters();
            int bindIndex = 0;
            for (int j = 0; j < params.size(); j++)
            {
                UnityPreparedStatement.Parameter postParam = (UnityPreparedStatement.Parameter) params
                        .get(j);
                int sqlType = postParam.getType();
                if (Attribute.isStreamType(sqlType))
                {
                    // The index advances for every stream type, so a stream type other than the four
                    // below still uses up a marker with nothing bound to it.
                    bindIndex++;
                    long length = postParam.getLength();
                    if (sqlType == java.sql.Types.VARBINARY)
                    {
                        // A length of zero selects the JDBC overload without a length, which reads the
                        // stream to its end.
                        if (length == 0)
                            stmt.setBinaryStream(bindIndex,
                                    (InputStream) postParam.getObjValue());
                        else
                            stmt.setBinaryStream(bindIndex,
                                    (InputStream) postParam.getObjValue(), length);

                    }
                    else if (sqlType == java.sql.Types.BLOB)
                    {
                        if (length == 0)
                            stmt.setBlob(bindIndex,
                                    (InputStream) postParam.getObjValue());
                        else
                            stmt.setBlob(bindIndex,
                                    (InputStream) postParam.getObjValue(), length);
                    }
                    else if (sqlType == java.sql.Types.CLOB)
                    {
                        if (length == 0)
                            stmt.setClob(bindIndex,
                                    (java.io.Reader) postParam.getObjValue());
                        else
                            stmt.setClob(bindIndex,
                                    (java.io.Reader) postParam.getObjValue(),
                                    length);
                    }
                    else if (sqlType == java.sql.Types.LONGVARCHAR)
                    {
                        if (length == 0)
                            stmt.setCharacterStream(bindIndex,
                                    (java.io.Reader) postParam.getObjValue());
                        else
                            stmt.setCharacterStream(bindIndex,
                                    (java.io.Reader) postParam.getObjValue(),
                                    length);
                    }
                }
            }
            return stmt.executeUpdate();
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * Executes an insert statement that has a query associated to it. It breaks
     * up the execution using JDBC into a multi-DBMS bsed consruct.
     * 
     * @param ucon
     *            UnityConnection Object
     * @param stmt
     *            UnityStatement Object
     * @return number of records updated
     * @throws SQLException
     */
    private int executeInsertMultiDB(UnityConnection ucon, UnityStatement stmt)
            throws SQLException
    {
        // First execute sub-query and create the result set
        GlobalQuery subq = globalUpdate.getSubQuery();
        // The subquery is optimized without translation and read once, in order, through a
        // forward-only, read-only result set.
        Optimizer o = new Optimizer(subq, false, stmt); // don't translate
        GlobalQuery newq = o.optimize();
        Evaluator e = new Evaluator(newq);

        newq.setConnection(ucon); // Set original connection for query
        UnityResultSet urs = e.execute(stmt, ucon,
                UnityResultSet.TYPE_FORWARD_ONLY,
                UnityResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
        ResultSetMetaData rsmd = urs.getMetaData();

        int size = rsmd.getColumnCount();

        // Get the connection of the target database
        Connection con = null;
        Statement st = null;
        int rowsUpdated = 0;
        try
        {
            con = ucon.getConnection(globalUpdate.getDatabase()
                    .getDatabaseName());
            st = con.createStatement();

            // All inserts run in one transaction on the target. Any failure rolls back every row
            // sent so far, and autocommit is turned back on whatever happens.
            con.setAutoCommit(false);
            // Each row becomes its own INSERT. The buffer is cut back to the base before each row,
            // and then the values are appended separated by ", " and closed with ")".
            String sqlBase = globalUpdate.generateBaseSQL() + " VALUES (";
            StringBuffer sql = new StringBuffer(200);
            sql.append(sqlBase);
            int baseLength = sqlBase.length();

            // execute the query on the db
            while (urs.next())
            { // For each row of the query
                sql.setLength(baseLength);
                Object object = urs.getObject(1);
                sql.append(StringFunc.formatSQLValue(object));
                for (int j = 2; j <= size; j++)
                {
                    // for each field in row
                    object = urs.getObject(j);
                    sql.append(", ");
                    sql.append(StringFunc.formatSQLValue(object));
                }
                sql.append(')');
                if (UnityDriver.DEBUG)
                {
                    System.out.println("Executing: " + sql.toString());
                }
                // The total is the sum of what each single-row INSERT reports.
                rowsUpdated = rowsUpdated + st.executeUpdate(sql.toString());
            }
            con.commit();
        }
        catch (SQLException e1)
        {
            if (con != null)
            {
                con.rollback();
            }
            // The rethrown exception keeps only the original's text, not its cause or SQL state.
            throw new SQLException(e1.toString());
        }
        finally
        {
            if (con != null)
            {
                con.setAutoCommit(true);
            }
            if (st != null)
                st.close();
            urs.close();
        }

        return rowsUpdated;
    }

    /**
     * Executes a global update command for deleting values from the database
     * using a sub-query containing the values that must be deleted
     * 
     * @param ucon
     *            UnityConnection Object
     * @param ust
     *            UnityStatement Object
     * @return number of records updated
     * @throws SQLException
     */
    private int executeDeleteMultiDB(UnityConnection ucon, UnityStatement ust)
            throws SQLException
    {
        // First execute sub-query and create the result set
        GlobalQuery subq = globalUpdate.getSubQuery();
        Optimizer o = new Optimizer(subq, false, ust); // don't translate
        GlobalQuery newq = o.optimize();
        Evaluator e = new Evaluator(newq);

        newq.setConnection(ucon); // Set original connection for query
        UnityResultSet urs = e.execute(ust, ucon,
                UnityResultSet.TYPE_FORWARD_ONLY,
                UnityResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);

        int rowsUpdated = 0;

        // Get the connection of the target database
        Connection con = null;
        Statement st = null;
        try
        {
            con = ucon.getConnection(globalUpdate.getDatabase()
                    .getDatabaseName());
            st = con.createStatement();

            con.setAutoCommit(false);
            // Every subquery row goes into one DELETE. The condition text is followed by the first
            // column of each row, comma separated, and then ")", so the condition SQL is expected
            // to open that list. Only the first column is used.
            String sqlBase = globalUpdate.generateBaseSQL() + " WHERE ";
            String sql_where = sqlBase
                    + globalUpdate.generateConditionSQL();
            StringBuffer sql = new StringBuffer(20000);
            sql.append(sql_where);

            // execute the query on the db
            if (urs.next())
            { // first row of the query
                // The first value is written without a leading comma so the list reads "a, b, c".
                Object object = urs.getObject(1);
                sql.append(StringFunc.formatSQLValue(object));
            }
            else
            { // An empty list: every row is NOT IN it, and none is IN it or compares to it
                sql.setLength(sqlBase.length());
                sql.append(sql_where.endsWith(" NOT IN (") ? "(1 = 1" : "(1 = 0");
            }
            while (urs.next())
            {
                sql.append(", ");

                Object object = urs.getObject(1);
                sql.append(StringFunc.formatSQLValue(object));
            }
            sql.append(')');
            if (UnityDriver.DEBUG)
            {
                System.out.println("Executing: " + sql.toString());
            }
            rowsUpdated = rowsUpdated + st.executeUpdate(sql.toString());

            // This is a single statement, but it is still committed explicitly because autocommit
            // was turned off.
            con.commit();
        }
        catch (SQLException e1)
        {
            if (con != null)
            {
                con.rollback();
            }
            throw new SQLException(e1.toString());
        }
        finally
        {
            if (con != null)
            {
                con.setAutoCommit(true);
            }
            if (st != null)
                st.close();
            urs.close();
        }

        return rowsUpdated;
    }

    /**
     * Executes a global update command that updated values in the database
     * using a sub-query containing the values that must update old values
     * 
     * @param ucon
     *            UnityConnection Object
     * @param ust
     *            UnityStatement Object
     * @return number of records updated
     * @throws SQLException
     */
    private int executeUpdateMultiDB(UnityConnection ucon, UnityStatement ust)
            throws SQLException
    {
        // First execute sub-query and create the result set
        GlobalQuery subq = globalUpdate.getSubQuery();
        Optimizer o = new Optimizer(subq, false, ust); // don't translate
        GlobalQuery newq = o.optimize();
        Evaluator e = new Evaluator(newq);

        newq.setConnection(ucon); // Set original connection for query
        newq.setQueryString(newq.getQueryString());
        UnityResultSet urs = e.execute(ust, ucon,
                UnityResultSet.TYPE_FORWARD_ONLY,
                UnityResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
        ResultSetMetaData rsmd = urs.getMetaData();

        int size = rsmd.getColumnCount();
        // The subquery's first getPKFields() columns are key values for the WHERE clause. The
        // remaining columns are new values, matched to getField by position. With 1 key and 3
        // columns, column 1 builds the key test, and columns 2 and 3 set getField(0) and
        // getField(1).
        LQUpdateNode updateNode = ((LQUpdateNode) globalUpdate.getPlan()
                .getLogicalQueryTree().getRoot());

        // Get the connection of the target database
        Connection con = null;
        Statement st = null;
        int rowsUpdated = 0;
        try
        {
            con = ucon.getConnection(globalUpdate.getDatabase()
                    .getDatabaseName());
            st = con.createStatement();

            con.setAutoCommit(false);
            String sqlBase = globalUpdate.generateBaseSQL();
            StringBuffer sql = new StringBuffer(200);
            sql.append(sqlBase);
            int baseLength = sqlBase.length();
            int pkLength = updateNode.getPKFields();

            // execute the query on the db
            while (urs.next())
            { // For each row of the query
                // Each row reuses the base text and appends its own assignments and key condition.
                // One UPDATE is sent per row, and the counts are summed.
                sql.setLength(baseLength);

                for (int j = updateNode.getPKFields() + 1; j <= size; j++)
                {
                    // for each field in row
                    Object object = urs.getObject(j);
                    if (j != updateNode.getPKFields() + 1)
                        sql.append(", ");
                    sql.append(updateNode.getField(j - 1 - pkLength) + "="
                            + StringFunc.formatSQLValue(object));
                }

                sql.append(" WHERE ");
                for (int j = 1; j <= updateNode.getPKFields(); j++)
                {
                    Object object = urs.getObject(j);
                    if (j != 1)
                        sql.append(" AND ");
                    sql.append(updateNode.getPKField(j - 1) + "="
                            + StringFunc.formatSQLValue(object));
                }


                if (UnityDriver.DEBUG)
                {
                    System.out.println("Executing: " + sql.toString());
                }
                rowsUpdated = rowsUpdated + st.executeUpdate(sql.toString());
            }
            con.commit();
        }
        catch (SQLException e1)
        {
            if (con != null)
            {
                con.rollback();
            }
            throw new SQLException(e1.toString());
        }
        finally
        {
            if (con != null)
            {
                con.setAutoCommit(true);
            }
            if (st != null)
                st.close();
            urs.close();
        }

        return rowsUpdated;
    }

    /**
     * Cancels any executing queries.
     */
    public void cancel()
    {
        // Asks every local query of the global query to cancel. This needs the query form of the
        // evaluator.
        System.out.println("Canceling local queries");
        ArrayList queries = globalQuery.getLocalQueries();
        for (int i = 0; i < queries.size(); i++)
        {
            LocalQuery lq = (LocalQuery) queries.get(i);
            lq.cancel();
        }
        System.out.println("Queries cancelled");
    }
}
