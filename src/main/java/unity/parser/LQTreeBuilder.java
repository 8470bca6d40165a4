/*
 * Turns a parsed SQL statement tree into a logical query tree of projection, grouping, selection,
 * join, product, duplicate-elimination and ordering nodes. BuildLQTree picks out the clause
 * children, builds one table node per FROM item (ON conditions become join nodes), builds a
 * projection over an optional group-by/having subtree, hangs WHERE selections and equi-join nodes
 * below the bottom of that chain, links leftover table trees with cross products, and finally
 * places an order-by node. Expressions and conditions are built recursively by BuildExpressionNode
 * and buildConditionNode, which resolve identifiers through the subquery's field references and
 * register each used column on its table's project node. The subQuery, gs and joinList fields are
 * per-build state: the helpers read them, so BuildLQTree or the two-argument constructor must set
 * them first. A nested subquery is parsed and built by a fresh builder whose SubQuery has this one
 * as its parent.
 */
package unity.parser;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.functions.Interval;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCaseExpr;
import unity.query.LQCondNode;
import unity.query.LQDupElimNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQIntervalExpr;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQRowNode;
import unity.query.LQSelNode;
import unity.query.LQSubQueryNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Builds a LQTree to represent SubQuery query.
 */
public class LQTreeBuilder implements LQTreeConstants {

  /**
   * Join nodes made during the current build, from FROM ... ON clauses and from WHERE equi-joins;
   * BuildLQTree replaces it with a new list each call and hands it to the finished tree.
   */
  private ArrayList<LQJoinNode> joinList;
  /**
   * Query being built; every helper reads its table references and field references from here.
   */
  private SubQuery subQuery;
  /**
   * Global schema, passed on when a nested subquery in an expression has to be parsed.
   */
  private GlobalSchema gs;

  /**
   * Leaves all fields null; BuildLQTree sets them, which is how the nested-subquery path uses a
   * builder made this way.
   */
  public LQTreeBuilder() {
  }

  /**
   * @param subQuery
   */
  public LQTreeBuilder(SubQuery subQuery, GlobalSchema gs) {
    // Sets the state read by the public helpers so they can be called without BuildLQTree;
    // joinList is only created by BuildLQTree.
    this.subQuery = subQuery;     
    this.gs = gs;
  }

  /**
   * Builds the whole tree for one SELECT; the order of steps matters because later steps attach to
   * nodes made by earlier ones and the group-by node must exist before the select list is built.
   */
  public LQTree BuildLQTree(SubQuery subQuery, SimpleNode RootNode, GlobalSchema gs, 
      boolean mergeTableRefs) throws SQLException {

    this.subQuery = subQuery;     
    this.gs = gs;

    SimpleNode fromNode = null;
    SimpleNode selectNode = null;
    SimpleNode whereNode = null;

    SimpleNode orderbyNode = null;
    SimpleNode groupbyNode = null;
    SimpleNode havingNode = null;

    // Only the clause type of each child counts; if a clause type appears twice, the later child
    // replaces the earlier one.
    for (int i = 0; i < RootNode.jjtGetNumChildren(); i++) {
      SimpleNode clause = (SimpleNode)RootNode.jjtGetChild(i);

      if (clause instanceof ASTSelect) {
        selectNode = clause;

      }
      else if (clause instanceof ASTWhere) {
        whereNode = clause;

      }
      else if (clause instanceof ASTOrderby) {
        orderbyNode = clause;
      }
      else if (clause instanceof ASTGroupby) {
        groupbyNode = clause;
      }
      else if (clause instanceof ASTHaving) {
        havingNode = clause;
      }
      else if (clause instanceof ASTFrom) {
        fromNode = clause;

      }
    }

    // Passed as null into buildTableNodes; inside nested join expressions that parameter carries
    // the left-hand table node instead.
    LQNode ParentNode = null;

    // initialize a list of  joins to push down if possible.
    joinList = new ArrayList<LQJoinNode>();

    // Process From
    // Build a node for each from element.
    if (fromNode != null)
      buildTableNodes(gs, fromNode, ParentNode);

    LQGroupByNode groupby = null;

    // Grouping is built before the projection because BuildExpressionNode casts its parentNode to
    // LQGroupByNode when it meets an aggregate and registers the aggregate there.
    if (groupbyNode != null || havingNode != null) {
      groupby = buildGroupByNode(groupbyNode, havingNode, subQuery.getFieldRefs());
    } else {
      // An empty group-by node still gives aggregates in the select list somewhere to be
      // registered; isEmpty later decides whether it joins the tree.
      groupby = new LQGroupByNode();
    }

    // Starts as the projection; it becomes the child of a duplicate-elimination node when DISTINCT
    // is present.
    LQNode root = buildProjectionNode(selectNode, groupby);
    LQProjNode projectNode = (LQProjNode) root;

    // add group to project now that project is established
    if (!groupby.isEmpty()) {
      // When HAVING exists, buildGroupByNode made the having selection the group-by node's parent,
      // so that selection is what goes under the projection.
      LQNode groupChild = (groupby.getParent() == null ? groupby : groupby.getParent());
      groupChild.setParent(root);
      root.addChild(groupChild);
    }

    // Add duplicate elimination if required
    if (selectNode != null && ((ASTSelect) selectNode).getDistinct()) {
      // DISTINCT sits above the projection, so duplicates are removed from projected rows rather
      // than from table rows.
      LQDupElimNode dupElimNode = new LQDupElimNode();
      dupElimNode.addChild(root);
      root.setParent(dupElimNode);
      root = dupElimNode;
    }

    // The tree root is fixed here; only the order-by step below can replace it.
    LQTree lqt = new LQTree(root);
    ParentNode = null;

    // Get bottom node in tree for further processing
    if (root.getNumChildren() > 0)
      while (root.getNumChildren() > 0)
        root = root.getChild(0);
    // Follows first children down to the deepest node, e.g. DISTINCT, project, having selection,
    // group-by ends at the group-by node; without grouping it is the projection itself. WHERE
    // selections and tables attach below this node.
    ParentNode = root;

    // process where clause, if any, linking join nodes already created
    // and building select nodes for remaining expressions
    LQNode sq = null;
    if (whereNode != null) {
      // Returns the last selection of the WHERE chain, or null when every conjunct became a join
      // node; tables are then connected under that selection or under the previous bottom node.
      sq = buildConditionNodes((SimpleNode) whereNode.jjtGetChild(0), ParentNode, subQuery.getFieldRefs());
      if (sq != null) 
        ParentNode = sq;
    }

    // connect any remaining unconnected nodes (unlinked table exprs & join nodes).
    connectTableNodes(ParentNode);

    // By now the list also holds the joins that createJoinNode made from WHERE equi-joins.
    lqt.setJoinList(joinList);

    // Process orderby, if any
    if (orderbyNode != null) {

      // buildOrderByNode sets projectLast when ordering needs a column that the projection does
      // not output.
      LQOrderByNode orderby = buildOrderByNode(orderbyNode,
          projectNode, groupby);

      // Without projectLast the order-by node becomes the new root above everything, including
      // DISTINCT.
      if (!orderby.getProjectLast()) {

        root = lqt.getRoot();
        root.setParent(orderby);
        orderby.addChild(root);
        lqt.setRoot(orderby);

      }
      else {

        // With projectLast the order-by node is placed between the root and its first child, so
        // sorting sees columns that the projection drops.
        root = lqt.getRoot();
        LQNode child = root.getChild(0);
        child.setParent(orderby);
        orderby.addChild(child);
        root.setChild(0, orderby);
        orderby.setParent(root);
      }

    }

    // Runs last, after every expression has registered its columns on the table project nodes.
    finalValidate(subQuery);

    return lqt;
  }

  /** Add default expressions to table nodes that have blank project attributes. */
  private static void finalValidate(SubQuery subQuery) {

    // For every table whose project node collected no expressions, adds one expression per
    // primary-key column so the table still outputs something. Subquery table nodes fail the
    // LQProjNode check and are left alone; a table without a primary key stays empty.
    for (Map.Entry<String, GQTableRef> e : subQuery.getTableRefs().entrySet()) {

      GQTableRef tr = e.getValue();     
      LQNode node = tr.getNode(); 

      if (node instanceof LQProjNode && ((LQProjNode)tr.getNode()).getExpressions().size() == 0) {

        // Add key expressions to project node
        AnnotatedSourceKey ask = (AnnotatedSourceKey) tr.getTable().getPrimaryKey();
        if (ask != null) {
          ArrayList<AnnotatedSourceField> fields = ask.getFields();
          for (int i = 0; i < fields.size(); i++) {		  
            AnnotatedSourceField asf = fields.get(i);		
            LQExprNode expr = new LQExprNode();
            GQFieldRef fr = new GQFieldRef(asf, asf.getColumnName(), tr);					
            expr.setType(Expr);
            expr.setContent(fr);
            ((LQProjNode) node).addExpression(expr);
          }
        }
      }
    }
  }

