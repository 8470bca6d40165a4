package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.WebQuery;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

/**
 * Builds a query for a ServiceNow server.
 */
public class SNowBuilder extends QueryBuilder {
   /**
    * Constructor.
    *
    * @param serverURL  the server URL.
    * @param startNode  start traversal node.
    */
   public SNowBuilder(String serverURL, LQNode startNode) {
      super(serverURL, startNode);
   }

   /**
    * Builds the query.
    *
    * @return the ServiceNow query.
    * @exception SQLException if there is an error.
    */
   public SNowQuery toQuery() throws SQLException {
      SNowQuery query = new SNowQuery("");
      // each call walks the tree again, its table included
      fromSeen = false;
      processNode(query, startNode);
      return query;
   }

   /**
    * Builds the projection.
    *
    * @param node  the projection node.
    * @param query  the query to add the projection to.
    * @exception SQLException if there is an error.
    */
   @Override
   protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException {
      // Only the first projection node builds the table relation. Any later projection node
      // returns here and leaves it unchanged.
      if (node != firstProj) {
         return;
      }

      // set projection node
      query.setProjection(node);

      // get expressions in projection and map to field names
      ArrayList expressions = node.getExpressions();
      HashMap map = new HashMap();
      for (Iterator i=expressions.iterator(); i.hasNext();) {
         LQExprNode expr = (LQExprNode) i.next();
         if (expr.getType() == LQTreeConstants.Rename) {
            // use the wrapped child expression
            expr = (LQExprNode) expr.getChild(0);
         }

         // check expression is supported
         if (expr.getType() == LQTreeConstants.ArithmeticOp) {
            throw new SQLException("Expressions in projection are not supported.");
         }
         else if (expr.getType() == LQTreeConstants.AggRef) {
            throw new SQLException("Expressions in projection are not supported.");
         }

         // get field name (alias if there is one)
         String[] idParts = StringFunc.divideId(expr.toString());
         // For a qualified id only the last part is kept as the field name, so ["t", "name"] gives
         // "name". A single-part id keeps its only part.
         String fieldName = idParts[0];
         if (idParts.length > 1) {
            fieldName = idParts[idParts.length - 1];
         }
         // A "*" marks the projection as select-all and stops mapping any expressions after it.
         if (fieldName.equals("*")) {
            // general expression like table.*
            node.setSelectAll(true);
            break;
         }
         map.put(fieldName, expr);
      }

      // go through the fields in schema order and build relation attributes; select-all takes
      // every field
      Iterator fields = table.fieldIterator();
      Attribute[] attrs = new Attribute[node.isSelectAll() ? table.getSourceFields().size()
         : expressions.size()];
      int count = 0;
      StringBuilder excludes = new StringBuilder();
      while (fields.hasNext()) {
         SourceField field = (SourceField) fields.next();
         String columnName = field.getColumnName();
         LQExprNode expr = (LQExprNode) map.get(columnName);
         if (expr == null) {
            // A column may appear in the projection in double-quoted form, so the quoted name is
            // tried when the bare name is not found.
            expr = (LQExprNode) map.get(StringFunc.delimitName(columnName, '"'));
         }
         // Unrequested schema columns build a comma-separated list. Selecting only b from columns
         // a, b, c gives "a,c".
         if (expr == null && !node.isSelectAll()) {
            // column is not in projection, track excluded columns
            if (excludes.length() > 0) {
               excludes.append(",");
            }
            excludes.append(columnName);
            continue;
         }
         GQFieldRef fieldRef = expr == null ? null : (GQFieldRef) expr.getContent();
         attrs[count++] = new Attribute(columnName, field.getDataType(),
            field.getColumnDisplaySize(), fieldRef);
      }
      Relation rel = new Relation(attrs);
      query.setTableRelation(rel);
      // run() in SNowQuery reads this "name" property as the table name. Setting it after
      // setTableRelation is enough because both fields hold the same object.
      rel.setProperty("name", table.getTableName());

      // store relation in driver query (build relation already done)
      query.setRelation(rel);
      // The projection's child outputs the table relation so that the projection input matches it.
      node.getChild(0).setOutputRelation(rel);
      // The parameter is only set when at least one column is left out.
      if (excludes.length() > 0) {
         query.setParameter("__exclude_columns", excludes.toString());
      }
   }

   /**
    * Builds a ServiceNow encoded query condition string for the given condition.
    *
    * @param node  the node.
    * @param otherNode  the other node in the condition.
    * @param nodeType  the type of the node.
    * @param type  the other node type in the condition.
    * @param op  the condition operator.
    * @return the condition string or null if the types are not valid.
    */
   private String buildQueryStringCondition(LQNode node, LQNode otherNode, int nodeType,
      int type, String op)
   {
      // check condition is valid, one attribute and one literal
      if (nodeType != LQTreeConstants.Expr ||
         ((type != LQTreeConstants.BooleanExprT) &&
          (type != LQTreeConstants.ExprText) &&
          (type != LQTreeConstants.IntegerExpr) &&
          (type != LQTreeConstants.RealExpr) &&
          (type != 150) &&
          (type != LQTreeConstants.LongExpr) &&
          (type != LQTreeConstants.DateField) &&
          (type != LQTreeConstants.TimeField) &&
          (type != LQTreeConstants.DateTime) &&
          (type != LQTreeConstants.Parameter)))
      {
         // Returns null rather than throwing, so the caller can retry with the two arguments
         // swapped.
         return null;
      }

      // get string rep of value
      String value;
      if ((type == LQTreeConstants.DateField) ||
         (type == LQTreeConstants.TimeField) ||
         (type == LQTreeConstants.DateTime)) {
         // For these three types the value comes from the node's reference, not its content.
         value = (String) otherNode.getReference();
      }
      else if (type == LQTreeConstants.Parameter) {
         // Uses the bound parameter value when there is one. Otherwise it falls back to the node
         // content's text.
         Object val = Parameter.retrieveParameterValue(otherNode.getContent());
         if (val == null) {
            value = otherNode.getContent().toString();
         }
         else {
            value = val.toString();
         }
      }
      else {
         value = otherNode.getContent().toString();
      }

      // build query string; the SQL escape '' stands for one quote of the value
      return getFieldName(node.getContent()) + op
         + StringFunc.removeQuotes(value).replace("''", "'");
   }

