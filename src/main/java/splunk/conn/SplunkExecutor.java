package splunk.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.jdbc.SplunkResultSet;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.GlobalSchema;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQTree;
import unity.query.Optimizer;

/**
 * The purpose of this class is to manage all of the Splunk resources for a ResultSet and execution of 
 *  the query.
 *   
 *
 */
public class SplunkExecutor {

    private boolean resultSetComplete;
    private Operator op;
    private Relation rel;
    private long statementid;
    private String url;
    private GlobalQuery gq;
    
    private  int numOutput=0;
    
    public SplunkExecutor(String aUrl, long aStatementid) {
        statementid = aStatementid;
        url = aUrl;
    }
    
    /**
     * Executes the query given by string.  The method translates this query into a GlobalQuery and then executes it.
     * 
     */
    public ResultSet execute(String query, int curtype, SplunkStatement stmt,GlobalSchema schema,ServerConnection conn) 
            throws SQLException {
        // The parser needs the terminating ";".
        query=query+";"; // query must be terminated with a ";"
        GlobalParser parser = new GlobalParser(false, false);
        gq=parser.parse(query, schema);
       return execute(gq,curtype, stmt,schema,conn);
    }   
    
    /**
     * Executes the GlobalQuery gq.  The method translates the final operator tree into
     * a Splunk query and then runs that query using the SplunkQuery class
     * 
     */
    public ResultSet execute(GlobalQuery gqu,int curtype, SplunkStatement stmt,GlobalSchema schema,ServerConnection conn) 
           throws SQLException {
        // create query tree
        gq=gqu;
        // The query is optimised again here even when parseQuery already did it.
        Optimizer.basicOptimization(gq);
        LQTree tree = gq.getLogicalQueryTree();
        if (UnityDriver.DEBUG) {
            System.out.println("Logical query tree: \n");
            tree.print();
        }
           
        // run back through connection
        SplunkBuilder builder = new SplunkBuilder(url, conn.getUserName(), tree.getRoot());

        String[] params = null;

        SplunkQuery query = builder.toQuery();
        stmt.setQuery(query);
        if (UnityDriver.DEBUG) {
            System.out.println("Splunk query executed: " + query.toString());
        } 
        query.setProperties(conn.getProperties());
        op = query.run(conn);
        rel = query.getRelation();
        // ServerConnection creates a new executor for each execution, so the row count and
        // completion flag start fresh.
        numOutput=0;
           
        // The table data is scrollable unless the cursor type is forward-only.
        TableData data= new TableData(conn,curtype!=ResultSet.TYPE_FORWARD_ONLY
                ,statementid);
        data.setRelation(rel);
        return new SplunkResultSet(data,rel,curtype,stmt);
    }
    
    /**
     * Get the next Tuple from the Splunk results
     */
    public boolean next(Tuple tuple) throws SQLException {
        // Once the operator is exhausted it is not read again.
        if (resultSetComplete) 
            return false;
        // Trial builds stop after getMaxResults rows and print a notice instead of throwing.
        if (UnityDriver.isTrial()) {
            if (numOutput >= UnityDriver.getMaxResults()) {
                System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows")+
                        UnityDriver.getMaxResults()+
                        UnityDriver.i18n.getString("ResultSet.TrialVersion")
                        );
                return false;
            }
        }
        try {
            if (op.next(tuple)) {
                numOutput++;
                return true;
            } else {
                resultSetComplete=true;
                return false;
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    public GlobalQuery getGlobalQuery(){
        return gq;
    }
    
    public void close() throws SQLException {
        // op is null if execute never ran.
        if (op!= null) {
            op.close();
        }
    }
}