  /**
   * Builds each ORDER BY item, checks that any field it uses is either output by the projection or
   * available below it, and reads the optional direction token that follows the item in the flat
   * child list.
   */
  private LQOrderByNode buildOrderByNode(SimpleNode orderbyNode,
      LQProjNode projectNode, LQNode groupby) throws SQLException {

    LQOrderByNode orderby = new LQOrderByNode();
    // Build each child expression
    for (int i = 0; i < orderbyNode.jjtGetNumChildren(); i++) {
      LQExprNode newExpr = BuildExpressionNode(OrderBy,
          (SimpleNode) orderbyNode.jjtGetChild(i), groupby, subQuery.getFieldRefs());

      // Once projectLast is set, later items skip the check because the sort already sits below
      // the projection.
      if (!orderby.getProjectLast() && !projectNode.hasExpression(newExpr.toString())) {
        ArrayList<LQExprNode> exprNodeList = LQNode.getAllExprNodes(newExpr);
        // make sure all field refs are either expressions or parents of expressions
        for (int j = 0; j < exprNodeList.size(); j++) {
          LQExprNode e = exprNodeList.get(j);
          if (e.getContent() instanceof GQFieldRef) {
            GQFieldRef fr = (GQFieldRef) e.getContent();
            if (!projectNode.hasExpression(fr.getName())) {

              // make sure field exists in table expression (i.e., after group by every attribute must be in group by)
              ArrayList<LQExprNode> tableExprNodes = LQNode.getAllExprNodes(projectNode.getChild());
              // When the exact node is not among the expressions below the projection, a match is
              // sought by the whole item's text (an alias) or by the same field reference object.
              if (!tableExprNodes.contains(e)) {

                boolean found = false;
                // alias checking
                for (int k = 0; k < tableExprNodes.size(); k++) {
                  LQExprNode e2 = tableExprNodes.get(k);
                  // Case-insensitive text match against the whole order-by expression, so an item
                  // that names an expression below the projection counts as found.
                  if (e2.toString().equalsIgnoreCase(newExpr.toString())) {
                    found = true;
                    break;
                  }
                  else if (e2.getContent() instanceof GQFieldRef) {
                    GQFieldRef fr1 = (GQFieldRef) e2.getContent();
                    fr = (GQFieldRef) e.getContent();
                    // Identity comparison: both expressions must hold the very same field
                    // reference object.
                    if (fr1 == fr) {
                      found = true;
                      break;
                    }
                  }
                }

                // An item whose field appears neither in the projection nor below it cannot be
                // sorted on, so the query is rejected.
                if (!found)
                  throw new SQLException(
                      UnityDriver.i18n.getString("LQTreeBuilder.InvalidOrderByField")
                      + newExpr.toString());

                orderby.setProjectLast(true);

              }
              else {
                orderby.setProjectLast(true);
              }
            }
          }
        }
      }

      // Children alternate item and optional direction token. Trace for children a, DESC, b: i=0
      // builds a, child 1 is DESC so a gets DESC and i becomes 1; the loop moves to 2, builds b,
      // finds no child 3, adds ASC and stops. For a, b: child 1 is not a token, a gets ASC and i
      // is stepped back so b is built next.
      int j = i + 1;
      // Does direction for this field exist.
      if (j < orderbyNode.jjtGetNumChildren()) {
        i = j;
        SimpleNode firstSibling = (SimpleNode) orderbyNode
        .jjtGetChild(j);
        if (firstSibling instanceof ASTDscToken) {
          orderby.addExpression(newExpr, "DESC");

        }
        else if (firstSibling instanceof ASTAscToken) {
          orderby.addExpression(newExpr, "ASC");

        }
        else {
          orderby.addExpression(newExpr, "ASC");
          // reset counter to not miss a field
          i = i - 1;
        }
      }
      else {
        // This field must have ascending order.
        orderby.addExpression(newExpr, "ASC");
        // The last child has no sibling left, so the loop ends here.
        break;
      }
    }

    return orderby;

  }

  /**
   * Group-by expressions are built in the GroupBy context with a null parentNode, so aggregate
   * functions inside them stay as real functions and are not turned into references. Each having
   * condition becomes a selection placed above the group-by node, whose parent is then that
   * selection.
   */
  private LQGroupByNode buildGroupByNode(SimpleNode groupbyNode, 
      SimpleNode havingNode, HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    LQGroupByNode groupby = new LQGroupByNode();

    if (groupbyNode != null) {
      for (int i = 0; i < groupbyNode.jjtGetNumChildren(); i++) {
        SimpleNode childNode = (SimpleNode) groupbyNode.jjtGetChild(i);

        // A having clause may also appear as a child of the group-by parse node; it is handled the
        // same way as a separate HAVING node.
        if (!(childNode instanceof ASTHaving)){
          LQExprNode expr = BuildExpressionNode(GroupBy,
              childNode, null, subQuery.getFieldRefs());
          groupby.addGroupByExpression(expr);
        }
        else {
          LQSelNode sel = buildHavingNode((SimpleNode) 
              childNode.jjtGetChild(0), groupby, fieldRefs);
          // The selection gets the group-by node as its child and no parent yet; BuildLQTree links
          // it under the projection.
          groupby.setParent(sel);
          sel.setParent(null);
          sel.addChild(groupby);
        }
      }


    }

    // Add having condition if any.
    if (havingNode != null) {
      LQSelNode sel = buildHavingNode((SimpleNode) havingNode.jjtGetChild(0),
          groupby, fieldRefs);
      groupby.setParent(sel);
      sel.setParent(null);
      sel.addChild(groupby);
    }

    return groupby;
  } 

  /**
   * Adds one expression per output column of a table to the given projection and registers the
   * same expressions as no-duplicate expressions on the table's own project node, so the table
   * scan knows to produce them.
   */
  private void addTableFieldsToProjectNode(LQProjNode newProjectNode, GQTableRef tableRef) {
    String tRef = tableRef.getName();
    AnnotatedSourceTable table = tableRef.getTable();
    HashMap<String, GQFieldRef> fieldRefs = subQuery.getFieldRefs();
    HashMap<String, SourceField> sourceFields = table.getSourceFields();

    if (sourceFields.size() == 0) {

      SourceField asf = new AnnotatedSourceField();
      asf.setColumnName("*");
      sourceFields.put("*", asf);
    }

    ArrayList<LQExprNode> expressions = new ArrayList<LQExprNode>(sourceFields.size());

    // add expression for each field.
    for (Iterator<AnnotatedSourceField> fieldIter = table.fieldIterator(); fieldIter.hasNext();) {
      AnnotatedSourceField sf = fieldIter.next();

      String isOutput = (String) sf.getProperty("output");

      // Columns whose "output" property is "false" are left out of the projection.
      if (isOutput != null && isOutput.equalsIgnoreCase("false")) continue;

      LQExprNode newExpr = new LQExprNode();
      newExpr.setType(Expr);
      expressions.add(newExpr);
      // Find field's reference to be added into expression node.
      GQFieldRef fr = fieldRefs.get(StringFunc.idHashKey(
          new String[]{tRef, sf.getColumnName()}));

      newExpr.setContent(fr);

      if (sf.getColumnName().equals("*")) newExpr.setContent("*");
    }

    LQProjNode dupFreeNode = null;
    LQNode tableExprNode = tableRef.getNode();
    // A subquery's table node is not a project node, so only plain tables get the no-duplicate
    // registration.
    if (!(tableExprNode instanceof LQSubQueryNode)) {
      dupFreeNode = (LQProjNode) tableRef.getNode();
    }

    for (int i = 0; i < expressions.size(); i++) {
      newProjectNode.addExpression(expressions.get(i));
      if (dupFreeNode != null) {
        dupFreeNode.addNoDupExpression(expressions.get(i));
      }
    }

  }

  /**
   * Expands a qualified star item into column expressions. The field reference's own reference can
   * be a map of table references (every table is expanded), a single table reference, or null, in
   * which case the field's table is used.
   */
  private void processStarIdentifier(LQProjNode newProjectNode,
      SimpleNode myid) throws SQLException {

    // The node text minus a fixed-length prefix; only used in the error message.
    String name = myid.toString().substring(12);
    GQFieldRef fr = (GQFieldRef) myid.getReference();

    // A star item without a resolved reference cannot be expanded, so it is rejected.
    if (fr == null) {
      throw new SQLException(
          UnityDriver.i18n.getString("LQTreeBuilder.InvalidReference")+name);
    }

    Object ref = fr.getReference();

    if (ref instanceof HashMap) {

      // add all tables to this reference
      for (Map.Entry<String, GQTableRef> e : ((HashMap<String, GQTableRef>)ref).entrySet())
        this.addTableFieldsToProjectNode(newProjectNode, e.getValue());
    }
    else {

      GQTableRef tableRef = null;
      if (ref == null) {
        tableRef = fr.getTable();
      }
      else {
        tableRef = (GQTableRef) ref;
      }

      this.addTableFieldsToProjectNode(newProjectNode, tableRef);
    }
  }

  /**
   * Creates the approriate select node wrapped in a project node for the quer
   * 
   * @param selectNode
   *          tree representing the select clause
   * @param groupby 
   *          "table" corresponding to the expression below this group by clause.
   * @return a pointer to the first node of the change
   * @throws SQLException 
   */

