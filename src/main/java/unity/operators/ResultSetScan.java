/*
 * Wraps a JDBC ResultSet as an operator that emits its rows as tuples. One constructor takes a
 * ResultSet and builds the output relation from its metadata at once. The other takes a LocalQuery
 * whose result set is supplied later through setResultSet, and init waits until it is present.
 * After init, next copies each row's column values into the caller's tuple using the cached
 * metadata, and close releases the statement or result set. Cost and I/O come from the query
 * node's estimates.
 */
package unity.operators;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.LocalQuery;
import unity.util.StringFunc;

public class ResultSetScan extends Operator {

  private static final long serialVersionUID = 1L;

  /**
   * Volatile so that the waiting loop in init sees a result set assigned by another thread.
   */
  protected volatile ResultSet rs;
  protected ResultSetMetaData metadata;
  protected int numCols;
  protected Object[] values;
  protected String sqlQueryString;
  protected boolean delayedExecution = false;
  protected LocalQuery query;
  
  /**
   * Rows read so far by next, used only to report an empty result.
   */
  private int count = 0;

  public ResultSetScan(LocalQuery query, LQNode queryNode) {
    rs = null;
    this.query = query;
    sqlQueryString = this.query.getSQLQueryString();
    this.queryNode = queryNode;
  }

  public ResultSetScan(ResultSet resultSet) {
    rs = resultSet;
    outputRelation=buildOutputRelation();
  }

  /**
   * Maps 1-based JDBC column indexes to the 0-based attribute array. On SQLException the previous
   * outputRelation, which may be null, is returned unchanged, because the field is only assigned
   * after every column is read.
   */
  public Relation buildOutputRelation() {
    
    try {
      metadata = rs.getMetaData();
      numCols = metadata.getColumnCount();
      values = new Object[numCols];
      Attribute[] attrs = new Attribute[numCols];
      for (int i = 1; i <= numCols; i++) {

        attrs[i - 1] = new Attribute(metadata.getColumnName(i),
            metadata.getColumnType(i), metadata.getColumnDisplaySize(i));
        attrs[i - 1].setScale(metadata.getScale(i));
      }
      outputRelation = new Relation(attrs);
    }
    catch (SQLException ex) {    
      return outputRelation;
    }
    return outputRelation;
    
  }
  
  /**
   * Keeps the existing attribute names and copies scale, display size and type from the metadata
   * position by position. If the column count differs, nothing is changed. The argument is
   * returned in every case, but the field is only set on success.
   */
  public Relation updateOutputRelation(Relation currentOutputRelation) {
    try {
      metadata = rs.getMetaData();
      numCols = metadata.getColumnCount();
      
      if(currentOutputRelation.getNumAttributes() != numCols) {
        
        return currentOutputRelation;
      }
      
      for (int i = 1; i <= numCols; i++) {
        Attribute attr = currentOutputRelation.getAttribute(i - 1);
        attr.setScale(metadata.getScale(i));
        attr.setLength(metadata.getColumnDisplaySize(i));
        attr.setType(metadata.getColumnType(i));
      }
      outputRelation = currentOutputRelation;
    } 
    catch (SQLException ex) {
      return currentOutputRelation;
    }
    
    return currentOutputRelation;
  }

  public void setResultSet(ResultSet rs) {
    this.rs = rs;
  }

  public String getSource() {

    return query.getDatabaseName();
  }

  public String getSQLString() {
    return sqlQueryString;
  }

  public void setSQLString(String sqlString) {
    this.sqlQueryString=sqlString;
  }

  public void setDelayedExecution(boolean b) {
    delayedExecution=b;
  }

  public boolean getDelayedExecution() {
    return delayedExecution;
  }

