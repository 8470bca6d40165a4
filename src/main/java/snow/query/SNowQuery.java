package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import snow.conn.ServerConnection;

import unity.generic.query.WebQuery;
import unity.jdbc.UnityDriver;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQTreeConstants;

/**
 * Represents a ServiceNow query to execute a SOAP query.
 */
public class SNowQuery extends WebQuery {
   /** Maximum number of rows to get per request to get all rows. */
   public static int MAX_ROWS_PER_REQUEST = 500000;

   /**
    * Constructor.
    *
    * @param serverURL  the ServiceNow server URL.
    */
   public SNowQuery(String serverURL) {
      super(serverURL);
   }

   /**
    * Runs the query.
    *
    * @return the query operator.
    * @exception SQLException if there is a query error.
    */
   @Override
   public Operator run() throws SQLException {
      String tableName = relation.getProperty("name");

      // set limit parameter if there is no limit specified
      if ((parameters.get("__limit") == null) &&
         (parameters.get("__last_row") == null)) {
         parameters.put("__limit", "" + MAX_ROWS_PER_REQUEST);
      }

      if (UnityDriver.DEBUG) {
         System.out.println("ServiceNow query executed: " + toString());
      }

      // get data from server
      ArrayList rows = ServerConnection.getRecords(url, tableName, parameters,
         tableRelation, prop);
      // A null result is an error. An empty list yields an empty scan.
      if (rows == null) {
         throw new SQLException("ERROR: No response returned from server to query.");
      }

      // make operator to add as left input to projection
      Operator op = new ArrayListScan(rows, tableRelation);
      // A select-all projection skips the rebuild, and rows pass through as scanned.
      if ((proj != null) && !proj.isSelectAll()) {
         // use the output relation of the driver table scan as projection input
         proj.getChild(0).setOutputRelation(op.getOutputRelation());

         // update relation using parse tree
         ArrayList exprs = proj.getExpressions();
         for (Iterator i=exprs.iterator(); i.hasNext();) {
            LQExprNode expr = (LQExprNode) i.next();

            // skip non-field reference columns in projection
            if (expr.getType() != LQTreeConstants.Rename) {
               continue;
            }
            expr = (LQExprNode) expr.getChild(0);
            if (expr.getType() != LQTreeConstants.Expr) {
               continue;
            }

            // update attribute of relation
            GQFieldRef fieldRef = (GQFieldRef) expr.getContent();
            String fieldName = fieldRef.getField().getColumnName();
            int pos = relation.getAttributeIndexByName(fieldName);
            // Fields not found in the relation are skipped rather than failing.
            if (pos < 0) {
               continue;
            }
            relation.getAttribute(pos).setReference(fieldRef);
         }
         op = proj.buildOperator(new Operator[] {op}, new GlobalQuery(), null);
      }
      // The projection's output relation becomes the query relation whenever a projection exists,
      // select-all included.
      if (proj != null) {
         setRelation(proj.getOutputRelation());
      }
      return op;
   }
}