  private LQProjNode buildProjectionNode(SimpleNode selectNode, LQGroupByNode groupby) throws SQLException {
    // the new node we've created
    LQProjNode newProjectNode = new LQProjNode();

    ////// Build select list
    if (((ASTSelect) selectNode).getAll()) {

      // Project All reference case.
      HashMap<String, GQTableRef> tableRefs = subQuery.getTableRefs();
      // SELECT * case: every table reference of the query is expanded into its output columns.
      for (String r : tableRefs.keySet()) {

        GQTableRef tableRef = tableRefs.get(r);
        this.addTableFieldsToProjectNode(newProjectNode, tableRef);
      }

      // All columns may have been dropped by their "output" property, leaving nothing to return.
      if (newProjectNode.getNumColumns() == 0) {
        throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorNoOutputFields"));
      }
    }
    else {

      // Walks the select list with a one-item lookahead: currentField is the item being handled
      // and nextSibling shows whether an AS node follows it.
      LQExprNode newExpr = null;

      //// build a list of selected expressions
      SimpleNode nextSibling = null;
      SimpleNode currentField = (SimpleNode) selectNode.jjtGetChild(0);
      HashMap<String, GQFieldRef> fieldRefs = subQuery.getFieldRefs();

      for (int i = 1; i < selectNode.jjtGetNumChildren(); i++) {

        // just gets next node and maintains current one as first node
        nextSibling = (SimpleNode) selectNode.jjtGetChild(i);

        ///// if renaming with AS add expression and rename
        if (nextSibling instanceof ASTAs) {
          // Remove first child 
          selectNode.jjtRemoveChild(i - 1);
          // The item is moved under the AS node as its first child, so the AS node holds both the
          // expression and the alias. Trace for x, AS y: x is removed, the list shrinks to one
          // child, i=1 is not below 1, so currentField becomes null and the loop ends with nothing
          // left over.
          currentField.jjtSetParent(nextSibling);
          nextSibling.InsertChild(0, currentField);

          // Build next expression.
          newExpr = this.BuildExpressionNode(Select, nextSibling, groupby, fieldRefs);		      
          // advance to field's sibling for next loop.
          if (i < selectNode.jjtGetNumChildren()) {
            // After the removal the child at index i is the item that follows the AS node, e.g. z
            // in x, AS y, z.
            currentField = (SimpleNode) selectNode.jjtGetChild(i);
          }
          else {
            currentField = null;
          }

        }
        //// else (no renaming) process the field normally
        else {
          // An item ending in ".*" is a qualified star and is expanded into columns; it adds no
          // expression of its own.
          if (currentField.toString().endsWith(".*") && !(currentField instanceof ASTFunction)) {
            processStarIdentifier(newProjectNode, currentField);
            newExpr = null;
          }
          else {              
            newExpr = BuildExpressionNode(Select, currentField, groupby, fieldRefs);
            // The projection is set as parent so later code can reach the projection from the
            // expression.
            newExpr.setParent(newProjectNode);
          }
          // advance to field's sibling for next look.
          currentField = nextSibling;
        }

        ////// Add processed expressions to table/group by
        if (newExpr != null) newProjectNode.addExpression(newExpr);

      }

      // The last item has no lookahead, so it is handled after the loop unless an AS consumed it.
      if (currentField != null) {
        if (currentField.toString().endsWith(".*") && !(currentField instanceof ASTFunction))
          processStarIdentifier(newProjectNode, currentField);
        else {
          newExpr = BuildExpressionNode(Select, currentField, groupby, fieldRefs);
          newExpr.setParent(newProjectNode);
          newProjectNode.addExpression(newExpr);
        }
      }
    }

    // Each projected expression is checked against the grouping only when grouping or having
    // exists.
    if (!groupby.isEmpty()) {
      validateProjectionNode(newProjectNode, groupby);
    }

    return newProjectNode;
  }

  /**
   * Passes every projected expression to the group-by node's validateField, which throws on a
   * failure.
   */
  private void validateProjectionNode(LQProjNode project, LQGroupByNode groupby) throws SQLException {
    ArrayList<LQExprNode> list = project.getExpressions();
    for (int i=0; i<list.size(); i++) {
      groupby.validateField(list.get(i));
    }
  }

  /**
   * Strips a fixed-length prefix from a node's text; the same offset is used inline elsewhere for
   * identifier nodes.
   */
  private static String getIdentifier(String name) {
    return name.substring(12);
  }