  public void init() throws SQLException {

    // With an execution thread, join blocks until it ends; if rs is still null and the query holds
    // no error message, init fails. Without a thread it yields and polls again. A query error
    // message is rethrown on every pass.
    while (this.rs == null) 
    {
      if(query.getExecutionThread() != null) {
        try {
          query.getExecutionThread().join();
        }
        catch (InterruptedException ex) {
          // No error
        }
        if (rs == null && !query.hasErrorMessage())
          throw new SQLException(UnityDriver.i18n.getString("ResultSetScan.ErrorInit"));
      }
      else {
        Thread.yield();
      }
      
      if(query != null && query.hasErrorMessage()) {
        throw new SQLException(query.getErrorMessage());
      }
    }
    
    // Built the same way as in buildOutputRelation. Otherwise only metadata and numCols are
    // refreshed, and next throws if metadata is null.
    if (outputRelation == null) {
      System.out.println("Building output relation");
      try {
        metadata = rs.getMetaData();
        numCols = metadata.getColumnCount();
        values = new Object[numCols];
        Attribute[] attrs = new Attribute[numCols];
        for (int i=1; i<=numCols; i++) {
          attrs[i - 1] = new Attribute(metadata.getColumnName(i),
              metadata.getColumnType(i), metadata.getColumnDisplaySize(i));
          attrs[i - 1].setScale(metadata.getScale(i));
        }
        outputRelation = new Relation(attrs);
      } catch (SQLException ex) {
        throw new SQLException(ex.toString());
      }
      
    } else {
      try {
        metadata = rs.getMetaData();
        numCols = metadata.getColumnCount();
      } catch (Exception ex) {
        throw new SQLException(UnityDriver.i18n.getString("ResultSetScan.ErrorInit") + ex);
      }
    }

  }

  public boolean next(Tuple t)throws SQLException {

    try {
      if(rs == null) {
        throw new SQLException("ERROR: No ResultSet created.");
      }
      
      boolean isClosed = false;
      
      // Any Exception or Error from isClosed is swallowed and the result set is treated as still
      // open.
      try {
        isClosed = rs.isClosed();
      }
      catch(Exception ex) { }
      catch(Error err) { }
      
    
      if(isClosed) {
        return false;
      }
      
      if (rs.next()) {
        count++;
      } else {
        // An exhausted result set that never produced a row is reported once it ends.
        if (count == 0)
          System.out.println("Zero results for ResultSet: " + this);
        return false;
      }

      if(metadata == null) {
        throw new SQLException("ERROR: No metadata created.");
      }
      numCols = metadata.getColumnCount();

      values = new Object[numCols];
      for (int i = 1; i <= numCols; i++) {

        // VARBINARY columns are read with getString and every other type with getObject.
        if(metadata.getColumnType(i) == Types.VARBINARY) {
          values[i-1] = rs.getString(i);
        }
        else {
          values[i-1] = rs.getObject(i);
        }
      }

      t.setValues(values);
      t.setRelation(outputRelation);

      incrementRowsOut();
      return true;

    }  catch (SQLException sq) {
      // The rethrown exception carries only the original's text, not the original as its cause.
      throw new SQLException(sq.toString());
    }
  }

  public void close() throws SQLException {
    try {
      if (rs != null) {
        // Closing the owning Statement also closes its current ResultSet under JDBC. Setting rs to
        // null makes a second close do nothing, while a later next throws.
        if (rs.getStatement() != null)
          rs.getStatement().close();
        else
          rs.close();

        rs = null;
      }

      if (UnityDriver.DEBUG)
        System.out.println("Operation: " + this.toString() +
            " Rows output: " + rowsOut + " IO bytes: " + IOBytes);
    }
    catch (SQLException ex) {
      throw new SQLException(ex.toString());
    }
  }
  
  public String toString() {
    StringBuilder out = new StringBuilder(250);
    out.append(getName()).append(": Database=");
    if(query == null) {
      out.append("unknown");
    }
    else {
      out.append(query.getDatabaseName());
    }

    if (sqlQueryString != null) {
      out.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString));
    }

    return out.toString();
  }
  
  public LocalQuery getQuery() { return query; }
  
  @Override
  public String getName()
  {
    return "RESULTSET SCAN";
  }

  @Override
  public String getDescription()
  {
    return "DATABASE QUERY ON " + (query == null ? "unknown" : query.getDatabaseName())
            + " SQL: " + StringFunc.oneLineSQL(sqlQueryString);
  }
  
  @Override
  public double getCost()
  {
    // For example, a node cost of 5000 and 1000 rows of 50 bytes give 500 + 3000 + 50000 * 0.4 =
    // 23500.
    return queryNode.getCost()/10.0 + 3000 + getIO()*0.4;
  }
  
  /**
   * For calculating the I/O cost of this operation, we consider the number
   * of rows, but also the total disk size that the data in this table represents
   */
  @Override
  public double getIO()
  {
    // Estimated bytes, as row count times tuple size, for example 1000 rows of 50 bytes give
    // 50000.
    return queryNode.getRows() * queryNode.tupleSize();
  }
  
  public ResultSet getResultSet() { return rs; }
  
}
