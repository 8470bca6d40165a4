package snow.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.jdbc.SNowResultSet;
import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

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

/** ServiceNow executor.  Responsible for building and executing
 * queries.
 */
public class SNowExecutor
{
  private boolean resultSetComplete;
  private Operator op;
  private String url;
  private Relation relation;
  private GlobalQuery gq;
  private long statementId;
  private int numOutput;
  
  public SNowExecutor(String url, long statementId)
  {
    this.statementId = statementId;
    this.url = url;
  }
  
  /** Execute and get the ResultSet from a query.  Parse before it is executed.
   */
  public ResultSet execute(String query, int resultSetType, SNowStatement stmt, GlobalSchema schema, ServerConnection connection) throws SQLException
  {
    // The parser is always given a terminated statement.
    query += ";";
    
    GlobalParser gp = new GlobalParser(false, true);
    
    return execute(gp.parse(query, schema), resultSetType, stmt, schema, connection);
  }
  
  /** Execute and get the ResultSet from a query that has already been parsed.
   */
  public ResultSet execute(GlobalQuery query, int resultSetType, SNowStatement stmt, GlobalSchema schema, ServerConnection connection) throws SQLException
  {
    // Stored before any step that can throw, so after a failed build or run getGlobalQuery still
    // returns the parsed query for the UnityJDBC fallback in ServerConnection.
    this.gq = query;
    
    Optimizer.basicOptimization(gq);
    
    // Get the logical query tree for this query
    LQTree tree = gq.getLogicalQueryTree();
    
    if ( UnityDriver.DEBUG )
    {
      System.out.println("Logical query tree: \n");
      tree.print();
    }
    
    SNowBuilder builder = new SNowBuilder(url, tree.getRoot());
    SNowQuery inQuery = builder.toQuery();

    stmt.setQuery(inQuery);
    inQuery.setProperties(connection.getProperties());
    
    op = inQuery.run();
    relation = inQuery.getRelation();
    // The row count for the trial limit and the end of the result restart with each execution.
    numOutput = 0;
    resultSetComplete = false;

    // Any result set type other than TYPE_FORWARD_ONLY makes the table data scrollable.
    TableData data = new TableData(connection, resultSetType != ResultSet.TYPE_FORWARD_ONLY, statementId);
    
    data.setRelation(relation);

    return new SNowResultSet(data, relation, resultSetType, stmt);
  }

  /** Implementation of next for ResultSet. Simply reads the next result from the operator class.
   * 
   * @param t The output tuple.
   * @return boolean If there is a new record or not.
   * @throws SQLException If an error occurs if the record is not retrieved successfully.
   */
  public boolean next(Tuple t) throws SQLException
  {
    // Once the operator has reported its end, later calls return false without touching it.
    if ( resultSetComplete )
    {
      return false;
    }

    // In trial mode output stops at getMaxResults rows. For example, with a limit of 100 the 101st
    // call returns false, and the notice is printed again on every later call.
    if ( UnityDriver.isTrial() && numOutput >= UnityDriver.getMaxResults() ) //maximum number of results to return in trial mode
    {
      System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults() + 
        UnityDriver.i18n.getString("ResultSet.TrialVersion"));
      return false;
    }
    
    try
    {
      if ( !op.next(t) )
      {
        resultSetComplete = true;
        return false;
      } 
      numOutput++;
    }
    catch (Exception ex)
    {
      // Any operator failure reaches the caller as an SQLException wrapping the cause.
      throw new SQLException(ex);
    }
    
    return true;
  }

  /** Get the generated GlobalQuery object for the executed query.
   */
  public GlobalQuery getGlobalQuery()
  {
    return gq;
  }

  /** Get a string representation of the SNowExecutor.  This is just the Unity statement ID and
   * the global query if there is one.
   */
  public String toString()
  {
    String s = "ID: " + statementId;
  
    if ( gq != null )
    {
      s += " Query: " + gq.getQueryString();
    }
    
    return s;
  }
  
  /** Close op and all input operators set to it.
   */
  public void close() throws SQLException
  {
    // Does nothing when no query has run.
    if ( op != null )
      op.close();
  }
}