  /**
   * Builds an expression tree from a parse node by dispatching on its node class and recursing
   * into children. condCont names the clause being built (Select, GroupBy, OrderBy, When, Having)
   * and controls which constructs are allowed; parentNode is the group-by node that aggregates are
   * registered on. Usually returns a new node, but unary plus and negated numeric literals return
   * the operand's node itself.
   */
  public LQExprNode BuildExpressionNode(int condCont,
      SimpleNode exprNode, LQNode parentNode,
      HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    LQExprNode expr = new LQExprNode();		

    String nodeText = exprNode.toString();

    if (exprNode instanceof ASTMyID) {

      GQFieldRef fr = null;
      expr.setType(Expr);		
      String name = getIdentifier(nodeText);

      fr = (GQFieldRef) exprNode.getReference();

      // A bare "*" is only allowed as the argument of a function whose text contains "count", e.g.
      // COUNT(*); anywhere else it is rejected.
      if (name.equals("*")) {

        expr.setContent("*");
        expr.setType(ExprText);
        // Error not allowed to use "*" in any aggregate function other than "count"
        String parentExpr = exprNode.jjtGetParent().toString().toLowerCase();

        if (parentExpr.indexOf("count") < 0)
          throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorUseStarNotWithAggCount")+exprNode.jjtGetParent().toString());

      }
      else {

        // Find reference to this field.
        if (fr == null) {
          // An identifier not resolved during parsing is looked up by its lower-cased name in the
          // field references.
          String fieldRef = name.toLowerCase();

          fr = fieldRefs.get(fieldRef);

          if (fr == null) {
            throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.InvalidReference")+fieldRef);
          }
        }
        // Determine type of field attribute.
        Object ref = fr.getReference();
        // A field reference that points at an expression (set by an AS alias or a parameter)
        // stands for that expression, so a new node is made from it instead of a column reference.
        if (ref != null && ref instanceof LQExprNode) {

          expr = new LQExprNode((LQExprNode)ref);

        }
        else {
          expr.setContent(fr);

          GQTableRef tr = fr.getTable();

          // Registering the column on the table's project node is what makes the table scan output
          // it; subquery tables are skipped because their node is not a project node.
          if (tr != null && !tr.isSubquery()) {
            LQProjNode pnode = (LQProjNode) tr.getNode();
            if (pnode != null) {
              pnode.addNoDupExpression(expr);
            }															
          }
        }
      }
    }
    else if (exprNode instanceof ASTAs) {

      // AS is only valid in the select list, and its right side must be a plain identifier.
      if (condCont != Select) {
        throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorRenameAsOnlySelect"));
      }

      if (!(exprNode.jjtGetChild(1) instanceof ASTMyID)) {
        throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorRenameAsOnRightSide"));
      }

      // The rename node has two children: the expression and a node holding the new name.
      expr.setType(Rename);
      LQExprNode childExpr = BuildExpressionNode(condCont,
          (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);
      expr.addChild(childExpr);

      LQExprNode myid = new LQExprNode();
      myid.setType(Expr);
      String newName = exprNode.jjtGetChild(1).toString()
      .substring(12);

      // An empty quoted alias is replaced by the field's own name for a plain column, by "Field"
      // for other plain expressions, and kept as is otherwise.
      if (newName.equals("\"\"")) {

        if (childExpr.getType() == Expr) {
          Object content = childExpr.getContent();
          if (content instanceof GQFieldRef) {
            GQFieldRef fr = (GQFieldRef) content;
            newName = fr.getName();
          }
          else {
            newName = "Field";
          }
        }
        else {
          newName= "\"\"";
        }
      }

      myid.setContent(newName);

      GQFieldRef fr = fieldRefs.get(StringFunc.idHashKey(new String[]{newName}));

      if (fr != null) {
        fr.setReference(childExpr);
      }

      expr.addChild(myid);		    

    }
    else if (exprNode instanceof ASTFunction) {
      // Arguments are built before the function is classified, so nested expressions and column
      // registrations happen in every case.
      ASTFunction function = (ASTFunction) exprNode;
      String functionName = function.getName().toUpperCase();
      expr.setContent(functionName);

      int num = exprNode.jjtGetNumChildren();

      for (int i = 0; i < num; i++) {
        LQExprNode child = BuildExpressionNode(condCont,
            (SimpleNode) exprNode.jjtGetChild(i), parentNode, fieldRefs);
        expr.addChild(child);			    
      }

      if (functionName.equalsIgnoreCase("NP")) {

        // The first argument's SQL text, with its first and last characters (the quotes) removed
        // and lower-cased, is looked up as a database reference; when found, the function is
        // registered on that database's table project node.
        expr.setType(NPFunc);

        LQNode child = expr.getChild(0);				
        String dbName = child.generateSQL();
        // get rid of single quotes
        dbName = dbName.substring(1, dbName.length() - 1);
        dbName = dbName.toLowerCase();
        // add this element as a no duplicate element to the appropriate project node
        GQDatabaseRef dbf = subQuery.getDBRef(dbName);

        if (dbf != null) {
          child.setReference(dbf);          
          GQTableRef tr = subQuery.getTableRef(dbf);
          LQProjNode pnode = (LQProjNode) tr.getNode();
          if (pnode != null) {
            pnode.addNoDupExpression(expr);
          }														
        }				
      } 
      else if (LQGroupByNode.isAggregateFunction(functionName)) {
        
        // Aggregates take an optional parameter: "*" only with COUNT, which adds a star child
        // pointing at parentNode; DISTINCT changes the type and appends to the name, e.g. COUNT
        // becomes "COUNT DISTINCT"; ALL is accepted unchanged; anything else is rejected.
        expr.setType(AggregateFunction);              
        String param = function.getParam();
        
        if (param != null) {
        
          param = param.toUpperCase();
          
          if (param.equals("*")) {
            
            if (functionName.equalsIgnoreCase("count")) {

              LQExprNode sub_expr = new LQExprNode();
              sub_expr.setContent("*");
              sub_expr.setType(ExprText);
              expr.addChild(sub_expr);
              sub_expr.setParent(expr);
              sub_expr.setReference(parentNode);
              
            } else {
              
              throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorUseStarNotWithAggCount")+functionName);
              
            }
            
          } else if (param.equals("DISTINCT")) {
            
            expr.setType(Distinct);
            expr.setContent(expr.getContent() + " DISTINCT");
            
          } else if (!param.equals("ALL")) {
            
            throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorInvalidFunctionSyntax")+param);
            
          } 
        }
        
        // find groupby base
        if (condCont != GroupBy) {

          LQExprNode found = ((LQGroupByNode) parentNode)
              .findAggregateFunction(expr);
          if (found == null) {
            ((LQGroupByNode) parentNode).addAggregateFunction(expr);
            found = expr;
          }
          // reset expr to point to ref to this function
          expr = new LQExprNode();
          expr.setType(AggRef);
          expr.setContent(found);
        }
        
      } 
      else {
        
        // Any other function gets a reference from DatabaseMapping.getFunction for its name.
        expr.setType(FuncIndV);
        expr.setReference(DatabaseMapping.getFunction(functionName, expr));
            
      }
      
    }
    else if (exprNode instanceof ASTParam) {

      // A "?" parameter is linked both ways: the expression points at its field reference and the
      // reference points back at the expression.
      expr.setType(Parameter);
      expr.setContent("?");
      GQFieldRef fr = (GQFieldRef) exprNode.getReference();
      expr.setReference(fr);
      fr.setReference(expr);

    }
    else if (exprNode instanceof ASTBoolean) {
      expr.setType(BooleanExprT);
      expr.setContent(new Boolean(((ASTBoolean) exprNode).getValue()));	    
    }
    else if (exprNode instanceof ASTInteger ||
        exprNode instanceof ASTReal ||
        exprNode instanceof ASTString) {      	
      // The literal is the node text after the first colon, trimmed.
      String val = nodeText.substring(nodeText.indexOf(":")+1).trim();

      if (exprNode instanceof ASTInteger) {

        // Integer is tried first; a value that does not fit in an int, such as 3000000000, makes
        // the Integer constructor throw and is read as a Long.
        try {
          // Try integer first.
          Integer i = new Integer(val);
          expr.setType(IntegerExpr);
          expr.setContent(i);
        }
        catch (Exception e1) {
          Long l = new Long(val);
          expr.setType(LongExpr);
          expr.setContent(l);
        }
      }
      else if (exprNode instanceof ASTReal) {
        Double d = new Double(val);
        expr.setType(RealExpr);
        expr.setContent(d);
      }
      else {

        // A string literal may hold a date-time, date or time; formats are tried from longest to
        // shortest and the first one that parses wins, otherwise it stays text.
        SimpleDateFormat sdf;
        Date d = null;
        boolean success = false;
        
        String dateVal = val;

        // Surrounding single quotes are removed for parsing: 'abc' of length 5 becomes abc' and
        // then its first 3 characters, abc.
        if (val.length() > 0 && val.charAt(0) == '\'' && val.endsWith("\'")) {
          dateVal = val.substring(1).substring(0, val.length() - 2);                        
        }
        
        // The unquoted text is kept as the reference whatever type is chosen.
        expr.setReference(dateVal);

        // Try Date and time format first.
        try {
          sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          d = sdf.parse(dateVal);
          expr.setType(DateTime);
          expr.setContent(d);
          success = true;
        }
        catch (Exception et) {
        }

        if (!success) {
          // Try date format only.
          try {
            // SimpleDateFormat.parse reads from the start of the text and need not consume all of
            // it; a date with a year not after 1900 is not accepted here and falls through to the
            // time and text checks.
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            d = sdf.parse(dateVal);
            Calendar c = new GregorianCalendar();
            c.setTime(d);
            if (c.get(Calendar.YEAR) > 1900) {
              c.set(Calendar.MINUTE, 0);
              c.set(Calendar.HOUR, 0);
              c.set(Calendar.SECOND, 0);
              expr.setType(DateField);
              expr.setContent(c.getTime());
              success = true;
            }        	
          }
          catch (Exception et) {
          }
        }

        if (!success) {
          // Try time format only.
          try {
            sdf = new SimpleDateFormat("HH:mm:ss");
            d = sdf.parse(dateVal);
            expr.setType(TimeField);
            expr.setContent(d);
            success = true;
          }
          catch (Exception et) {
          }
        }

        // Nothing parsed, so it is a text constant holding the original text, quotes included.
        if (!success) {
          // Must be string contant
          expr.setType(ExprText);							
          expr.setContent(val);
        }
      }
    }
    else if (exprNode instanceof ASTSubquery) {
      LQTree lqt_new = null;
      
      SimpleNode sn = ((SimpleNode) exprNode.jjtGetChild(0));
      
      // An expression list under a subquery node is the value list of an IN, not a query; each
      // value becomes its own expression.
      if (sn instanceof ASTExprList) {
        
        // This is an IN subquery argument
        ArrayList<LQNode> list = new ArrayList<LQNode>();
        
        for (int i=0; i<sn.jjtGetNumChildren(); i++) {
          LQExprNode childExpr = BuildExpressionNode(condCont,
              (SimpleNode) sn.jjtGetChild(i), parentNode, fieldRefs);
          list.add(childExpr);
        }
        
        expr.setType(ExprList);
        expr.setContent(list);
        
      } else {

        // A full subquery is parsed with this query as its outer scope and built by a new builder;
        // because the new SubQuery has a parent, its WHERE equi-joins stay selections instead of
        // join nodes.
        PTreeBuilderValidater ptb = new PTreeBuilderValidater(gs, true);
        LQTreeBuilder lqtb = new LQTreeBuilder();

        SubQuery sq = new SubQuery();
        sq.setParent(subQuery);

        // Parse subquery syntax with outer scope  (subQuery is outer scope)
        ptb.ParseQuery(exprNode, sq, true);

        // Now this subquery is ready for processing into LQTree.
        lqt_new = lqtb.BuildLQTree(sq, exprNode, gs, false);

        // Process return query expression.
        sq.setLogicalQueryTree(lqt_new);
        // The subquery's tree root becomes a child of the expression and the SubQuery object its
        // content.
        expr.addChild(lqt_new.getRoot());

        expr.setType(Subquery);
        expr.setContent(sq);                
        
      }
    }
    else if (exprNode instanceof ASTSQLPattern) {

      String subExp = nodeText.substring(nodeText.indexOf(":")+1).trim();
      expr.setType(Pattern);
      expr.setContent(subExp);		    

    }
    else if (exprNode instanceof ASTUnary) {

      // Unary operator has only one +|- expr.

      if (nodeText.charAt(7) == '-') {

        LQExprNode child = BuildExpressionNode(condCont,
            (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);		    
        if (child.getType() == IntegerExpr) {
          Integer i = (Integer) child.getContent();
          Integer negated = new Integer(i.intValue() * -1);
          child.setContent(negated);
          return child;
        }
        else if (child.getType() == LongExpr) {
          Long i = (Long) child.getContent();
          Long negated = new Long(i.longValue() * -1);
          child.setContent(negated);
          return child;
        }
        else if (child.getType() == RealExpr) {
          Double d = (Double) child.getContent();
          Double nd = new Double(d.doubleValue() * -1);
          child.setContent(nd);
          return child;
        }
        else {
          LQExprNode minusOne = new LQExprNode();
          minusOne.setType(IntegerExpr);
          minusOne.setContent(new Integer(-1));

          expr.setType(ArithmeticOp);
          expr.setContent("*");
          expr.addChild(child);
          expr.addChild(minusOne);		    	
        }		    
      }
      else {
        // a plus sign leaves its operand as it is
        return BuildExpressionNode(condCont, (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);
      }
    }
    else if (exprNode instanceof ASTSQLIS) {
      // The IS test text after the colon is stored upper-cased.
      String subExp = nodeText.substring(nodeText.indexOf(":")+1).trim();
      expr.setType(IsExpr);
      expr.setContent(subExp.toUpperCase());
    }
    else if (exprNode instanceof ASTNull) {

      expr.setType(NullExpr);
      expr.setContent("NULL");
    }
    else if (exprNode instanceof ASTDefault) {

      expr.setType(DefaultExpr);
      expr.setContent("DEFAULT");
        
    } else if (exprNode instanceof ASTInterval) {
      
      // this is a time interval expression
      
      LQIntervalExpr ie = new LQIntervalExpr();          
      // An interval value that parsed as a time is turned back into text taken from the raw child
      // node, so the interval keeps the literal as written.
      LQExprNode valueExpr = BuildExpressionNode(condCont, (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);
      
      if (valueExpr.getType() == TimeField) {
        String val = exprNode.jjtGetChild(0).toString();
        valueExpr.setContent(val.substring(val.indexOf(":")+1).trim());
        valueExpr.setType(ExprText);
      }
      
      ie.setValueExpr(valueExpr);              
      // The interval unit name is the second child's text minus a fixed-length prefix; getTypeCode
      // returns 0 for a name it does not know, which is rejected.
      String name = exprNode.jjtGetChild(1).toString()
      .substring(15);
    
      int i = LQIntervalExpr.getTypeCode(name);
      if (i == 0)
        throw new SQLException("Invalid interval name provided: "+name);
      ie.setIntervalType(Interval.typeName(i));
      expr = ie;
      
    } else if (exprNode instanceof ASTCase) {

      LQCaseExpr ce = new LQCaseExpr();
      ce.setType(CaseExpr);
      ce.setContent("CASE");
      int i = 0;
      int argCount;

      // Two parse shapes exist. If child 0 or 1 is a WHEN wrapper, each WHEN and THEN is wrapped
      // and a non-wrapper child 0 is the switch value; otherwise the children are flat.
      if (exprNode.jjtGetChild(0) instanceof ASTCaseWhen || 
          exprNode.jjtGetChild(1) instanceof ASTCaseWhen) {

        if (exprNode.jjtGetChild(0) instanceof ASTCaseWhen) {
          ce.setSwitchExpr(null);
          argCount = 0;
        }
        else {
          ce.setSwitchExpr(BuildExpressionNode(condCont,
              (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs));
          argCount = 1;
        }
        ArrayList<LQNode> nodes = new ArrayList<LQNode>();
        ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();

        // Steps two children at a time, reading WHEN at i and THEN at i+1; an ELSE wrapper ends
        // the loop.
        i = argCount;
        for (; i<exprNode.jjtGetNumChildren(); i=i+2) {
          if (exprNode.jjtGetChild(i) instanceof ASTCaseElse) {
            ce.setElseExpr(BuildExpressionNode(condCont,
                (SimpleNode) exprNode.jjtGetChild(i).jjtGetChild(0), parentNode, fieldRefs));
            break;
          }
          LQNode condition;
          // With a switch value each WHEN is a plain value compared to it; without one each WHEN
          // is a full condition.
          if (argCount == 1) {
            condition = BuildExpressionNode(condCont,
                (SimpleNode) exprNode.jjtGetChild(i).jjtGetChild(0), parentNode, fieldRefs);                      
          }
          else {
            condition = buildConditionNode((SimpleNode) exprNode.jjtGetChild(i).jjtGetChild(0), When, parentNode, fieldRefs);
          }
          LQExprNode value = BuildExpressionNode(condCont,
              (SimpleNode) exprNode.jjtGetChild(i+1).jjtGetChild(0), parentNode, fieldRefs);

          nodes.add(condition);
          values.add(value);          

        }

        ce.setValues(values);
        ce.setCases(nodes);

      }
      else {

        // In the flat shape a switch value is only recognised when child 0 is an identifier.
        LQExprNode switchExpr = null;

        if (exprNode.jjtGetChild(0) instanceof ASTMyID) {
          switchExpr = BuildExpressionNode(condCont, (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);
          ce.setSwitchExpr(switchExpr);
          argCount = 1;
        }
        else {
          ce.setSwitchExpr(null);
          argCount = 0;
        }

        ArrayList<LQNode> nodes = new ArrayList<LQNode>();
        ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();

        // count when constraints
        int k = argCount;
        // The number of WHEN/THEN pairs is the remaining children divided by two; a leftover child
        // is ELSE. Trace: switch, v1, r1, v2, r2, e gives argCount 1 and (6-1)/2 = 2 pairs, k ends
        // at 5, and child 5 becomes ELSE.
        for (i=0; i<(exprNode.jjtGetNumChildren()-argCount)/2; i++) {
          LQNode condition;
          if (argCount == 1) {
            condition = BuildExpressionNode(condCont,
                (SimpleNode) exprNode.jjtGetChild(k++), parentNode, fieldRefs);                      
          }
          else {
            condition = buildConditionNode((SimpleNode) exprNode.jjtGetChild(k++), When, parentNode, fieldRefs);
          }
          LQExprNode value = BuildExpressionNode(condCont,
              (SimpleNode) exprNode.jjtGetChild(k++), parentNode, fieldRefs);

          nodes.add(condition);
          values.add(value);
        }

        if (k < exprNode.jjtGetNumChildren()) {
          ce.setElseExpr(BuildExpressionNode(condCont,
              (SimpleNode) exprNode.jjtGetChild(k), parentNode, fieldRefs));
        }

        ce.setValues(values);
        ce.setCases(nodes);
      }

      expr = ce;

    }
    else {      
      // Any other node is read as a chain of operands and operators, folded left: a + b - c gives
      // ((a + b) - c).
      LQExprNode lastExpr = null;
      
      if (exprNode.jjtGetNumChildren() > 0) {
        LQExprNode firstExpr = null;

        firstExpr = BuildExpressionNode(condCont,
            (SimpleNode) exprNode.jjtGetChild(0), parentNode, fieldRefs);

        for (int i = 1; i < exprNode.jjtGetNumChildren(); i = i + 2) {

          LQExprNode lastNode = BuildExpressionNode(condCont,
              (SimpleNode) exprNode.jjtGetChild(i + 1), parentNode, fieldRefs);

          // Operator node :14:+ ==> need to take sub parts.
          String s = exprNode.jjtGetChild(i).toString();
          // The operator is the operator node's text after the first colon, trimmed.
          String operator = s.substring(s.indexOf(":")+1).trim();

          expr = new LQExprNode();
          expr.setType(ArithmeticOp);
          expr.setContent(operator);
          expr.addChild(firstExpr);
          expr.addChild(lastNode);

          firstExpr = expr;
          lastExpr = expr;

        }        
      }
      expr = lastExpr;
    }
    return expr;

  }

  /** buildTableNodes
   * 
   * @param gs
   * @param FromList
   * @param ParentNode
   */

  private LQNode buildTableNodes(GlobalSchema gs,
      SimpleNode FromList, LQNode ParentNode) throws SQLException {

    // Walks the FROM children and returns the last node built. For FROM a JOIN b ON c the children
    // are a and a join expression; a yields a project node A, the recursion gets A as ParentNode,
    // builds B for b, and the ON makes a join node with children A then B.
    LQNode previousTableNode = null;

    for (int i = 0; i < FromList.jjtGetNumChildren(); i++) {
      SimpleNode childNode = (SimpleNode) FromList.jjtGetChild(i);

      if (childNode instanceof ASTMyID || childNode instanceof ASTSubquery || childNode instanceof ASTFunction) {
        // The table reference was attached to the parse node during parsing.
        GQTableRef tr = (GQTableRef) childNode.getReference();
        previousTableNode = buildTableExprNode(tr);        

      }
      else if (childNode instanceof ASTJoinExpr) {

        previousTableNode = buildTableNodes(gs, childNode, previousTableNode);

      }
      else if (childNode instanceof ASTOn) {
        // ParentNode is the left side passed in by the enclosing level and previousTableNode the
        // table just built on the right.
        LQNode joinNode = buildJoinConditionNodes((SimpleNode) childNode
            .jjtGetChild(0), FromList);
        LQNode joinTarget = joinNode;

        if (joinNode instanceof LQSelNode) {

          joinTarget = joinTarget.getChild(0);
        }

        joinTarget.addChild(ParentNode);
        joinTarget.addChild(previousTableNode);

        ParentNode.setParent(joinTarget);
        previousTableNode.setParent(joinTarget);

        // The ON join is recorded so the join list holds joins from both FROM and WHERE.
        joinList.add((LQJoinNode) joinTarget);

        previousTableNode = joinNode;

      }
      else if (childNode instanceof ASTAs) {

        GQTableRef tr = (GQTableRef) ((SimpleNode) childNode.jjtGetChild(0)).getReference();
        previousTableNode = buildTableExprNode(tr);    

      }

    }

    return previousTableNode;
  }

  /**
   * A plain table becomes a table-expression leaf carrying the table reference and its database,
   * wrapped in a project node that collects the columns queries need; storing the project node on
   * the reference lets later column lookups find it.
   */
  private LQNode buildTableExprNode(GQTableRef tr) {    

    if (tr.isSubquery()) {

      return buildSubqueryNode(tr);
    }
    	    	  
    LQNode fieldExpr = new LQExprNode();
    fieldExpr.setType(TableExpr);
    // Add expression to be the table.
    fieldExpr.setContent(tr);
    fieldExpr.setReference(tr.getParentDB());
    LQProjNode project = new LQProjNode();
    project.addChild(fieldExpr);
    fieldExpr.setParent(project);

    tr.setNode(project);
    return project;

  }

  /**
   * Wraps the subquery's already-built tree; the SubQuery must have its logical tree set before
   * this runs.
   */
  private LQNode buildSubqueryNode(GQTableRef tr) {    

    LQNode sqNode = new LQSubQueryNode();
    SubQuery sq = (SubQuery) tr.getReference();

    // Process subquery into query plan tree
    LQTree planTree = sq.getLogicalQueryTree();
    ((LQSubQueryNode) sqNode).setSq(sq);
    sqNode.setContent(tr);
    tr.setNode(sqNode);
    sqNode.addChild(planTree.getRoot());
    
    return sqNode;

  }

  /**
   * Vets join node for valid conditions
   * 
   * @param ConditionNode
   * @param FromList
   * @return
   * @throws SQLException 
   */
  private LQNode buildJoinConditionNodes(SimpleNode ConditionNode,
      SimpleNode FromList) throws SQLException {

    // the new Query Selection Node and corresponding Conditions Vector
    LQJoinNode JoinNode = new LQJoinNode();
    // A lone equi-join between two tables becomes the join condition directly; otherwise the ON
    // condition is split into join and filter parts when possible.
    LQCondNode CondNode = null;    

    LQCondNode joinConditionNode = null;
    LQCondNode selectNode = null;

    if (isJoinCondition(ConditionNode)) {
      CondNode = buildConditionNode (ConditionNode, When,
          null, subQuery.getFieldRefs());
      JoinNode.setCondition(CondNode);
      JoinNode.setContent(CondNode.toString());

    }
    else {

      CondNode = buildConditionNode(ConditionNode, When,
          null, subQuery.getFieldRefs());

      // build select and filter condition if possible
      if (!CondNode.containsOr() && 
          CondNode.getType() != CondNode.NOT) {

        joinConditionNode = null;
        selectNode = null;

        // Walks nested ANDs with a stack, putting each non-AND conjunct in the filter group or the
        // join group and re-ANDing each group. Trace: a.id = b.id AND a.v > 3 gives join condition
        // a.id = b.id and filter a.v > 3.
        Stack<LQCondNode> stack = new Stack<LQCondNode>();
        stack.add(CondNode);

        while (!stack.isEmpty()) {
          LQCondNode e = stack.pop();          
          if (e.getType() == CondNode.AND) {
            for (int i = 0; i < e.getNumChildren(); i++) {
              LQCondNode lqn = (LQCondNode)e.getChild(i);
              if (lqn.getType() == CondNode.AND) {
                stack.push(lqn);
              }
              else if (!lqn.isJoinCondition()) {
                if (selectNode == null) {
                  selectNode = lqn;
                  lqn.setParent(null);
                }
                else {
                  // build new boolean node for AND                  
                  LQCondNode lqn2 = new LQCondNode();
                  lqn2.setType(CondNode.AND);
                  lqn2.setContent("AND");
                  lqn2.addChild(selectNode);
                  lqn2.addChild(lqn);
                  selectNode = lqn2;
                  lqn.setParent(lqn2);
                }              
              }
              else {
                if (joinConditionNode == null) {
                  joinConditionNode = lqn;
                  lqn.setParent(null);
                }
                else {
                  // build new boolean node for AND
                  LQCondNode lqn2 = new LQCondNode();
                  lqn2.setType(CondNode.AND);
                  lqn2.setContent("AND");
                  lqn2.addChild(joinConditionNode);
                  lqn2.addChild(lqn);
                  joinConditionNode = lqn2;
                  lqn.setParent(lqn2);
                }
              }
            }
          }
          else if (e.getType() == CondNode.OR) {
            throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorUseOrJoinClause"));
          }
        }
        // No join conjunct and no filter means the condition was a single non-AND test, which is
        // kept whole; only filters means a cross join with a filter.
        if (joinConditionNode == null) {
          if (selectNode == null) {
            JoinNode.setCondition(CondNode);
          }
          else {
            JoinNode.setJoinType(JoinNode.Cross);            
          }	    	  
        }
        else {
          JoinNode.setContent(joinConditionNode.toString());
          JoinNode.setCondition(joinConditionNode);
        }
        if (selectNode != null) {
          JoinNode.setFilterCondition(selectNode);
        }

      }
      else {
        // must be a conditional join
        
        JoinNode.setJoinType(JoinNode.Cross);
        JoinNode.setCondition(CondNode);
        
      }

    }

    // populate JoinNode left and right outer join indicators
    String joinText = FromList.toString().toUpperCase();
    if (joinText.indexOf("LEFT") >= 0) {
      JoinNode.setLeftOuterJoin(true);
    }
    else if (joinText.indexOf("RIGHT") >= 0) {
      JoinNode.setRightOuterJoin(true);
    }
    else if (joinText.indexOf("FULL") >= 0) {
      JoinNode.setRightOuterJoin(true);
      JoinNode.setLeftOuterJoin(true);
    }

    return JoinNode;
  }

  /**
   * Ensures a tree is connected. If it is not it is connected 
   * with a cross product under the given root.
   */
  private void connectTableNodes(LQNode treeRoot) {

    // Links every table tree under treeRoot. No tables gives a single row node; one table is
    // attached directly; otherwise loose table nodes and the roots of already-joined trees go
    // under a product node.
    HashMap<String, GQTableRef> refs = subQuery.getTableRefs();
    Iterator<String> refIter = refs.keySet().iterator();

    if (refs.size() == 0) {

      treeRoot.addChild(new LQRowNode());
      return;
    }

    if (refs.size() == 1) {
      // no joins, just tie to root
      treeRoot.addChild(refs.get(refIter.next()).getNode());
      // Same node as on the previous line, looked up again to set its parent.
      refs.get(refs.keySet().iterator().next()).getNode().setParent(treeRoot);
      return;
    }

    LQProductNode productParentNode = new LQProductNode();

    HashMap<Object, LQNode> rootRefs = new LinkedHashMap<Object, LQNode>();

    while (refIter.hasNext()) {
      GQTableRef tableRef = refs.get(refIter.next());
      LQNode tableNode = tableRef.getNode();

      if (tableNode.getParent() == null) {

        productParentNode.addChild(tableNode);
        tableNode.setParent(productParentNode);
      }
      else {

        // A table already joined is replaced by the root of its tree.
        while (tableNode.getParent() != null)
          tableNode = tableNode.getParent();
        // A tree reached from several of its tables is added once, keyed by its root.
        if (!rootRefs.containsKey(tableNode))
          rootRefs.put(tableNode, tableNode);

      }
    }

    // Exactly one joined tree and no loose table needs no product node.
    if (rootRefs.size() == 1 && productParentNode.getNumChildren() == 0) {
      // we have only one tree to hook into the root 
      // and no cross products
      LQNode singleRoot = rootRefs.get(rootRefs.keySet().iterator().next()); 
      treeRoot.addChild(singleRoot);
      singleRoot.setParent(treeRoot);
      return;
    }

    // cycle through tree roots and add to product node
    Iterator<Object> rootIter = rootRefs.keySet().iterator();

    while (rootIter.hasNext()) {
      LQNode rn = rootRefs.get(rootIter.next());
      rn.setParent(productParentNode);
      productParentNode.addChild(rn);      
    }

    // More than two inputs are regrouped into nested binary products. Trace for A, B, C, D: D and
    // C form P1, then B and P1 form P2, leaving A and P2 as the product node's two children.
    if (productParentNode.getNumChildren() > 2) {
      // reverse list of trees
      // number of children could be reduced while loop so set it to init value
      int max = productParentNode.getNumChildren();
      // The count is read once because children are removed while building.
      LQProductNode newRoot = new LQProductNode();
      LQNode p1 = productParentNode.getChild(max-1);
      p1.setParent(newRoot);
      newRoot.addChild(p1);
      LQNode p2 = productParentNode.getChild(max-2);
      p2.setParent(newRoot);
      newRoot.addChild(p2);
      productParentNode.removeChild(max-1);
      productParentNode.removeChild(max-2);
      LQNode recentProduct = newRoot;
      while (productParentNode.getNumChildren() >= 2) {
        // remove next branch in reverse order and connect it
        int count = productParentNode.getNumChildren();
        LQProductNode nextprod = new LQProductNode();
        p1 = productParentNode.getChild(count-1);
        p1.setParent(nextprod);
        nextprod.addChild(p1);
        p2 = recentProduct;
        nextprod.addChild(p2);
        p2.setParent(nextprod);
        recentProduct = nextprod;
        productParentNode.removeChild(count-1);
      }
      productParentNode.addChild(recentProduct);
      recentProduct.setParent(productParentNode);
    }

    // connect subtrees to treeRoot
    productParentNode.setParent(treeRoot);
    treeRoot.addChild(productParentNode);
    return;
  }

  /**
   * Builds selection and join nodes based on the appropriate processed where
   * clause section of the IR
   * 
   * @param WhereNode the root of the subtree representing the where clause
   * @param ParentNode node the selection nodes are attached below
   * @param fieldRefs field references of the query
   * @return the last selection node built, or null if none was built
   */
  private LQSelNode buildConditionNodes(SimpleNode WhereNode,
      LQNode ParentNode, HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    // Returns the last selection built so BuildLQTree can attach the tables under it, or null when
    // every conjunct became a join node.
    LQSelNode selReference = null;

    // Each conjunct of a top-level AND is handled on its own. Equi-joins between different tables
    // become join nodes, but only in a query without an outer query and without outer joins, whose
    // ON they would join. The other conjuncts become a chain of selections, each placed under the
    // previous one.
    if (WhereNode.toString().toLowerCase().equals("and")) {

      int numConds = WhereNode.jjtGetNumChildren();
      LQCondNode CondNode = null;
      SimpleNode childNode = null;

      LQNode currentParent = ParentNode;

      for (int i = 0; i < numConds; i++) {
        childNode = (SimpleNode) WhereNode.jjtGetChild(i);

        // Each join-eligible conjunct is merged into the join structure by createJoinNode and adds
        // no selection.
        if (isJoinCondition(childNode) && !subQuery.hasParent() && subQuery.getOuterJoins() < 2) {
          createJoinNode(childNode, fieldRefs);
        }
        else {
          selReference = new LQSelNode();
          CondNode = buildConditionNode(childNode, When, null, fieldRefs);
          selReference.setCondition(CondNode);
          selReference.setParent(currentParent);            
          // Each selection is linked below the previous one, so the chain grows downward and the
          // last one is the bottom.
          if (currentParent != null) currentParent.addChild(selReference);
          currentParent = selReference;

        }
      }
    }
    else if (isJoinCondition(WhereNode) && !subQuery.hasParent() && subQuery.getOuterJoins() < 2) {      

      createJoinNode(WhereNode, fieldRefs);
    }    
    else {

      // A single condition that is not a join becomes one selection directly under ParentNode.
      selReference = new LQSelNode();
      LQCondNode CondNode = buildConditionNode(WhereNode, When,
          null, fieldRefs);
      selReference.setCondition(CondNode);
      selReference.setParent(ParentNode);
      ParentNode.addChild(selReference);      
    }
    return selReference;
  }

  /**
   * Builds the selection node for a having clause
   * 
   * @param WhereNode the root of the subtree representing the having condition
   * @param groupByNode the group by node the condition refers to
   * @param fieldRefs field references of the query
   * @return the having selection node
   */
  private LQSelNode buildHavingNode(SimpleNode WhereNode, LQGroupByNode groupByNode, HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    // The condition is built in the Having context with the group-by node as parent, so its
    // aggregates become AggRef nodes sharing the group-by node's aggregates.
    LQSelNode selRef = new LQSelNode();

    selRef.setHavingCondition(true);
    LQCondNode cond = buildConditionNode(WhereNode, Having, groupByNode, fieldRefs);

    selRef.setCondition(cond);


    return selRef;
  }

  /**
   * Creates a join node, adds it to the join list and updates appropriate join ref pointers 
   * @param childNode
   * @param fieldRefs
   * @throws SQLException
   */
  private void createJoinNode(SimpleNode childNode, HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    // Both operands are identifiers here, as isJoinCondition checked; content is the readable
    // text, e.g. left name, "=", right name.
    SimpleNode lNode = (SimpleNode) childNode.jjtGetChild(0);
    SimpleNode rNode = (SimpleNode) childNode.jjtGetChild(1);

    String lName = lNode.toString().substring(12);
    String rName = rNode.toString().substring(12);

    // Get operator
    String operator = childNode.toString().substring(15);

    String content = lName + ' ' + operator + ' ' + rName;
    LQCondNode cond = buildConditionNode(childNode, When, null, fieldRefs);

    LQJoinNode JoinNode = null;

    GQFieldRef lFR = ((GQFieldRef)lNode.getReference());
    GQFieldRef rFR = ((GQFieldRef)rNode.getReference());
    // find first parent node based on newly minted join condition
    GQTableRef tr1 = lFR.getTable();
    if (tr1 == null) {
      throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.InvalidTableReference") + lFR);
    }

    GQTableRef tr2 = rFR.getTable();
    if (tr2 == null) {
      throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.InvalidTableReference") + rFR);
    }

    LQNode node1 = tr1.getNode();
    LQNode node2 = tr2.getNode();

    // When both tables already sit in join trees, the paths to their roots show whether they share
    // a tree.
    if (node1.getParent() != null && node2.getParent() != null) {

      ArrayList<LQNode> tree1JoinNodeList = new ArrayList<LQNode>();      
      // find path through first table to root 
      while (node1.getParent() != null) {        
        // Each path is built root first by inserting every ancestor at the front.
        tree1JoinNodeList.add(0, node1.getParent());
        node1 = node1.getParent();
      }

      // find path through second table to root 
      ArrayList<LQNode> tree2JoinNodeList = new ArrayList<LQNode>();
      while (node2.getParent() != null) {    	
        tree2JoinNodeList.add(0, node2.getParent());
        node2 = node2.getParent();
      }

      // compare path from both tables - common ancestor is next node down
      int divergingPtr = 0;
      for(; divergingPtr < tree1JoinNodeList.size() &&
      divergingPtr < tree2JoinNodeList.size() && 
      tree1JoinNodeList.get(divergingPtr) ==
        tree2JoinNodeList.get(divergingPtr); divergingPtr ++);

      // divergingPtr is the length of the shared root-first prefix, so searchPtr indexes the
      // deepest shared ancestor; -1 means the trees have different roots. Trace: paths J2, J1 and
      // J2 share one entry, so searchPtr 0 selects J2.
      int searchPtr = divergingPtr -1;

      if (searchPtr == -1) {

        // Separate trees: one join over the two table nodes is recorded in joinList without
        // becoming their parent, and a second join over the two tree roots is the one linked into
        // the tree.
        JoinNode = new LQJoinNode();
        JoinNode.setContent(content);
        JoinNode.setCondition(cond);
        JoinNode.addChild(tr1.getNode());
        JoinNode.addChild(tr2.getNode());
        joinList.add(JoinNode);
        // climb to the roots of both trees
        while (node1.getParent() != null)
          node1 = node1.getParent();
        while (node2.getParent() != null)
          node2 = node2.getParent();        


        LQJoinNode JoinNode2 = new LQJoinNode();
        JoinNode2.setContent(content);
        JoinNode2.setCondition(cond);
        JoinNode2.addChild(node1);
        JoinNode2.addChild(node2);
        node1.setParent(JoinNode2);
        node2.setParent(JoinNode2);
        JoinNode = JoinNode2;
      }
      else {

        // Same tree: the new condition is ANDed into the shared ancestor's condition, which is
        // assumed to be a join node.
        JoinNode = (LQJoinNode) tree1JoinNodeList.get(searchPtr);
        // find join condition at a given node
        String newcont = (String) JoinNode.getContent();
        LQCondNode ocond = JoinNode.getCondition();

        // update content
        JoinNode.setContent(newcont + " AND " + content);           
        // now rebuild join condition
        LQCondNode joinRoot = new LQCondNode();
        joinRoot.setType(LQCondNode.AND);
        joinRoot.setContent("AND");
        joinRoot.addChild(cond);
        joinRoot.addChild(ocond);
        // update condition
        JoinNode.setCondition(joinRoot);

        // The joinList entry that held the old condition object gets the combined condition and
        // text too.
        for (int i = 0; i < joinList.size(); i++) {
          if (joinList.get(i).getCondition() == ocond) {
            joinList.get(i).setCondition(joinRoot);
            joinList.get(i).setContent(newcont + " AND " + content);
            break;
          }
        }                           
      }
    }
    else {
      // At least one table is still loose: as above, the listed join covers the table nodes and
      // the second join, over both roots, is linked into the tree.
      JoinNode = new LQJoinNode();
      JoinNode.setContent(content);
      JoinNode.setCondition(cond);
      JoinNode.addChild(node1);
      JoinNode.addChild(node2);
      joinList.add(JoinNode);
      // climb to the roots of both trees
      while (node1.getParent() != null)
        node1 = node1.getParent();
      while (node2.getParent() != null)
        node2 = node2.getParent();        


      LQJoinNode JoinNode2 = new LQJoinNode();
      JoinNode2.setContent(content);
      JoinNode2.setCondition(cond);
      JoinNode2.addChild(node1);
      JoinNode2.addChild(node2);
      node1.setParent(JoinNode2);
      node2.setParent(JoinNode2);
      JoinNode = JoinNode2;
    }

    // After the climbs node1 and node2 are tree roots; the join is tagged with their shared
    // reference only when both are the same object.
    Object db1 = node1.getReference();
    Object db2 = node2.getReference();

    if (db1 == db2)
      JoinNode.setReference(node1.getReference());
    else 
      JoinNode.setReference(null);
  }

  /**
   * Builds condition nodes for selections and joins
   * 
   * @param ConditionRoot
   * @return
   * @throws SQLException 
   */
  public LQCondNode buildConditionNode(SimpleNode ConditionRoot, int condCont, 
      LQNode parentNode, HashMap<String, GQFieldRef> fieldRefs) throws SQLException {

    // Builds a condition tree from a parse node: AND, OR and XOR are folded into binary nodes, NOT
    // wraps one child, and other forms build expression children through BuildExpressionNode with
    // the same context and parent.
    LQCondNode CondNode = new LQCondNode();

    String s = "";
    int type = -1;

    String nodeText = ConditionRoot.toString().toLowerCase();          
    if (nodeText.equals("or")) {
      type = LQCondNode.OR;
      s = "OR";
    }      
    else if (nodeText.equals("and")) {
      type = LQCondNode.AND;
      s = "AND";

    }
    else if (nodeText.equals("not")) {
      type = LQCondNode.NOT;
      s = "NOT";

    }
    else if (nodeText.equals("xor")) {
      type = LQCondNode.XOR;
      s = "XOR";
    }

    if (type == LQCondNode.NOT) {
      LQCondNode child = buildConditionNode((SimpleNode) ConditionRoot
          .jjtGetChild(0), condCont, parentNode, fieldRefs);
      CondNode.addChild(child);
      child.setParent(CondNode);
    }
    else if (type == LQCondNode.OR || type == LQCondNode.AND || 
        type == LQCondNode.XOR) {

      // n operands are folded left-deep: p AND q AND r becomes ((p AND q) AND r).
      int num = ConditionRoot.jjtGetNumChildren();
      LQCondNode firstChild = buildConditionNode((SimpleNode) ConditionRoot
          .jjtGetChild(0), condCont, parentNode, fieldRefs);
      LQCondNode andNode = null;
      for (int i = 1; i < num; i++) {

        LQCondNode secondChild = buildConditionNode((SimpleNode) ConditionRoot
            .jjtGetChild(i), condCont, parentNode, fieldRefs);
        andNode = new LQCondNode();
        andNode.addChild(firstChild);
        firstChild.setParent(andNode);
        andNode.addChild(secondChild);
        secondChild.setParent(andNode);
        andNode.setType(type);
        andNode.setContent(s);
        firstChild = andNode;
      }
      CondNode = firstChild;
    }
    else if (nodeText.equals("in")) {
      // Every child, the tested value first and then the list or subquery, becomes an expression
      // child.
      type = LQCondNode.In;
      s = "IN";
      // the tested value and the list
      for (int i = 0; i < ConditionRoot.jjtGetNumChildren(); i++) {
        LQExprNode child = BuildExpressionNode(condCont, (SimpleNode) ConditionRoot.jjtGetChild(i), parentNode, fieldRefs);
        CondNode.addChild(child);
        child.setParent(CondNode);
      }
    }
    else if (ConditionRoot instanceof ASTFunction) {
      // Unity Function
      CondNode.setType(LQCondNode.Function);
      // The function name is the node text minus a fixed-length prefix; at least three arguments
      // are required and only the first three are used. It returns early, keeping the Function
      // type.
      CondNode.setContent(ConditionRoot.toString().substring(10));
      if (ConditionRoot.jjtGetNumChildren() < 3) {
        throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorNPFuncRequiresThreeParam"));
      }
      for (int i = 0; i < 3; i++) {
        LQExprNode childExpr = BuildExpressionNode(condCont, (SimpleNode)ConditionRoot.jjtGetChild(i),
            parentNode, fieldRefs);
        CondNode.addChild(childExpr);
      }

      return CondNode;

    }
    else if (ConditionRoot instanceof ASTExists) {
      
      type = LQCondNode.EXISTS;
      s = "EXISTS";
      LQExprNode child = BuildExpressionNode(condCont, (SimpleNode)ConditionRoot.jjtGetChild(0),
          parentNode, fieldRefs);
      CondNode.addChild(child);
      
    }
    else {
      // A bare identifier cannot be a condition on its own and is rejected.
      if (ConditionRoot instanceof ASTMyID) {
        throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.ErrorBooleanValueInCondition")
            +ConditionRoot.toString());      	
      }
      type = LQCondNode.Op;            
      // The comparison operator is the node text minus a fixed-length prefix, upper-cased.
      s = ConditionRoot.toString().substring(15).toUpperCase();
      
      // BETWEEN is rewritten: v BETWEEN l AND r becomes (v >= l) AND (v <= r), and NOT BETWEEN
      // becomes (v < l) OR (v > r). The value expression object is shared by both comparisons, and
      // the early return keeps the AND or OR type.
      if (s.contains("BETWEEN")) {
        
        SimpleNode valueNode = (SimpleNode) ConditionRoot.jjtGetChild(0);
        SimpleNode leftNode = (SimpleNode) ConditionRoot.jjtGetChild(1);
        SimpleNode rightNode = (SimpleNode) ConditionRoot.jjtGetChild(2);
        
        LQExprNode valueExpr = BuildExpressionNode(condCont, valueNode, parentNode, fieldRefs);
        LQExprNode leftExpr = BuildExpressionNode(condCont, leftNode, parentNode, fieldRefs);
        LQExprNode rightExpr = BuildExpressionNode(condCont, rightNode, parentNode, fieldRefs);
        
        if (s.contains("NOT")) {
          
          // turn into (v < l) OR (v > r)
          
          CondNode.setType(LQCondNode.OR);
          CondNode.setContent("OR");
                            
          LQCondNode newChild = new LQCondNode();
          newChild.setType(LQCondNode.Op);
          newChild.setContent("<");
          newChild.addChild(valueExpr);
          newChild.addChild(leftExpr);
          
          CondNode.addChild(newChild);
          
          newChild = new LQCondNode();
          newChild.setType(LQCondNode.Op);
          newChild.setContent(">");
          newChild.addChild(valueExpr);
          newChild.addChild(rightExpr);

          CondNode.addChild(newChild);
          
        } else {
          
          // turn into v >= l AND v <= r
          
          CondNode.setType(LQCondNode.AND);
          CondNode.setContent("AND");

          LQCondNode newChild = new LQCondNode();
          newChild.setType(LQCondNode.Op);
          newChild.setContent(">=");
          newChild.addChild(valueExpr);
          newChild.addChild(leftExpr);
          
          CondNode.addChild(newChild);
          
          newChild = new LQCondNode();
          newChild.setType(LQCondNode.Op);
          newChild.setContent("<=");
          newChild.addChild(valueExpr);
          newChild.addChild(rightExpr);

          CondNode.addChild(newChild);
          
        }
        
        return CondNode;
      }
      
      SimpleNode leftNode = (SimpleNode) ConditionRoot.jjtGetChild(0);
      SimpleNode rightNode = (SimpleNode) ConditionRoot.jjtGetChild(1);

      LQExprNode left = BuildExpressionNode(condCont, leftNode, parentNode, fieldRefs);
      LQExprNode right = BuildExpressionNode(condCont, rightNode, parentNode, fieldRefs);

      CondNode.addChild(left);
      left.setParent(CondNode);
      CondNode.addChild(right);
      right.setParent(CondNode);
    }
    
    // Type and text are applied last, also to folded AND/OR/XOR nodes, which already carry the
    // same values.
    CondNode.setType(type);
    CondNode.setContent(s);

    return CondNode;
  }

  /**
   * Identifies if a query is a join condition or not.
   *
   */
  public boolean isJoinCondition(SimpleNode ConditionRoot) throws SQLException {

    // True only for "=" between two identifiers whose field references point at no expression and
    // belong to different table reference objects. Trace: a.x = b.y is true, a.x = a.z and a.x = 5
    // are false; an identifier without a reference throws.
    if ((ConditionRoot instanceof ASTCop) && 
        ((ASTCop) ConditionRoot).getName().equals("=")) {

      SimpleNode lNode = (SimpleNode) ConditionRoot.jjtGetChild(0);
      SimpleNode rNode = (SimpleNode) ConditionRoot.jjtGetChild(1);

      if (lNode instanceof ASTMyID && rNode instanceof ASTMyID) {
        
        String lName = lNode.toString().substring(12);
        String rName = rNode.toString().substring(12);
        GQFieldRef lFR = ((GQFieldRef)lNode.getReference());
        GQFieldRef rFR = ((GQFieldRef)rNode.getReference());

        if (lFR == null) {
          throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.InvalidJoinFieldReference") + lName);
        }

        if (rFR == null) {
          throw new SQLException(UnityDriver.i18n.getString("LQTreeBuilder.InvalidJoinFieldReference") + rName);
        }               

        // An identifier that stands for an expression (an alias or a parameter) cannot be a table
        // column, so the test is left as a selection.
        if (lFR.getReference() != null || rFR.getReference() != null) {
          // we're sure we're dealing with a select node since at least
          // one reference is to an expression
          return false;
        }

        if (lFR.getTable() != rFR.getTable()) {
          
          return true;
        }
      }
    }

    return false;
  }
}