   /**
    * Builds an expression node.
    *
    * @param node  the expression node.
    * @param query  the query to add the expression to.
    * @exception SQLException if there is an error building the expression.
    */
   @Override
   protected void buildExpression(LQCondNode node, WebQuery query) throws SQLException {
      // only comparisons between a field and a literal are supported
      // supported operators: =, !=, <>, <, <=, >, >=
      if (node.getType() != LQTreeConstants.Op) {
         // Any other condition type is rejected, so the query never runs with a dropped condition.
         throw new SQLException("Condition not supported: " + node.toString());
      }

      // get args
      LQNode arg1 = node.getChild(0);
      LQNode arg2 = node.getChild(1);

      String opString = (String) node.getContent();
      // encoded queries write not-equal as !=
      if (opString.equals("<>")) {
         opString = "!=";
      }
      if (opString.equals("=") || opString.equals(">") || opString.equals("<")
         || opString.equals("!=") || opString.equals("<>") || opString.equals("<>")
         || opString.equals("<=") || opString.equals(">=")) {
         int type1 = arg1.getType();
         int type2 = arg2.getType();
         // The field-then-literal order is tried first, then the reversed order, where < and >
         // trade places with the sides: 2 >= priority is priority<=2.
         String expr = buildQueryStringCondition(arg1, arg2, type1, type2, opString);
         if (expr == null) {
            String turned = opString.startsWith("<") ? ">" + opString.substring(1)
               : opString.startsWith(">") ? "<" + opString.substring(1) : opString;
            expr = buildQueryStringCondition(arg2, arg1, type2, type1, turned);
         }
         if (expr == null) {
            throw new SQLException("Expression not supported: " + node.toString());
         }
         // conditions are joined with ^
         String oldExpr = query.getParameter("__encoded_query");
         if (oldExpr != null) {
            expr = oldExpr + "^" + expr;
         }
         query.setParameter("__encoded_query", expr);
      }
      else {
         throw new SQLException("Operator " + opString + " is not supported.");
      }
   }

   /**
    * Builds the order by
    *
    * @param node  the order by node.
    * @param query  the query to add datasource info to.
    * @exception SQLException if there is an error building the order by.
    */
   @Override
   protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
      // check that the order by is supported, that it only has one field
      if (node.getOrderNumChildren() > 1) {
         // Only a single sort key can be expressed by the order-by parameters.
         throw new SQLException("ORDER BY only supports sorting on one field.");
      }
      LQNode child = node.getOrderChild(0);
      if (child.getType() != LQTreeConstants.Expr) {
         throw new SQLException("ORDER BY only supports sorting on one field with no " +
            "expressions.");
      }

      // get field name and sort direction (default is ASC)
      GQFieldRef field = (GQFieldRef) child.getContent();
      String fieldName = getFieldName(field);
      String direction = node.getDirection(0);
      // Any direction other than "DESC" sorts ascending. Only one of the two order parameters is
      // set.
      if (direction.equals("DESC")) {
         query.setParameter("__order_by_desc", fieldName);
      }
      else {
         query.setParameter("__order_by", fieldName);
      }
   }

   /**
    * Saves the driver representation of the single table in the FROM clause.
    *
    * @param node  the FROM node.
    * @param query  the query to set the URL on.
    * @exception SQLException if there is a error in processing the node
    */
   @Override
   protected void buildFrom(LQNode node, WebQuery query) throws SQLException {
      // fromSeen stays true until the next toQuery, so a second table in the tree is rejected.
      if (fromSeen) {
         throw new SQLException("Two tables were received. The driver only supports " +
            "single table queries.");
      }
      fromSeen = true;

      // get name of table
      GQTableRef tableRef = (GQTableRef) node.getContent();
      String name = tableRef.getTable().getTableName();

      // build request URL from server and table name
      query.setURL("https://" + serverURL + "/" + name + ".do?SOAP");

      // save driver table representation
      table = tableRef.getTable();
   }

   /**
    * Adds parameters to support row limits.
    *
    * @param node  the limit node.
    * @param query  the query to add relation to.
    * @exception SQLException if there is an error building the LIMIT.
    */
   @Override
   protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
      if (node.hasOffset()) {
         int start = node.getStart();
         int count = node.getCount();
         // The first row is start and the last row is start + count, so an offset of 10 with a
         // count of 5 gives 10 and 15.
         query.setParameter("__first_row", "" + start);
         query.setParameter("__last_row", "" + (start + count));
      }
      else {
         // With no offset, only the row count is sent.
         query.setParameter("__limit", "" + node.getCount());
      }
   }

   /**
    * Returns the query string.
    *
    * @return the SOAP query.
    * @exception SQLException if there is an error.
    */
   public String toQueryString() throws SQLException {
      return toQuery().toString();
   }

   /**
    * Returns the query string.
    *
    * @return the query that will be executed.
    */
   @Override
   public String toString() {
      // Errors are printed and an empty string is returned, so toString never throws.
      try {
         return toQueryString();
      }
      catch (Exception e) {
         e.printStackTrace();
         return "";
      }
   }
}
