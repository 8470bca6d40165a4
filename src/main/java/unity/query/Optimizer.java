package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.BufferedResultSetScan;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * The Optimizer builds an execution tree for a global query.  It performs several steps:    <br>
 *   1) pushes down multiple table selects as far down in the query tree as possible 			<br>
 *   2) pushes down all possible operations to local nodes                              		<br>
 *   3) detect distributed joins                                                        		<br>
 *   4) build the execution tree, replacing local query subtrees with result set scan   		<br>
 *      operators and physical relational algebra operations with the 'real' local 	  		<br>
 *      operators.                                                                         		<br> 
 *   <br> 
 *   The main optimize method is invoked for a particular global query.  It optimizes all of   <br>
 *   the subqueries in the global query.                                                        <br>
 * 	 @see #optimize
 * 	 @see unity.query.GlobalQuery
 */
public class Optimizer implements LQTreeConstants
{
    /** The global query being optimized */
    private GlobalQuery globalQuery;

    /** The list of nodes below which local queries are to be 
     *  generated. */
    private ArrayList<LQNode> localQueryRootNodes;

    /** True if submitting query to local JDBC database only */
    private boolean localExecution = false;

    /**
     * Used only for memory allocation in buildExecutionTree; basicOptimization passes null.
     */
    private UnityStatement statement;

    /** Creates an optimizer for the given global query
     */
    public Optimizer (GlobalQuery globalQuery, 
		      boolean localExecution, 
		      UnityStatement statement)
    {
	this.globalQuery = globalQuery;
	this.localExecution = localExecution;
	this.statement = statement;
    }

    /** Optimizes the global query.  This method should be called after parsing a query.
     *  The subqueries are optimized and the execution tree is built.
     *  The modified global query object is returned.
     */
    public GlobalQuery optimize () throws SQLException
    {
	ArrayList<SubQuery> subQueries = globalQuery.getSubQueries ();

	for (int i = 0; i < subQueries.size (); i++) {
	    optimizeSubQuery (subQueries.get (i));
	}

	// With one subquery and no local execution, the subquery's local queries become the query's,
	// and local processing is needed only when there is more than one.
	if (subQueries.size () == 1 && !localExecution) {
	    globalQuery.setLocalQueries (subQueries.get (0).getLocalQueries ());
	    globalQuery.setLocalProcessing (subQueries.get (0).numLocalQueries () > 1);
	}

	// Everything is OK with subqueries.  Now build the execution tree.

	if (UnityDriver.DEBUG) {
	    System.out.println ("\nStarting build execution tree.");
	    globalQuery.getLogicalQueryTree ().print ();
	}

	// Build the query tree!	
	buildExecutionTree ();
	
	// Only the debug printing is inside this try, so a NullPointerException from it is reported as
	// an internal SQLException.
	try {
	    if (UnityDriver.DEBUG) {
		// show final executable text tree
		System.out.println ("\n\nExecution tree:\n");
		Operator.printTree (globalQuery.getExecutionTree (), 0);
		System.out.println ("\n\n");
	    }
	} 
	catch (NullPointerException e) {
	    throw new SQLException (UnityDriver.i18n.getString ("Optimizer.InternalError") + e.toString ());
	}
	
	return globalQuery;
    }

    /**
     * Runs only select push-down, local query search and post-optimization. There is no cost
     * optimization, no distributed join search and no check on the number of databases.
     */
    public GlobalQuery optimizeOne () throws SQLException
    {
	ArrayList<SubQuery> subQueries = globalQuery.getSubQueries ();

	for (int i = 0; i < subQueries.size (); i++) {
	    SubQuery subQuery = subQueries.get (i);

	    // put all the select operations back down where they belong
	    pushMultipleTableSelectsDown (subQuery);

	    // chop the tree into subqueries sent to individual databases
	    findLocalQueries (subQuery);
	    
	    // add projections where needed above the local query roots
	    postOptimization (subQuery);
	}

	return globalQuery;
    }

    /**
     * Optimize the subquery.  If errors are encountered, then an exception is thrown.
     * Nothing is returned.  The tree in the query is modified to be optimized in place.
     */
    public void optimizeSubQuery (SubQuery subQuery) throws SQLException 
    {
	GQDatabaseRef dbRef = subQuery.getFirstDatabaseRef();

	// has more than one Db or Is a Mongo Db
	if (subQuery.getNumDBRef() > 1 ||
		(dbRef != null && dbRef.getDatabase() != null
		&& dbRef.getDatabase().getDatabaseProductName().contains("Mongo"))) 
	{
	    if (UnityDriver.DEBUG) {
		System.out.println ("\n\n------BEGINNING OPTIMIZATION----- Starting tree:\n");
		subQuery.getLogicalQueryTree ().print ();
		System.out.println ("\nStarting cost optimization.");
	    }
	    
	    // pushes down selections, joins, etc. 
	    try {
		costOptimization (subQuery);
	    } 
	    catch (Exception e) {
		// cost optimization failed.  this is ok, but should warn somehow
		if (e instanceof SQLException) throw new SQLException (e);
		if (UnityDriver.DEBUG) {
		    System.out.println ("WARNING: Cost optimization failed.  Executing default plan.");
		}
	    }

	    if (UnityDriver.DEBUG) {
		System.out.println ("Done cost optimization. Resulting tree:\n");
		subQuery.getLogicalQueryTree ().print ();
		System.out.println ("\nStarting to push down multi-table selections.");
	    }

	    // put all the select operations back down where they belong
	    pushMultipleTableSelectsDown (subQuery);

	    if (UnityDriver.DEBUG) {
		System.out.println ("Done pushing down multi-table selections. Resulting tree:\n");
		subQuery.getLogicalQueryTree ().print ();
	    }
	}

	if (UnityDriver.DEBUG) {
	    System.out.println ("\nStarted grouping.");
	}

	// chop the tree into subqueries sent to individual databases
	findLocalQueries (subQuery);

	if (UnityDriver.DEBUG) {
	    System.out.println ("Done grouping.");
	    subQuery.getLogicalQueryTree ().print ();
	    System.out.println ("Done.");
	}

	// Post-optimization and the distributed join search run only for multi-database subqueries,
	// for local execution, or when the root is assigned to the Unity level.
	if (subQuery.getNumDBRef() > 1 || localExecution ||
		subQuery.getLogicalQueryTree ().getRoot ().getDatabase () == GQDatabaseRef.UNITYJDBC_DBREF)
	{
	    if (UnityDriver.DEBUG) {
		System.out.println ("\nStarted post-optimization.");
	    }

	    // add projections where needed above the local query roots
	    postOptimization (subQuery);

	    if (UnityDriver.DEBUG) {
		System.out.println ("Finished post-optimization.  Resulting tree:\n");
		subQuery.getLogicalQueryTree ().print ();
		System.out.println ("\nSearching for distributed joins.");
	    }

	    // Find potential distributed joins
	    findDistributedJoins (subQuery);
	} 
    }
    
    /**
     *   Perform heuristic optimization on the given subquery.  Selections on a single table
     *   are pushed down above that table and copied through equality joins.
     */
    private void heuristicOptimization (SubQuery subQuery) throws SQLException 
    {
	LQTree queryTree = subQuery.getLogicalQueryTree ();   
	ArrayList<LQProjNode> projects = new ArrayList<LQProjNode> ();
	ArrayList<LQSelNode> selects = new ArrayList<LQSelNode> ();

	// these are the pointers leading from the table reference to the table node
	ArrayList<LQNode> tableNodes = new ArrayList<LQNode> ();
	ArrayList<LQJoinNode> joinList = queryTree.getJoinList ();

	// get the selects!
	findProjectSelect (queryTree.getRoot(), projects, selects, tableNodes, new ArrayList<LQJoinNode>());

	// loop through selects, see what we can do!
	for (int i = 0; i < selects.size (); i++) {
	    LQSelNode node = selects.get (i);

	    // condition naming a database: move the select above that database's table
	    if (node.getCondition ().getType () == Function) {
		String dbName = node.getCondition ().getChild (0).getContent ().toString ();

		// strip the delimiters around the database name
		String dbKey = dbName.substring (1, dbName.length () - 1).toLowerCase ();
		GQDatabaseRef dbRef = subQuery.getDBRef (dbKey);

		if (dbRef == null) {
		    throw new SQLException (UnityDriver.i18n.getString ("Optimizer.ErrorDBNoTablesOrFields") + dbKey);
		}

		GQTableRef tableRef = subQuery.getTableRef (dbRef);

		// remove the select from its current position
		LQNode selChild = node.getChild (0);
		LQNode selParent = node.getParent ();

		// The selection is unlinked before being reinserted, so replaceChild below sees the table
		// node under its own parent.
		selChild.setParent (selParent);
		selParent.replaceChild (node, selChild);

		// find the table node
		int j;

		// A table node for tableRef is expected in tableNodes. If none matches, j equals the size
		// and the get below throws IndexOutOfBoundsException.
		for (j = 0; j < tableNodes.size (); j++) {
		    if (tableRef == tableNodes.get (j).getContent ())
			break;
		}

		LQNode tableNode = tableNodes.get (j);
		LQNode tableParent = tableNode.getParent ();

		// put the select directly above the table
		tableParent.replaceChild (tableNode, node);
		node.setParent (tableParent);
		node.removeChild (0);
		node.addChild (tableNode);
		tableNode.setParent (node);
	    }
	    // need general case for distributed selects!
	    else if (!node.bHavingCondition) {
		    
		// get required fields
		ArrayList<GQFieldRef> fields = node.getRequiredFields ();
		ArrayList<GQTableRef> tables = new ArrayList<GQTableRef> ();
		    
		// make sure we have the tables associated with this select
		for (int j = 0; j < fields.size (); j++) {
		    GQTableRef table = fields.get (j).getTable ();
			
		    if (!tables.contains (table)) {
			tables.add (table);
		    }
		}
		    
		// without required fields, a condition that evaluates to true is removed
		if (fields.size () == 0) {
		    // A condition with no fields is evaluated once, with no row, as a constant.
		    boolean isTrue = node.getCondition ().buildSelectionPredicate (null, globalQuery, subQuery, null).evaluate (null);

		    // remove the select node
		    if (isTrue) {
			LQNode selectParent = node.getParent ();
			LQNode selectChild = node.getChild (0);
			    
			selectChild.setParent (selectParent);
			selectParent.setChild (0, selectChild);
		    }
		}
		    
		// push down selects!
		if (tables.size () == 1 && subQuery.getOuterJoins () <= 1) {
		    // push down select node if based on one table (and there are no more than 1 outer join)
		    LQNode selChild = node.getChild (0);
		    LQNode selParent = node.getParent ();
			
		    selChild.setParent (selParent);
		    selParent.replaceChild (node, selChild);
			
		    addSelectionNodeAboveTable (node, tableNodes);

		    // NOTE: Only one requiredField is currently supported for join relation copies
		    if (fields.size () > 1) {
			continue;
		    }

		    // copy the selection to fields equated with this field through a join
		    GQFieldRef field = fields.get (0);
			
		    // get all of the join clauses
		    for (int j = 0; j < joinList.size (); j++) {
			LQJoinNode joinNode = joinList.get (j);
			    
			// determine if the select field is a comparator in the join field
			LQNode altField = findEquatedFieldInJoinCondition (joinNode.getCondition (), field);
			
			// found an equated field?
			if (altField != null) {
			    // Each equated field gets a clone of the condition, with the field swapped, placed
			    // above that field's table.
			    LQSelNode newJoinSelect = new LQSelNode ();
				
			    // clone the selection node's condition
			    newJoinSelect.setCondition ((LQCondNode) node.getCondition ().clone());

			    // modify the clone to change the field to the join clone
			    replaceFieldInCondition (newJoinSelect.getCondition (), field, (GQFieldRef) altField.getContent());

			    // add to the tree
			    addSelectionNodeAboveTable (newJoinSelect, tableNodes);

			    // this join must not become a distributed join
			    joinNode.setNoDistributedJoin (true);

			    if (UnityDriver.DEBUG) {
				System.out.println ("Cloning a selection equated through a join.  New selection is: " + newJoinSelect.generateSQL ());
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     *  This is a helper function of heuristicOptimization. 
     */
    private LQNode findEquatedFieldInJoinCondition (LQNode node, GQFieldRef field) 
    {
	if (node == null) {
	    return null;
	}

	// Field references are compared by identity. Only a direct operand of "=" counts, the other
	// operand is returned, and the search stops at the first match.
	if (node instanceof LQExprNode && node.getContent () == field) {
	    LQNode parent = node.getParent ();

	    if ((parent != null) && (parent.getContent ().equals ("="))) {
		if (parent.getChild (0) == node) {
		    return parent.getChild (1);
		}
		else {
		    return parent.getChild (0);
		}
	    }
	}

	for (int i = 0; i < node.getNumChildren (); i++) { 
	    LQNode child = findEquatedFieldInJoinCondition (node.getChild (i), field);

	    // found!
	    if (child != null) {
		return child;
	    }
	}

	return null;
    }    
    
   /**
    *  This is a helper function of heuristicOptimization. 
    */
    private void replaceFieldInCondition (LQNode node, GQFieldRef oldField, GQFieldRef newField) 
    {
	if (node == null) {
	    return;
	}
	
	// Fields are matched by identity, and every occurrence in the condition is replaced.
	if (node instanceof LQExprNode && node.getContent () == oldField) {
	    node.setContent (newField);
	}
	
	for (int i = 0; i < node.getNumChildren (); i++) { 
	    replaceFieldInCondition (node.getChild (i), oldField, newField);
	}
    }

    /**
     *   Perform cost optimization on the given subquery.  Products are replaced by joins
     *   where a selection links both sides, and hypergraphs are built and solved to order
     *   the joins.
     */
    private void costOptimization (SubQuery subQuery) throws SQLException 
    {
	// STEP 1: Gather information about the tree.
	// =========================================================

	LQTree queryTree = subQuery.getLogicalQueryTree ();
	LQNode root = queryTree.getRoot (); // shortcut!

	ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode> ();
	ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef> ();  
	ArrayList<LQSelNode> subSelectList = new ArrayList<LQSelNode> ();  
	ArrayList<LQSelNode> selectList = new ArrayList<LQSelNode> ();  
	ArrayList<LQProductNode> productList = new ArrayList<LQProductNode>();
	ArrayList<LQNode> hgRoots = new ArrayList<LQNode> ();

	int numProducts = 0;

	findTableSelJoinProd (queryTree.getRoot (),
			      tableList,
			      subSelectList,
			      joinList,
			      productList);

	
	numProducts = productList.size ();

       	// STEP 2: Prepare more information depending on the existance of outer joins and products.
       	// =========================================================

	// assign a position to each table
	if (subQuery.getOuterJoins () > 0 || numProducts > 0) {
	    for (int i = 0; i < tableList.size (); i++) {
		GQTableRef tref = tableList.get (i);
		tref.setPosition (i);
	    }
	    
	    // assign the subtree tables in each join node.  Use bit representations where
	    // each set bit corresponds to a table ref with the same position
	    calcLRTables (queryTree.getRoot (), tableList.size (), false);
	}

	// simplifyOuterJoins reads the left and right table sets that calcLRTables just stored, so
	// these two calls must stay in this order.
	if (subQuery.getOuterJoins () > 0) {
	    simplifyOuterJoins (root, new BitSet (tableList.size ()), tableList.size ());
	}
    
	// STEP 3: Optimize and break up products.
	// =========================================================

	// create an array list of selects for each "unaffected region" (UR)
	ArrayList selectUR[];

	if (numProducts > 0) {
	    // get positions for tables using select field 
	    for (int i = 0; i < subSelectList.size (); i++) {
		LQSelNode selNode = subSelectList.get (i);
		LQCondNode selCond = selNode.getCondition ();
		
		// only equality conditions
	    	if (selCond.getContent ().equals ("=") == false) {
	    	    continue;
	    	}
	
	    	// Assign tables to the node; those are used even if optimization is skipped.
	    	BitSet leftTables = new BitSet (tableList.size ());
	    	BitSet rightTables = new BitSet (tableList.size ());
	    
	    	this.findCondTables (selCond.getChild (0), leftTables, false);
	    	this.findCondTables (selCond.getChild (1), rightTables, false);
	
	    	selNode.setLeftTables (leftTables);
	    	selNode.setRightTables (rightTables);
	    
	    	// A side with no table, such as a constant, cannot link two product inputs. Neither
	    	// can a condition that uses the same table on both sides.
	    	if (leftTables.cardinality () <= 0 || rightTables.cardinality () <= 0) {
	    	    continue;
	    	}
	    	if (leftTables.intersects (rightTables)) {
	    	    continue;
	    	}
	    
	    	boolean found = false;
	    	
	    	for (int j = 0; j < productList.size (); j++) {
	    	    LQProductNode prodNode = productList.get (j);
	    		
	    	    // must not already be replaced
	    	    if (prodNode.isReplaced ()) {
	    		continue;
	    	    }
	    		
	    	    BitSet prodLeft = null;
	    	    BitSet prodRight = null;

	    	    // join is 'in order'
	    	    if (prodNode.getLeftTables ().intersects (leftTables)) {
	    		prodLeft = (BitSet) prodNode.getLeftTables ().clone ();
	    		prodRight = (BitSet) prodNode.getRightTables ().clone ();		
	    	    }
	    	    // join is 'out of order'
	    	    else {
	    		prodLeft = (BitSet) prodNode.getRightTables ().clone ();
	    		prodRight = (BitSet) prodNode.getLeftTables ().clone ();
	    	    }
	    		
	    	    // select's tables are on left of op
	    	    prodLeft.and (leftTables);
	    		
	    	    if (prodLeft.equals (leftTables) == false) {
	    		continue;
	    	    }
	    		    
	    	    // check right tables in product
	    	    prodRight.and (rightTables);
	    		
	    	    if (prodRight.equals (rightTables) == false) {
	    		continue;
	    	    }
	    		    
	    	    // replace this node
	    	    prodNode.replace ();
	    		    
	    	    // decrement the number of products
	    	    numProducts--;
	    		    
	    	    // add select as join to our list
	    	    LQJoinNode sJoinNode = new LQJoinNode ();
	    		    
	    	    // set tables
	    	    sJoinNode.setLeftTables (prodNode.getLeftTables ());
	    	    sJoinNode.setRightTables (prodNode.getRightTables ());
	    		    
	    	    sJoinNode.setCondition (selCond);
	    	    sJoinNode.setComplex ();
	    	    selNode.setComplexJoin (sJoinNode);
	    	
	    	    // set the join node to have a parent
	    	    sJoinNode.setParent (prodNode.getParent ());
	    		    
	    	    // add left and right children
	    	    sJoinNode.addChild (prodNode.getChild (0));
	    	    sJoinNode.addChild (prodNode.getChild (1));
	    	    prodNode.getChild (0).setParent (sJoinNode);
	    	    prodNode.getChild (1).setParent (sJoinNode);
	    		    
	    	    if (sJoinNode.getParent () != null) {
	    		// replace parent's child with the new join
	    		if (sJoinNode.getParent ().getChild (0) == prodNode) {
	    		    sJoinNode.getParent ().setChild (0, sJoinNode);
	    		}
	    		else {
	    		    sJoinNode.getParent ().setChild (1, sJoinNode);
	    		}
	    	    }
		    
	    	    // we've replaced a product!
	    	    found = true;
	    	    break;
	    	}		
	    
	    	// Equality selections that link two table sets but match no product are placed into a
	    	// hypergraph region later.
	    	if (found == false) {
	    	    selectList.add (selNode);
	    	}
	    }
	
	    // now, we have to find any tables hanging around from products
	    if (numProducts > 0) {
		// While products remain, regions are found starting from the first product collected.
		findHGRoots (productList.get (0), hgRoots, false);
	    }
	    else { // find highest join node
		LQNode tempNode = root;
		
		// With every product replaced, the first join reached along the first children becomes the
		// single region root.
		while (tempNode.getType () != JoinType) {
		    tempNode = tempNode.getChild (0);
		}
		
		hgRoots.add (tempNode);
	    }
	    
	    selectUR = new ArrayList[hgRoots.size ()];
	    
	    for (int i = 0; i < selectUR.length; i++) {
		selectUR[i] = new ArrayList ();
	    }
	    
	    // A selection goes to the first join region whose tables cover all of the selection's
	    // tables. Non-join regions are skipped, and a selection covered by no region is added to
	    // no list.
	    for (int i = 0; i < selectList.size (); i++) {
		LQSelNode selNode = selectList.get (i);
		BitSet tables = (BitSet) selNode.getLeftTables ().clone ();
		tables.or (selNode.getRightTables ());
		
		// search to see which lower hyperNodes contain tables
		for (int j = 0; j < hgRoots.size (); j++) {
		    LQJoinNode tempNode;
		    
		    if (hgRoots.get (j).getType () == JoinType) {
			tempNode = (LQJoinNode) hgRoots.get (j);
		    }
		    else {
			continue;
		    }
		    
		    BitSet tempTables = (BitSet) tempNode.getBelowTables ().clone ();
		    
		    // AND 'em together
		    tempTables.and (tables);
		    
		    // see if our other set is equal
		    if (tempTables.equals (tables)) {
			selectUR[j].add (selNode);
			break;
		    }
		}
	    }
	} 
	else {
	    // if there are no products, collect the equality selections linking different tables
	    for (int i = 0; i < subSelectList.size (); i++) {
		LQSelNode selNode = subSelectList.get (i);
		LQCondNode selCond = selNode.getCondition ();
	
		// only equality conditions
		if (selCond.getContent ().equals ("=") == false) {
		    continue;
		}
	    
		BitSet leftTables = new BitSet (tableList.size ());
		BitSet rightTables = new BitSet (tableList.size ());
		
		this.findCondTables (selCond.getChild (0), leftTables, false);
		this.findCondTables (selCond.getChild (1), rightTables, false);
		
		selNode.setLeftTables (leftTables);
		selNode.setRightTables (rightTables);
		
		// no tables!
		if (leftTables.cardinality () <= 0 || rightTables.cardinality () <= 0) {
		    continue;
		}
		
		// same left and right?
		if (leftTables.intersects (rightTables)) {
		    continue;
		}
		
		selectList.add (selNode);
	    }

	    // Without products there is one region. If there are no joins, hgRoots stays empty, no
	    // hypergraph is built and this list goes unused.
	    selectUR = new ArrayList[1];

	    selectUR[0] = selectList;

	    // add to the list the first join node
	    if (joinList.size () >= 1) {
		hgRoots.add (joinList.get (0));
	    }
	}
    
	
	// STEP 4: Simplify join trees.
	// =========================================================
       
	for (int i = 0; i < joinList.size (); i++) {
	    LQJoinNode joinNode = joinList.get (i);
	
	    // we've already set up the join condition tables.  Just turn it into
	    // a complex tree
	    if (joinNode.isComplex ()) {
		joinNode.setComplex ();
	    }
	}

	// hGraph, hgRoots and selectUR are indexed alike, so selectUR needs at least as many entries
	// as hgRoots.
	HyperGraph hGraph[] = new HyperGraph[hgRoots.size ()];

	// build a hypergraph for each root
	for (int i = 0; i < hgRoots.size (); i++) {
	    hGraph[i] = buildHyperGraph (hgRoots.get (i), selectUR[i]);
	}
	
	if (UnityDriver.DEBUG) {
	    System.out.println ("\n\n Done LQT simplification. Resulting tree:\n");
	    subQuery.getLogicalQueryTree ().print ();
	    System.out.println ("\nStarting heuristic optimization.");
	}

	// run heuristic optimization first
	heuristicOptimization (subQuery);
	
	if (UnityDriver.DEBUG) {
	    System.out.println ("Done heuristic optimization.  Resulting tree:\n");
	    subQuery.getLogicalQueryTree ().print ();
	    System.out.println ("Resuming cost optimization. ");
	}
	
	// STEP 5: Start optimization
	// =========================================================   

	// get a list of roots for our replacement trees
	LQNode[] rootList = new LQNode[hGraph.length];

	// do the optimization
	for (int i = 0; i < hGraph.length; i++) {
	    rootList[i] = hGraph[i].solve ();
	}
	    
	if (hgRoots.size () > 0) {
	    // new root of query?
	    if (hGraph[0].getRoot ().getParent () == null) {
		queryTree.setRoot (rootList[0]);
	    }

	    // clean up the tree by removing select nodes turned into joins
	    for (int i = 0; i < subSelectList.size (); i++) {
		LQSelNode selNode = subSelectList.get (i);

		// A selection that became a complex join is now carried by that join, so its select node
		// is unlinked and its child takes its place.
		if (selNode.getComplexJoin () != null) {
		    LQNode childNode = selNode.getChild (0);
		    
		    // clean up the original select
		    childNode.setParent (selNode.getParent ());
		    
		    if (selNode.getParent () != null) {
			selNode.getParent ().setChild (0, childNode);
		    }
		}
	    }
	}
    }

    /**
     * This method splits an entire And'd tree into join nodes.
     * 
     * @param cond <code>LQCondNode</code> that is And'd to others
     */  
    private void splitAndCondition (LQCondNode cond, ArrayList<LQJoinNode> destList) 
    {
	// Flattens an AND tree left to right: (a AND b) AND c gives join nodes for a, b and c in that
	// order. Both children must be LQCondNode. Each new node gets two null children so it has left
	// and right slots.
	LQCondNode left = (LQCondNode) cond.getChild (0);
	LQCondNode right = (LQCondNode) cond.getChild (1);
	
	// follow left first
	if (left.getType () == AND) {
	    splitAndCondition (left, destList);
	}
	else {
	    LQJoinNode newJNode = new LQJoinNode ();
	    
	    newJNode.addChild (null);
	    newJNode.addChild (null);
	    newJNode.setCondition (left);
	    
	    destList.add (newJNode);
	}
	
	// follow right
	if (right.getType () == AND) {
	    splitAndCondition (right, destList);
	}
	else {
	    LQJoinNode newJNode = new LQJoinNode ();
	    
	    newJNode.addChild (null);
	    newJNode.addChild (null);
	    newJNode.setCondition (right);
	    
	    destList.add (newJNode);
	}
    }
    
    /**
     * Due to the processing in left/right joins and products, a join can start out being a left outer join,
     * and be changed to be an inner join.  This method simplifies left and right outer joins into inner
     * joins when a condition above null-rejects the outer side.
     * 
     * SELECT *
     * FROM R, (S LEFT OUTER JOIN T ON S.b=T.b)
     * WHERE R.a = T.a
     */
    private void simplifyOuterJoins (LQNode node, BitSet nullRejects, int numTables) 
    {
	if (node instanceof LQSelNode) {
	    nullRejects.or (condNullRejects (((LQSelNode) node).getCondition (),
					     numTables));
	}
	else if (node instanceof LQJoinNode) {
	    LQJoinNode joinNode = (LQJoinNode) node;
	    
	    // Only the tables of each side that appear in the join condition are considered.
	    BitSet leftNullRejects = (BitSet) joinNode.getLeftTables ().clone ();
	    BitSet rightNullRejects = (BitSet) joinNode.getRightTables ().clone ();
	    BitSet condTables = new BitSet (numTables);
	    
	    this.findCondTables (joinNode.getCondition (), condTables, false);
	    
	    leftNullRejects.and (condTables);
	    rightNullRejects.and (condTables);
	    
	    // A left outer join becomes inner when a condition above rejects nulls for a right-side
	    // table used in its condition; the right outer case mirrors this. In the example above,
	    // R.a = T.a rejects T, which is on the right of S LEFT OUTER JOIN T, so that join becomes
	    // inner.
	    if (joinNode.isLeftOuterJoin () && rightNullRejects.intersects (nullRejects)) {
		joinNode.setLeftOuterJoin (false);
	    }
	    
	    if (joinNode.isRightOuterJoin () && leftNullRejects.intersects (nullRejects)) {
		joinNode.setRightOuterJoin (false);
	    }
	    
	    // Tables on a side that is not null-extended also count as null-rejecting for the nodes
	    // below.
	    if (!joinNode.isLeftOuterJoin ()) {
		nullRejects.or (leftNullRejects);
	    }

	    if (!joinNode.isRightOuterJoin ()) {
		nullRejects.or (rightNullRejects);
	    }
	}
	
	// push down through children
	if (node.getChild (0) != null) {
	    // Each child gets its own copy, so rejections found in one subtree never reach its
	    // sibling.
	    simplifyOuterJoins (node.getChild (0), (BitSet) nullRejects.clone (), numTables);
	}
	
        if (node.getChild (1) != null) {
	    simplifyOuterJoins (node.getChild (1), (BitSet) nullRejects.clone (), numTables);
	}
    }

    /**
     * This method determines which conditions definitely null reject one of its arguments
     */
    private BitSet condNullRejects (LQCondNode cond, int size) 
    {
	// Bits are GQTableRef positions, so positions must be set first. Any IS condition yields an
	// empty set, because the findCondTables branch is never reached for it.
	BitSet nullRejects = new BitSet (size);
	
	// AND: tables rejected by either side
	if (cond.getType () == AND) {
	    nullRejects = condNullRejects ((LQCondNode) cond.getChild (0), size);
	    nullRejects.or (condNullRejects ((LQCondNode) cond.getChild (1), size));
	}
	// OR: tables rejected by both sides
	else if (cond.getType () == OR) {
	    nullRejects = condNullRejects ((LQCondNode) cond.getChild (0), size);
	    nullRejects.and (condNullRejects ((LQCondNode) cond.getChild (1), size));
	}
	// an IS condition rejects no nulls
	else if (cond.getContent ().equals ("IS")) {
	    if (cond.getChild (0).getContent ().equals ("NULL") ||
		cond.getChild (1).getContent ().equals ("NULL")) {
		return nullRejects;
	    }
	}
	else {
	    // basic condition
	    this.findCondTables (cond, nullRejects, false);
	}
	
	return nullRejects;
    }

    /**
     * This method determines the entry points for tables in every possible situation.  
     * Compound trees (ones with complex join nodes) are split off and placed in the list given
     * as the second argument
     */
    private boolean findHGRoots (LQNode currNode, 
				 ArrayList<LQNode> hgRoots, 
				 boolean canBeRoot) 
    {
        // Returns true only for a non-complex join, or for a complex join whose two children both
        // returned true. With canBeRoot set, a node is only marked as a candidate and the caller
        // decides; otherwise it is added to hgRoots.
        if (currNode.getType () == JoinType) {
            LQJoinNode joinNode = (LQJoinNode) currNode;

	    // split complex joins into separate compound trees with a left/right children
	    if (joinNode.isComplexJoin == true) {
		// try to find a lower root, and if so, let it be
		if (findHGRoots (currNode.getChild (0), hgRoots, true)) {
		    if (findHGRoots (currNode.getChild (1), hgRoots, true)) {
			if (canBeRoot) {
			    currNode.setHGRootCandidate ();
			}
			else {
			    hgRoots.add (currNode);
			}

		        // we've found and added ourselves and possibly children
			return true;
		    }
		    else {	
			// When only the left subtree qualifies, the highest candidates marked in it are added
			// as roots instead.
			findHighestRootCandidates (currNode.getChild (0), hgRoots);
		    }
		}
		else {
		    findHGRoots (currNode.getChild (1), hgRoots, false);
		}

		return false;
	    }
	    else {
		if (canBeRoot) {
		    currNode.setHGRootCandidate ();
		}
		else {
		    hgRoots.add (currNode);
		}

		return true;
	    }	    
        }
        else if (currNode.getType () == ProductType) {
	    // keep going 
	    findHGRoots (currNode.getChild (0), hgRoots, false);
	    findHGRoots (currNode.getChild (1), hgRoots, false);

	    return false;
        }
        else {
	    if (canBeRoot) {
		currNode.setHGRootCandidate ();
	    }
	    else {
		hgRoots.add (currNode);
	    }

	    return false;
        }
    }
    
    /**
     * Private helper method for finding hypernode entry points.  Because of the way they are built, we have
     * to search for the first isHGRootCandidate subnode to add 
     */
    private void findHighestRootCandidates (LQNode currNode, ArrayList<LQNode> hgRootNodes) 
    {
	// The search descends only through join nodes and stops at the first candidate on each path.
	if (currNode.isHGRootCandidate == true) {
	    hgRootNodes.add (currNode);
	}
	else if (currNode.getType () == JoinType) {
	    // keep looking
	    findHighestRootCandidates (currNode.getChild (0), hgRootNodes);
	    findHighestRootCandidates (currNode.getChild (1), hgRootNodes);
	}
    }

    /**
     * Reads a join/select hypergraph from the logical query tree
     * 
     * @return a <code>HyperGraph</code> associated with the tree
     */
    private HyperGraph buildHyperGraph (LQNode startNode, ArrayList<LQSelNode> selectList) 
    {
	// gather the tables for this node
	ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode> ();
	ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef> ();
	ArrayList<LQProductNode> prodList = new ArrayList<LQProductNode> ();

	this.findTableSelJoinProd (startNode,
				   tableList,
				   new ArrayList<LQSelNode> (),
				   joinList,
				   prodList);

	HyperGraph hgraph = new HyperGraph (tableList.size (),
					    joinList,
					    startNode);
	
	// create a list of hypergraph nodes for this list of tables
	for (int i = 0; i < tableList.size (); i++) {
	    // Each table gets its own hypergraph node; findCondTables with hyper true below relies on
	    // these node positions.
	    hgraph.insert (new HGNode (tableList.get (i), tableList.size ()));
	}

	// for each join, split AND conditions, or determine the access tables of a complex join
	int numJoins = joinList.size ();

	for (int i = 0; i < numJoins; i++) {
	    LQCondNode joinCond = joinList.get (i).getCondition ();
	    
	    // AND conditions are split so that each part can become its own edge.
	    if (joinCond.getType () == AND) {
		ArrayList<LQJoinNode> newJoinList = new ArrayList<LQJoinNode> (); 
		
		splitAndCondition (joinCond, newJoinList);

		joinList.get (i).setSplitJoins (newJoinList);
	    }
	    else if (joinList.get (i).isComplexJoin == true) {
		// get left and right tables
		BitSet leftTables = new BitSet (tableList.size ());
		BitSet rightTables = new BitSet (tableList.size ());
		
		this.findCondTables (joinCond.getChild (0), leftTables, true);
		this.findCondTables (joinCond.getChild (1), rightTables, true);
		
		// set the access tables and left and right TES
		joinList.get (i).setLRTablesTES (leftTables, rightTables);
	    }
	}
        
	// build recursively the lower and upper tables for every join
	calcLRTables (startNode, tableList.size (), true);

	
	// add a complex join for every select node that needs to be
	// placed within the hypergraph
	for (int i = 0; i < selectList.size (); i++) {
	    LQJoinNode newJoinNode = new LQJoinNode ();
	    LQSelNode selNode = selectList.get (i);
	    
	    newJoinNode.setCondition (selNode.getCondition ());
	    joinList.add (newJoinNode);
	    
	    selNode.setComplexJoin (newJoinNode);
	    
	    BitSet leftTES = new BitSet (tableList.size ());
	    BitSet rightTES = new BitSet (tableList.size ());
	    
	    this.findCondTables (selNode.getCondition ().getChild (0), leftTES, true);
	    this.findCondTables (selNode.getCondition ().getChild (1), rightTES, true);
	    
	    newJoinNode.setLRTablesTES (leftTES, rightTES);
	    
	    // the select join covers the same tables as the root join
	    newJoinNode.setLeftTables (((LQJoinNode) startNode).getLeftTables ());
	    newJoinNode.setRightTables (((LQJoinNode) startNode).getRightTables ());
	    
	    newJoinNode.setComplex ();
	    newJoinNode.setMayConflict (true);
	}

	if (containsOuterJoins (joinList) == true) {
	    // build the TES sets
	    calcTES (startNode, selectList, tableList.size ());

	    // propagate changes to the hypergraph
	    hgraph.updateJoins ();

	    // Create hyperedge for join
	    for (int i = 0; i < joinList.size (); i++) {
		LQJoinNode nextJoinNode = joinList.get (i);

		if ((nextJoinNode.isComplexJoin == true) && 
		    (nextJoinNode.getTES ().equals (nextJoinNode.getRequiredTables ()) == false)) {
		    if (nextJoinNode.getTES ().equals (nextJoinNode.getRequiredTables ()) == false) {
			HGHyperEdge newEdge = new HGHyperEdge (nextJoinNode.getLCondTables (), 
							       nextJoinNode.getRCondTables (),
							       i);

			hgraph.addHyperEdge (newEdge);
			hgraph.setAllConnected (false);
		    }
		    else {
			nextJoinNode.getSelNode ().setComplexJoin (null);
			joinList.set (i, null);
		    }
		}
		else {
		    BitSet leftTables = (BitSet) nextJoinNode.getLeftTables ().clone ();
		    leftTables.and (nextJoinNode.getTES ());

		    BitSet rightTables = (BitSet) nextJoinNode.getRightTables ().clone ();
		    rightTables.and (nextJoinNode.getTES ());

		    // simple edge
		    if (leftTables.cardinality() <= 1 && rightTables.cardinality() <= 1) {
			hgraph.addEdge (hgraph.getNodeAt (leftTables.nextSetBit (0)),
					hgraph.getNodeAt (rightTables.nextSetBit (0)),
					i);
		    }
		    // make sure we make a hyper edge properly and change the nodes!
		    else {
			
			HGHyperEdge newEdge = new HGHyperEdge (leftTables, 
							       rightTables,
							       i);

			newEdge.setLeftConnected ();
			newEdge.setRightConnected ();
			hgraph.addHyperEdge (newEdge);
		    }
		}
	    }
	}
	else {
	    // declare hgraph nodes un-connected
	    if (selectList.size () > 0) {
		hgraph.setAllConnected (false);
	    }

	    // build the hypergraph edges before simplifying the joins
	    hgraph.updateJoins ();
	    
	    for (int i = 0; i < joinList.size (); i++) {
		if (joinList.get (i).isComplexJoin) {
		    hgraph.addHyperEdge (new HGHyperEdge (joinList.get (i).getLCondTables (), 
							  joinList.get (i).getRCondTables (),
							  i));
		}
		else {
		    LQCondNode condNode = joinList.get (i).getCondition ();
		    Object leftContent = condNode.getChild (0).getContent ();
		    Object rightContent = condNode.getChild (1).getContent ();

		    // A join whose condition does not compare two fields directly gets no simple edge.
		    if (leftContent instanceof GQFieldRef && rightContent instanceof GQFieldRef) {
			hgraph.addEdge (((GQFieldRef) condNode.getChild (0).getContent ()).getTable ().getHGNode (),
					((GQFieldRef) condNode.getChild (1).getContent ()).getTable ().getHGNode (),
					i);
		    }
		}
	    }
	}
	
	// remove unconnected components!
	hgraph.findAndRemoveUnconnectedHypEdges ();

	// make sure we only have non-conflicting hyperedges
	hgraph.removeConflictingHyperEdges ();

	// update complex join edges
	hgraph.updateComplexJoins (); 

	return hgraph;
    }

    /**
     * Returns true if joinList contains an outer join
     * 
     * @param joinList <code>ArrayList</code> of <code>LQJoinNode</code>s.
     * 
     * @return true if there is an outer join in the list
     */
    private boolean containsOuterJoins (ArrayList<LQJoinNode> joinList) 
    {
	for (int i = 0; i < joinList.size (); i++) {
	    if (joinList.get (i).isOuterJoin () == true) {
		return true;
	    }
	}
	
	return false;
    }

    /**
     * Calculates the required tables and TES set for every join node below the
     * given node, and returns the join nodes found below it.
     * 
     * @param currNode <code>LQNode</code> to start at
     */ 
    private ArrayList<LQJoinNode> calcTES (LQNode currNode, 
					   ArrayList<LQSelNode> complexSelJoins,
					   int size) 
    {
	ArrayList<LQJoinNode> leftList = new ArrayList<LQJoinNode> ();
	ArrayList<LQJoinNode> rightList = new ArrayList<LQJoinNode> ();

	// Children are processed first, so the TES of every join below is final before this node reads
	// it.
	if (currNode.getChild (0) != null) {
	    leftList = calcTES (currNode.getChild (0), null, size);
	}
	    
	if (currNode.getChild (1) != null) {
	    rightList = calcTES (currNode.getChild (1), null, size);
	}
	
	LQJoinNode currJoin = null; 
	ArrayList<LQJoinNode> splitJoins = null; 

	// tables required by the condition
	BitSet condTables = new BitSet (size);

	if (currNode instanceof LQJoinNode) {
	    // get a join node
	    currJoin = (LQJoinNode) currNode;
	    
	    // check to see if this thing needs to be split
	    splitJoins = currJoin.getSplitJoins ();

	    // if there is no split, just use the condition
	    if (splitJoins == null) {
		findCondTables (currJoin.getCondition (), condTables, true);
	    }
	    else {
		// set the required tables of each joinNode
		BitSet subBits = new BitSet (size);
		
		for (int i = 0; i < splitJoins.size (); i++) {
		    this.findCondTables (splitJoins.get (i).getCondition (), subBits, true);
		    
		    splitJoins.get (i).setReqTablesTES (subBits);

		    // add the subs to the complete access list
		    condTables.or (subBits);

		    // reset for next structures!!
		    subBits = new BitSet (size);
		}
	    }
	    
	    currJoin.setReqTablesTES ((BitSet) condTables.clone ());
	}
	else if (currNode instanceof LQSelNode) {
	    // get associated complex join node
	    currJoin = ((LQSelNode) currNode).getComplexJoin ();

	    // previously, the required tables were set
	    if (currJoin != null) {
		// A selection without a complex join contributes no tables.
		condTables = (BitSet) currJoin.getTES ().clone ();
	    }
	}

	// check left child
	LQNode childNode = currNode.getChild (0);

	if (childNode != null) {
	    if (childNode instanceof LQJoinNode) {
		leftList.add ((LQJoinNode) childNode);
	    }
	    else if (childNode instanceof LQSelNode) {
		LQJoinNode complexJoin = ((LQSelNode) childNode).getComplexJoin ();

		if (complexJoin != null) {
		    leftList.add (complexJoin);
		}
	    }
	}

	// check right child
	childNode = currNode.getChild (1);

	if (childNode != null) {
	    if (childNode instanceof LQJoinNode) {
		rightList.add ((LQJoinNode) childNode);
	    }
	    else if (childNode instanceof LQSelNode) {
		LQJoinNode complexJoin = ((LQSelNode) childNode).getComplexJoin ();

		if (complexJoin != null) {
		    rightList.add (complexJoin);
		}
	    }
	}

	if (currJoin != null) {
	    for (int i = 0; i < leftList.size (); i++) {
		LQJoinNode lowerJoin = leftList.get (i);

		// apply rule for outer join reordering
		if (oc (lowerJoin, currJoin) == true) {
		    BitSet left = new BitSet (size);
		    
		    lrTables (currJoin, lowerJoin, left, 0);

		    // do they intersect?
		    if (condTables.intersects (left)) {
			currJoin.addTES (lowerJoin.getTES ());

			// for each split join, add the children TES
			if (splitJoins != null) {
			    for (int j = 0; j < splitJoins.size (); j++) {
				LQJoinNode joinSubNode = splitJoins.get (j);
				if (joinSubNode.getRequiredTables ().intersects (left)) {
				    joinSubNode.addTES (lowerJoin.getTES ());
				}
			    }
			}

			if (complexSelJoins != null) {
			    for (int j = 0; j < complexSelJoins.size (); j++) {
				LQJoinNode joinNode = complexSelJoins.get (j).getComplexJoin ();
				if (joinNode.getRequiredTables ().intersects (left)) {
				    joinNode.addTES (lowerJoin.getTES ());
				}
			    }

			}
		    }		
		}
	    }
	
	    for (int i = 0; i < rightList.size (); i++) {
		LQJoinNode lowerJoin = rightList.get (i);
		leftList.add (lowerJoin);

		// apply rule for outer join reordering
		if (oc (currJoin, lowerJoin) == true) {
		    BitSet right = new BitSet (size);
		    
		    lrTables (currJoin, lowerJoin, right, 1);

		    if (condTables.intersects (right)) {
			currJoin.addTES (lowerJoin.getTES ());

			// for each split join, add the children TES
			if (splitJoins != null) {
			    for (int j = 0; j < splitJoins.size (); j++) {
				LQJoinNode joinSubNode = splitJoins.get (j);
				if (joinSubNode.getRequiredTables ().intersects (right)) {
				    joinSubNode.addTES (lowerJoin.getTES ());
				}
			    }
			}

			if (complexSelJoins != null) {
			    for (int j = 0; j < complexSelJoins.size (); j++) {
				LQJoinNode joinNode = complexSelJoins.get (j).getComplexJoin ();
				if (joinNode.getRequiredTables ().intersects (right)) {
				    joinNode.addTES (lowerJoin.getTES ());
				}
			    }

			}
		    }		
		}		
	    }
	}

	// push up all nodes
	for (int i = 0; i < rightList.size (); i++) {
	    leftList.add (rightList.get (i));
	}

	return leftList;
    }

    /**
     * Travels and assigns left and right access tables for each join represented in
     * the Logical Query Tree as bitsets of the tables beneath it.
     * 
     * @param currNode <code>LQNode</code> to begin looking at tables below
     */
    private BitSet calcLRTables (LQNode currNode, int size, boolean hyper) 
    {
	BitSet leftSet = new BitSet (size);
	BitSet rightSet = new BitSet (size);
	BitSet returnSet = new BitSet (size);

	if (currNode.getChild (0) != null) {
	    leftSet = calcLRTables (currNode.getChild (0), size, hyper);
	}
	
	if (currNode.getChild (1) != null) {
	    rightSet = calcLRTables (currNode.getChild (1), size, hyper);
	}

	// incase the node is a join
	LQJoinNode joinNode = null;

	if (currNode instanceof LQJoinNode) {
	    joinNode = (LQJoinNode) currNode;
	}
	else if (currNode instanceof LQSelNode) {
	    joinNode = ((LQSelNode) currNode).getComplexJoin ();
	}
	else if (currNode instanceof LQProductNode) {
	    // Products get table sets only in tree numbering (hyper false); in hypergraph numbering
	    // they are left alone.
	    if (hyper == false) {
		((LQProductNode) currNode).setLeftTables (leftSet);
		((LQProductNode) currNode).setRightTables (rightSet);
	    }
	}

	// set the access tables of the current node!!
	if (joinNode != null) {
	    // Split joins share the parent join's left and right table sets.
	    joinNode.setLeftTables (leftSet);
	    joinNode.setRightTables (rightSet);
	    
	    ArrayList<LQJoinNode> subJoins = joinNode.getSplitJoins ();
	    
	    // do it for all subJoins
	    if (subJoins != null) {
		for (int j = 0; j < subJoins.size (); j++) {
		    LQJoinNode subJoinNode = subJoins.get (j);
			
		    subJoinNode.setLeftTables (leftSet);
		    subJoinNode.setRightTables (rightSet);
		}
	    }
	}

	// table node: only its own position
	if (currNode.getType () == TableExpr) {
	    if (hyper == true) {
		returnSet.set (((GQTableRef) currNode.getContent ()).getHGNode ().getPosition ());
	    }
	    else {
		returnSet.set (((GQTableRef) currNode.getContent ()).getPosition ());
	    }
	}
	else {
	    // OR left and right
	    returnSet = (BitSet) leftSet.clone ();
	    returnSet.or (rightSet);
	}
	
	return returnSet;
    }

    /**
     * Based on the operations, the input join node is compared to the arguments.
     * 
     * @param topJoin <code>LQJoinNode</code> that is first in the query
     * @param bottomJoin <code>LQJoinNode</code> that is second in the query
     */
    private boolean oc (LQJoinNode topJoin, LQJoinNode bottomJoin) 
    {
	// If topJoin is not an outer join, the result is true only when bottomJoin is right outer. If
	// topJoin is outer, the result is true unless both are left-only outer joins or topJoin is
	// full outer and bottomJoin is left outer.
	boolean rule1 = false;
	boolean rule2 = false;
	boolean rule3 = false;
	    
	if (topJoin.isOuterJoin () == false && bottomJoin.isRightOuterJoin () == true) {
	    rule1 = true;
	}
	    
	if (topJoin.isLeftOuterJoin () == true && topJoin.isRightOuterJoin () == false &&
	    bottomJoin.isLeftOuterJoin () == true && bottomJoin.isRightOuterJoin () == false) {
	    rule2 = true;
	}      
		    
	if (topJoin.isLeftOuterJoin () == true && topJoin.isRightOuterJoin () == true &&
	    bottomJoin.isLeftOuterJoin () == true) {
	    rule3 = true;
	}
	    
	if (rule1 || (topJoin.isOuterJoin () == true && !rule2 && !rule3)) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     *   Goes through all of the selects in the query, and if some of them depend on
     *   multiple tables, then push the selects down to the lowest node above all of
     *   those tables.
     */
    private void pushMultipleTableSelectsDown (SubQuery subQuery) 
    {
	LQTree queryTree = subQuery.getLogicalQueryTree ();   
	ArrayList<LQProjNode> projects = new ArrayList<LQProjNode> ();
	ArrayList<LQSelNode> selects = new ArrayList<LQSelNode> ();

	// these are the pointers leading from the table reference to the table node
	ArrayList<LQNode> tableNodes = new ArrayList<LQNode> ();

	// get the selects!!
	findProjectSelect (queryTree.getRoot (), projects, selects, tableNodes, new ArrayList<LQJoinNode>());

	// check each select node, to see how it's able to be pushed down
	for (int i = 0; i < selects.size (); i++) {
	    LQSelNode selNode = selects.get (i);

	    // get required fields
	    ArrayList<GQFieldRef> fields = selNode.getRequiredFields ();
	    ArrayList<GQTableRef> tables = new ArrayList<GQTableRef> ();
	    
	    // make sure we have the tables associated with this select
	    for (int j = 0; j < fields.size (); j++) {
		GQTableRef table = fields.get (j).getTable ();
		
		if (tables.contains (table) == false) {
		    tables.add (table);
		}
	    }
	    
	    // get the table to where the select must be pushed down
	    if (tables.size () > 1) {
		// create an array of lists; these lists are chains of
		// nodes from the root down to the table nodes
		ArrayList<LQNode>[] tableChain = new ArrayList[tables.size ()];
		boolean valid = true;
		
		// for each table required in the where clause
		for (int k = 0; k < tables.size (); k++) {
		    int tfound = 0;
		    
		    // find the table node associated with it
		    for (tfound = 0; tfound < tableNodes.size (); tfound++) {
			if (tables.get (k) == tableNodes.get (tfound).getContent ())
			    break;
		    }
		    
		    // If a required table has no table node in the tree, the selection stays in place.
		    if (tfound >= tableNodes.size ()) {
			valid = false;
			break;
		    }
		    
		    // get list of nodes from the root to the table node
		    ArrayList<LQNode> tableList = new ArrayList<LQNode> ();
		    LQNode tnode = tableNodes.get (tfound);
		    
		    // Each chain runs from the root down to the table node, with the root at index 0.
		    tableList.add (tnode);
		    
		    while (tnode.getParent () != null) {
			tnode = tnode.getParent ();
			
			tableList.add (0, tnode);
		    }
		    
		    // assign to a chain
		    tableChain[k] = tableList;
		}
		
		if (valid) {
		    LQNode highestPoint = null;
		    
		    // get separation point for all chains
		    for (int k = 0; k < tableChain[0].size (); k++) {
			LQNode temp = tableChain[0].get (k);

			// iterate through and find match
			for (int l = 1; l < tableChain.length; l++) {
			    if (tableChain[l].get (k) != temp) {
				highestPoint = tableChain[0].get (k-1);
				k = tableChain[0].size (); // exit main loop
				break;
			    }
			}
			
		    }
		    
		    LQNode selParent = null;
		    LQNode selChild = selNode.getChild (0);
		    
		    // remove from its place and PUSH DOWN select!
		    if (highestPoint.getParent () != selNode) {
			selParent = selNode.getParent ();
			
			selChild.setParent (selParent);
			selParent.replaceChild (selNode, selChild);
			
			selParent = highestPoint.getParent ();
			
			selParent.replaceChild (highestPoint, selNode);
			selNode.setParent (selParent);
			
			selNode.removeChild (0);
			selNode.addChild (highestPoint);
			highestPoint.setParent (selNode);
		    }
		}
	    }
	}
    }

    /**
     *   This method recurses through the query tree, finding projections, selects,
     *   table nodes and joins in the tree along the way, then assigns them to the associated lists.
     */
    private void findProjectSelect (LQNode node, 
				    ArrayList<LQProjNode> projects, 
				    ArrayList<LQSelNode> selects, 
				    ArrayList<LQNode> tableNodes,
				    ArrayList<LQJoinNode> joins) 
    {
	if (node == null) {
	    return;
	}
	
	// Types 6 and 17 both count as table nodes. The last list receives every node of type 207,
	// whether or not it is an outer join.
	if (node.getType () == ProjectType) {
	    projects.add ((LQProjNode) node);
	}
	else if (node.getType () == SelectType) {
	    selects.add ((LQSelNode) node);
	}
	else if (node.getType () == TableExpr) {
	    tableNodes.add (node);
	}
	else if (node.getType () == Subquery) {
	    tableNodes.add (node);
	}
	else if (node.getType () == JoinType) {
	    joins.add ((LQJoinNode) node);
	}

	// do a recursive find
	for (int i = 0; i < node.getNumChildren (); i++) {
	    findProjectSelect (node.getChild (i),
			       projects, 
			       selects, 
			       tableNodes,
			       joins);
	}
    }

    /**
     *   This method recurses through the query tree, finding tables, selects, joins
     *   and products in the tree along the way, then assigns them to the associated lists.
     */
    public static void findTableSelJoinProd (LQNode node, 
					     ArrayList<GQTableRef> tableList, 
					     ArrayList<LQSelNode> selectList,
					     ArrayList<LQJoinNode> joinList,
					     ArrayList<LQProductNode> prodList) 
    {
	if (node == null) {
	    return;
	}
	
	if (node.getType () == TableExpr) {
	    tableList.add ((GQTableRef) node.getContent ());
	}
	else if (node.getType () == Subquery) {
	    tableList.add ((GQTableRef) node.getContent ());
	}
	else if (node.getType () == SelectType) {
	    selectList.add ((LQSelNode) node);
	}
	else if (node.getType () == JoinType) {
	    joinList.add ((LQJoinNode) node);
	}
	else if (node instanceof LQProductNode) {
	    prodList.add ((LQProductNode) node);
	}

	// do a recursive find
	for (int i = 0; i < node.getNumChildren (); i++) {
	    findTableSelJoinProd (node.getChild (i),
				  tableList, 
				  selectList, 
				  joinList,
				  prodList);
	}
    }

    /**
     * Adds each table once, from field references and table nodes in the subtree; other node kinds
     * only pass the search on to their children.
     */
    public static void findTables (LQNode currNode, ArrayList<GQTableRef> tableList)
    {
	if (currNode == null) {
	    return;
	}

	if (currNode.getType () == Expr) {
	    Object content = currNode.getContent ();

	    if (content != null && content instanceof GQFieldRef) {
		GQTableRef tableRef = ((GQFieldRef) content).getTable ();

		if (tableList.contains (tableRef) == false) {
		    tableList.add (tableRef);
		}
	    }
	}
	else if (currNode.getType () == TableExpr) {
	    GQTableRef tableRef = ((GQTableRef) currNode.getContent ());

	    if (tableList.contains (tableRef) == false) {
		tableList.add (tableRef);
	    }
	}

	for (int i = 0; i < currNode.getNumChildren (); i++) {
	    findTables (currNode.getChild (i), tableList);
	}
    }

    /**
     * Sets the access tables for the given condition 
     * 
     * @param start a <code>LQNode</code> which has a condition expression below itself
     *
     * @param buffer a <code>BitSet</code> of tables to be considered (are in) the access set
     */  
    private void findCondTables (LQNode start, BitSet buffer, boolean hyper) 
    {
	// Bits are added to buffer without clearing it, so callers pass a fresh set or want the union.
	if (start == null) {
	    return;
	}

	// add the table of a field
	if (start.getType () == Expr) {
	    if (hyper == true) {
		buffer.set (((GQFieldRef) start.getContent ()).getTable ().getHGNode ().getPosition ());
	    }
	    else {
		buffer.set (((GQFieldRef) start.getContent ()).getTable ().getPosition ());
	    }
	}

	// do a find on children
	for (int i = 0; i < start.getNumChildren (); i++) {
	    findCondTables (start.getChild (i), buffer, hyper);
	}
    }

    /**
     * Adds the tables of the given join and of the joins above it, up to the bottom node, to the table set
     * 
     * @param topJoin <code>LQJoinNode</code> join to start at
     * @param tableSet <code>BitSet</code> receiving the tables
     */
    private void lrTables (LQJoinNode topJoin,
			   LQNode bottomNode,
			   BitSet tableSet,
			   int addTable) 
    {
	// A one-sided outer join contributes only the side chosen by addTable (0 for left, any other
	// value for right). An inner or full outer join contributes both sides.
	if (topJoin.isOuterJoin () == true && 
	    (topJoin.isLeftOuterJoin == false || topJoin.isRightOuterJoin () == false)) {
	    if (addTable == 0) {
		tableSet.or (topJoin.getLeftTables ());
	    }
	    else {
		tableSet.or (topJoin.getRightTables ());
	    }
	}
	else {
	    tableSet.or (topJoin.getLeftTables ());
	    tableSet.or (topJoin.getRightTables ());
	}
	
	LQNode currNode = topJoin.getParent ();

	// The walk moves upward through join nodes only, skipping other nodes, and stops at bottomNode
	// or at the root.
	if (currNode != bottomNode) {
	    // go up to the next join node
	    while (currNode != null && !(currNode instanceof LQJoinNode)) {
		currNode = currNode.getParent ();
	    }
	    
	    // finish recursion!
	    if (currNode != null && currNode != bottomNode) {
		lrTables ((LQJoinNode) currNode, bottomNode, tableSet, addTable);
	    }
	}
    }

    /** 
     * Finds the local query root nodes of the subquery: the highest nodes
     * that are assigned to a single database.
     */
    public void findLocalQueries (SubQuery subQuery)
    {
	localQueryRootNodes = new ArrayList<LQNode> ();
	LQNode currNode = subQuery.getLogicalQueryTree ().getRoot ();	

	// A root that is an LQNPNode becomes the single local query, with no search.
	if (currNode instanceof LQNPNode) {
	    localQueryRootNodes.add (currNode);
	    subQuery.setLocalQueryNodes (localQueryRootNodes);

	    return;
	}      

	// with local execution, a selection that only its source can evaluate goes with its table
	if (localExecution) {
	    ArrayList<LQSelNode> selects = new ArrayList<LQSelNode> ();
	    ArrayList<LQNode> tableNodes = new ArrayList<LQNode> ();
	    findProjectSelect (currNode, new ArrayList<LQProjNode> (), selects, tableNodes, new ArrayList<LQJoinNode> ());
	    for (LQSelNode select : selects) {
		if (select.bSourceCondition) {
		    select.getChild (0).setParent (select.getParent ());
		    select.getParent ().replaceChild (select, select.getChild (0));
		    addSelectionNodeAboveTable (select, tableNodes);
		}
	    }
	}

	// start the search	    
	currNode.setDatabase (null, localExecution); 
	findLQ (currNode, localQueryRootNodes);
	    
	if (UnityDriver.DEBUG) {
	    System.out.println ("Number of roots: " + localQueryRootNodes.size ());
	    
	    for (int i = 0; i < localQueryRootNodes.size (); i++) {
		System.out.println ("Root " + i + ": " + localQueryRootNodes.get (i));
	    }
	}

	subQuery.setLocalQueryNodes (localQueryRootNodes);
    }

    /**
     * Recursive helper method for findLocalQueries.
     * 
     */
    private void findLQ (LQNode node, ArrayList<LQNode> roots)
    {
	if (node == null) {
	    return;
	}
	
	// is it a local query node?  With local execution only the tables are sent to the sources,
	// each with the selections on it that only its source can evaluate, and a native query is
	// sent as it is, so what is above it runs here.
	if (node.getDatabase () == GQDatabaseRef.UNITYJDBC_DBREF ||
	    node.getDatabase () == null || (localExecution && node.getNumChildren () > 0
		&& !(node instanceof LQSelNode && ((LQSelNode) node).bSourceCondition))
	    || (node.getNumChildren () > 0 && node.getChildren ().stream ().anyMatch (c -> c instanceof LQNPNode))) {

	    for (int i = 0; i < node.getNumChildren (); i++) { 
		findLQ (node.getChild (i), roots);
	    }
	}
	else {
	    roots.add (node);
	}
    }
 
    /**   
     *   This method performs post optimization on the logical query tree.  Projections
     *   are added below group by nodes at local query roots, empty projections get a '*',
     *   and projections are moved or merged so that each local query has a projection
     *   at its root.
     */
    private void postOptimization (SubQuery subQuery) 
    {
	LQTree queryTree = subQuery.getLogicalQueryTree ();
		
	// check for a bad logical query tree
	LQTree.validateTree (subQuery.getLogicalQueryTree ().getRoot ());	
	
	for (int i = 0; i < localQueryRootNodes.size (); i++) {
	    LQNode localQueryRoot = localQueryRootNodes.get (i);
		    
	    if (UnityDriver.DEBUG) {
		System.out.println ("Processing local root: " + localQueryRoot);
	    }

	    // A projection of the grouping and function expressions is placed under a group-by local
	    // root, so the local query returns only those expressions.
	    if (localQueryRoot instanceof LQGroupByNode) {
		LQGroupByNode groupbyNode = (LQGroupByNode) localQueryRoot;
		ArrayList<LQNode> groupList = groupbyNode.getGroupList ();
		ArrayList<LQNode> functionList = groupbyNode.getFunctionList ();
		ArrayList<LQNode> collList = new ArrayList<LQNode> ();
		
		collList.addAll (groupList);
		collList.addAll (functionList);
		
		// put projection under group node
		LQProjNode newProjNode = new LQProjNode ();

		newProjNode.setProjectionExpressions (collList);

		LQNode groupChild = groupbyNode.getChild ();
		groupChild.setParent (newProjNode);
		newProjNode.addChild (groupChild);
		
		groupbyNode.setChild (0, newProjNode);
		newProjNode.setParent (groupbyNode);
		
		if (UnityDriver.DEBUG) {
		    subQuery.getLogicalQueryTree ().print ();
		}
	    }
	    
	    // find projection list
	    ArrayList<LQProjNode> projects = new ArrayList<LQProjNode> ();
	    ArrayList<LQNode> tableNodes = new ArrayList<LQNode> ();
	    findProjectSelect (localQueryRoot, 
			       projects, 
			       new ArrayList<LQSelNode> (), 
			       tableNodes,
			       new ArrayList<LQJoinNode> ());
	    // a node inside a derived table belongs to the derived table's own query
	    java.util.function.Predicate<LQNode> inDerived = node -> {
		for (LQNode n = node.getParent (); n != null && n != localQueryRoot; n = n.getParent ())
		    if (n.getType () == Subquery) return true;
		return false;
	    };

	    if (UnityDriver.DEBUG) {
		System.out.println ("PROJECT LIST: " + projects);
	    }
	    
	    // projections without columns select everything
	    for (int j = 0; j < projects.size (); j++) {
		LQProjNode projNode = projects.get (j);

		if (projNode.getNumColumns () == 0) {
		    // create a node with the * as the expression
		    LQExprNode exprNode = new LQExprNode ();

		    exprNode.setContent ("*");
		    exprNode.setType (127);
		    projNode.addExpression (exprNode);
		}
	    }
	    		
	    // With no projection inside, the nearest projection above is moved down to sit on the
	    // local query root and takes that root's database.
	    if (projects.size () == 0) {
		LQNode projNode = localQueryRoot;

		// find the closest projection above the local query root
		while (projNode != null && !(projNode instanceof LQProjNode)) {
		    projNode = projNode.getParent ();
		}
		
		// a projection already directly above the local query root becomes the root itself
		if (projNode != null && projNode == localQueryRoot.getParent ()) {
		    localQueryRootNodes.set (i, projNode);
		    projNode.setDatabase (localQueryRoot.getDatabase ());
		}
		// move the projection down to sit directly above the local query root
		else if (projNode != null) {
		    LQNode parentNode = localQueryRoot.getParent (); 
		    LQNode pParent = projNode.getParent ();		    
		    LQNode pNode = projNode.getChild (0);

		    pNode.setParent (pParent);

		    if (pParent != null) {
			pParent.replaceChild (projNode, pNode);
		    }

		    parentNode.replaceChild (localQueryRoot, projNode);
		    projNode.setParent (parentNode);
		    localQueryRoot.setParent (projNode);
		    projNode.replaceChild (pNode, localQueryRoot);		    
		    localQueryRootNodes.set (i, projNode);

		    projNode.setDatabase (localQueryRoot.getDatabase ());
		}
	    }
	    // otherwise, it has two or more projection nodes
	    else if (projects.size () > 1) {
		// nothing to do if all projections are on the same path
		LQNode pn0 = projects.get (0);
		boolean dontTouch = true;

		for (int j = 1; j < projects.size (); j++) {
		    LQNode pnj = projects.get (j);

		    if (!LQNode.isDescendant (pn0, pnj)) {
			dontTouch = false;
			break;
		    }
		}

		if (dontTouch)
		    continue;
		
		ArrayList<GQFieldRef> outputList = null;
		LQProjNode newProjNode = new LQProjNode ();
		
		// collect the fields required further up the tree
		outputList = new ArrayList<GQFieldRef> ();
		
		// top node
		LQNode tempNode = localQueryRoot.getParent ();

		// get all required fields of parents
		while (tempNode != null) {
		    outputList.addAll (tempNode.getRequiredFields ());

		    tempNode = tempNode.getParent ();
		}
		
		// we only want to put back in fields that are required further up the tree
		for (int j = 0; j < projects.size (); j++) {
		    LQProjNode projNode = projects.get (j);
		    if (inDerived.test (projNode))
			continue;

		    ArrayList<LQExprNode> exprs = projNode.getExpressions (); 

		    for (int k = 0; k < exprs.size (); k++) {
			LQExprNode expr = exprs.get (k);

			if (expr.getType () == Expr) {
			    if (outputList.contains ((GQFieldRef) expr.getContent ())) {
				newProjNode.addExpression (expr);
			    }
			}
			else {
			    newProjNode.addExpression (expr);
			}
		    }
		    
		    LQNode projParent = projNode.getParent ();

		    // replace the projection sub tree with it's child
		    if (projParent != null) {
			projParent.replaceChild (projNode, projNode.getChild (0));
			projNode.getChild (0).setParent (projParent);
		    }
		    else {
			newProjNode.addChild (projNode.getChild (0));
			projNode.getChild (0).setParent (newProjNode);
		    }
		}
		
		// the fields of derived tables that are required further up the tree
		for (LQNode table : tableNodes) {
		    if (table.getType () != Subquery || inDerived.test (table))
			continue;
		    for (Object field : ((SubQuery) ((GQTableRef) table.getContent ()).getReference ()).getOutputFieldReferences ()) {
			if (outputList.contains (field)) {
			    LQExprNode fieldNode = new LQExprNode ();
			    fieldNode.setType (Expr);
			    fieldNode.setContent (field);
			    newProjNode.addExpression (fieldNode);
			}
		    }
		}

		// a local query whose fields nothing above needs (COUNT(*)) still returns its rows
		if (newProjNode.getNumColumns () == 0 && projects.get (0).getNumColumns () > 0)
		    newProjNode.addExpression (projects.get (0).getExpressions ().get (0));

		// this chunk of codes inserts the new projection we've made in
		// the place of the old one
		LQNode parentNode = localQueryRoot.getParent ();

		// add the projection node now as a parent
		newProjNode.setParent (parentNode);
		
		// if root node is not added yet
		if (newProjNode.getNumChildren () == 0) {
		    newProjNode.addChild (localQueryRoot);
		}
		
		// replace old root with new root!!
		if (parentNode != null) {
		    parentNode.replaceChild (localQueryRoot, newProjNode);
		}
		else {
		    queryTree.setRoot (newProjNode);
		}
		
		// The list entry is replaced so that buildExecTree recognises the new projection as the
		// local query root.
		localQueryRootNodes.set (i, newProjNode);
									
		newProjNode.setReference (localQueryRoot.getReference ());
		newProjNode.setDatabase (localQueryRoot.getDatabase ());				
	    }    
	}
    }

    /** 
     * This method looks among the join nodes for joins that can be executed as
     * distributed joins, based on the sizes of both inputs, and records the chosen
     * join type in the join node.
     */
    private void findDistributedJoins (SubQuery subQuery) 
    {
	UnityConnection conn = globalQuery.getConnection ();

	if (conn == null) {
	    return;
	}

	String pushJoin = conn.getProperty ("pushdownjoin");
	
	// Check the configuration to know if we need to consider distributed joins
	if (pushJoin == null || pushJoin.equals ("") || pushJoin.equals ("0")) {
	    if (UnityDriver.DEBUG) {
		System.out.println ("Push-down joins disabled.");
	    }
	} 
	else {
	    // odd values allow the push-down join, values of 2 or more allow the distributed join
	    int queryCodes = Integer.parseInt (pushJoin); 

	    LQTree queryTree = subQuery.getLogicalQueryTree ();
	    ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode> ();
	    findProjectSelect (queryTree.getRoot (), 
			       new ArrayList<LQProjNode> (), 
			       new ArrayList<LQSelNode> (),
			       new ArrayList<LQNode> (),
			       joinList);

	    for (int i = 0; i < joinList.size (); i++) {
		LQJoinNode joinNode = joinList.get (i);

		// These joins keep their current join type: joins flagged by heuristicOptimization after a
		// selection was copied through them, outer joins, and complex joins.
		if ( joinNode.getNoDistributedJoin () 
		     || joinNode.isOuterJoin ()
		     || joinNode.isComplexJoin ) 
		{
		    if ( UnityDriver.DEBUG )    
			System.out.println ("Flag set to avoid distributed join for node: " + joinNode );
		    continue;
		}

		ArrayList<LQNode> children = joinNode.getChildren ();
		LQNode leftChild = children.get (0);
		LQNode rightChild = children.get (1);

		// get the database context
		GQDatabaseRef leftDB = leftChild.getDatabase ();
		GQDatabaseRef rightDB = rightChild.getDatabase ();

		// ask statistics for number of rows
		int leftTuples = leftChild.numTuples ();
		int rightTuples = rightChild.numTuples ();                

		ArrayList<LQNode> localRoots = globalQuery.getLocalQueryRootNodes ();

		// join execution is possible only when one side is remote
		if (joinNode.getDatabase () == GQDatabaseRef.UNITYJDBC_DBREF
		    && (leftDB  != GQDatabaseRef.UNITYJDBC_DBREF 
			|| rightDB != GQDatabaseRef.UNITYJDBC_DBREF)) 
		{
		    // Ties count as left smaller, so with equal row counts the left side is the small one
		    // and no swap is made.
		    boolean leftSmaller = (leftTuples <= rightTuples);

		    // skip when the left side is smaller and local
		    if (!leftSmaller || leftDB != GQDatabaseRef.UNITYJDBC_DBREF) {
			int smallTuples = leftSmaller ? leftTuples : rightTuples;   // small join side
			int largeTuples = leftSmaller ? rightTuples : leftTuples;   // large join side
			// The ratio is always the small side over the large side. For example, 50 left rows
			// and 5000 right rows give 0.01. If both sides have zero rows, it is 0/0, which is
			// NaN, so the ratio test below fails and the join keeps its type.
			double ratio = leftSmaller 
			    ? ( (double) leftTuples / (double) rightTuples ) 
			    : ( (double) rightTuples / (double) leftTuples );

			// the larger side must be a local query root
			if ( ( !leftSmaller || localRoots.contains (rightChild) )
			     && ( leftSmaller || localRoots.contains (leftChild) ) ) 
			{
			    if (UnityDriver.DEBUG) {
				System.out.println ("Distributed join info: Left tuples: " + leftTuples + " Right tuples: " + rightTuples + " Ratio: " + ratio);
			    }

			    // Both thresholds must hold. With 50 and 5000 rows, 0.01 < 0.05 and 5000 > 1000
			    // pass, and because 50 < 100 an odd queryCodes picks 302. A small side of 100 rows
			    // or more can only get 306.
			    if (ratio < 0.05 && largeTuples > 1000) {
				if (smallTuples < 100 && queryCodes % 2 == 1)
				    joinNode.setJoinType (302);
				else if (queryCodes / 2 >= 1)
				    joinNode.setJoinType (306);
				else
				    continue;

				if (UnityDriver.DEBUG)
				    System.out.println (" Join type is changed to Distributed Join.");

				// the smaller side must be the left one
				if (!leftSmaller)
				    joinNode.setSwap();
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     *   Helper function used to return the tableRef associated with the given select node
     */
    private GQTableRef getTableRef (LQSelNode node) 
    {
	// Uses only the first required field, so the selection must have at least one field; callers
	// use it for one-table selections.
	return node.getRequiredFields ().get (0).getTable ();
    }

    private void addSelectionNodeAboveTable (LQSelNode currSelect, ArrayList<LQNode> tableNodeList) 
    {
	LQNode parentNode = null;
	LQNode tableNode = null;

	// find the table that we use
	GQTableRef refTable = getTableRef (currSelect);
	
	// find the table node
	int i;
	
	for (i = 0; i < tableNodeList.size (); i++) {
	    if (refTable == tableNodeList.get (i).getContent ())
		break;
	}
	
	tableNode = tableNodeList.get (i);
	
	parentNode = tableNode.getParent ();
	
	// reset the table's parent
	parentNode.replaceChild (tableNode, currSelect);
	currSelect.setParent (parentNode);
	
	// remove the select's old child
	currSelect.removeChild (0);
	
	currSelect.addChild (tableNode);
	tableNode.setParent (currSelect);	
    }

    /**
     * This method builds an execution tree for the optimized query 
     * by replacing the local query subtrees with result set scan operators
     * and the remaining LQT nodes with the corresponding relational
     * algebra operator. The local query list is also populated with 
     * local queries.
     */
    public void buildExecutionTree () throws SQLException
    {
	LQNode root = globalQuery.getLogicalQueryTree ().getRoot ();
	ArrayList<LQNode> localQueryRootNodes = globalQuery.getLocalQueryRootNodes ();
	ArrayList<LocalQuery> localQueries = new ArrayList<LocalQuery> ();

	// The empty list is registered before building, and buildExecTree fills this same list with
	// the local queries it creates.
	globalQuery.setLocalQueries (localQueries);

	// Allocate memory among local queries if local processing is needed
	if (globalQuery.getLocalProcessing ())
	    MemoryManager.allocateQueryMemory (root, localQueryRootNodes, statement);

	globalQuery.setExecutionTree (buildExecTree (root, localQueries, localQueryRootNodes, globalQuery, null));
    }
    
    /** 
     * Static method to create the relational algebra operator tree.
     * Local query roots are turned into result set scans over generated local queries.
     * 
     * @throws SQLException if errors happens during execution tree build 
     */
    public static Operator buildExecTree (LQNode currNode, 
					  ArrayList<LocalQuery> localQueries,
					  ArrayList<LQNode> localQueryRootNodes,
					  GlobalQuery globalQuery,
					  SubQuery subquery) throws SQLException 
    {    
	if (currNode == null) {
	    return null;
	}
	
	// Recursion stops at a local query root; its subtree becomes SQL for that database instead of
	// operators.
	if (localQueryRootNodes.contains (currNode)) {
	    int index = localQueryRootNodes.indexOf (currNode);
	    LQNode rootNode = localQueryRootNodes.get (index);
	    LocalQuery localQuery = new LocalQuery (rootNode.getDatabase (), globalQuery);
	    
	    if (currNode instanceof LQNPNode) {
		// The operator for this is a result set scan over the node's own SQL.
		localQuery.setSQLQueryString (currNode.generateSQL ());
		ResultSetScan rssOperator = new ResultSetScan (localQuery, currNode);
		localQuery.setResultSetScanOp (rssOperator);
		rootNode.setOperator (rssOperator);
		rssOperator.setSubquery (subquery);
		rssOperator.setOutputRelation (currNode.getOutputRelation ());
		localQueries.add (localQuery);
		
		if (UnityDriver.DEBUG) {
		    System.out.println ("\nGenerated a local query: \n" + localQuery.getSQLQueryString ());
		}
		
		return rssOperator;
	    } 
	    else {
		localQuery.setSQLQueryString (buildSQL (currNode));
		
		ResultSetScan rssOperator;
		
		// A correlated subquery is executed repeatedly, so its results are buffered
		if ((subquery != null) 
		    && (subquery.isCorrelated () == true)) 
		{
		    rssOperator = new BufferedResultSetScan (localQuery, currNode);
		} 
		else {
		    rssOperator = new ResultSetScan (localQuery, currNode);
		}
		
		// find the first projection below the node
		LQNode node = currNode;
		
		// The first projection along the chain of first children supplies the output relation.
		// Without one, no output layout can be built, so an SQLException is thrown.
		while (node != null) {
		    if (node instanceof LQProjNode) {
			break;
		    }
		    
		    node = node.getChild (0);
		}
		
		if (node == null) {
		    throw new SQLException (UnityDriver.i18n.getString ("Optimizer.ErrorQueryGeneration"));
		}
		
		rssOperator.setOutputRelation (((LQProjNode) node).buildOutputRelation (globalQuery));
		rssOperator.setSubquery (subquery);
		localQuery.setResultSetScanOp (rssOperator);
		currNode.setOutputRelation (rssOperator.getOutputRelation ());		
		rootNode.setOperator (rssOperator);	
		localQueries.add (localQuery);
		
		if (UnityDriver.DEBUG) {
		    System.out.println ("\nGenerated a local query: \n" + localQuery.getSQLQueryString ());
		}
		
		// the node itself is a subquery node
		if (currNode instanceof LQSubQueryNode) {
		    // The operator built for the subquery node is used only for its output relation; the
		    // scan is still what is returned.
		    Operator operator = currNode.buildOperator (new Operator[] { rssOperator }, 
								globalQuery, null);
		    rssOperator.setOutputRelation (operator.getOutputRelation ());
		    currNode.setOutputRelation (operator.getOutputRelation ());
		}		

		// the node's first child is a subquery node
		if (currNode.getChild (0) instanceof LQSubQueryNode) {
		    Operator operator = currNode.getChild(0).buildOperator (new Operator [] { rssOperator }, 
									    globalQuery, null );
		    rssOperator.setOutputRelation ( operator.getOutputRelation () );
		    currNode.setOutputRelation ( operator.getOutputRelation ()  );		    
		}
		
		return rssOperator;
	    }
	}

	Operator [] childArray = new Operator[currNode.getNumChildren ()];
	
	// Children are built first so their operators can be passed to buildOperator.
	for (int i = 0; i < currNode.getNumChildren (); i++) {
	    childArray[i] = buildExecTree (currNode.getChild (i),
					   localQueries,
					   localQueryRootNodes,
					   globalQuery,
					   subquery);
	}

	Operator newQueryNode = currNode.buildOperator (childArray, globalQuery, subquery);
	newQueryNode.setSubquery (subquery);
	currNode.setOperator (newQueryNode);

	return newQueryNode;
    }

    /**
     * This method writes the FROM clause part for the tree below the given node,
     * using outer join syntax for join nodes, and collects the tables used.
     */
    public static void processOuterJoin (LQNode node, 
	    StringBuffer sbFrom, 
	    ArrayList<Object> tables)
    {
	if (node == null) {
	    return;
	}

	// Nodes are visited depth first with a stack. Ordinary children are pushed in order, so the
	// last child is visited first, while a join writes its left side, join keyword, right side and
	// ON condition itself.
	Stack<LQNode> stack = new Stack<LQNode> ();
	stack.push (node);
	
	String predicate = null;
	
	while (!stack.empty ()) {
	    LQNode child = stack.pop ();
	    
	    switch (child.getType ()) {
	    case Expr:
	    case TableExpr:
		sbFrom.append (child.generateSQL ());
		tables.add (child.getContent ());
		break;

		// subquery in FROM: its children are not visited
	    case Subquery:
		sbFrom.append (child.generateSQL ());
		tables.add (child.getContent ());
		continue;
		
		// condition to append to the next join
	    case SelectType:
		// A selection's SQL is held and appended with AND to the ON clause of the next join
		// written; its children are still visited.
		predicate = child.generateSQL ();
		break;
		
		// join: both sides are processed here
	    case JoinType:
		sbFrom.append ('(');
		processOuterJoin (child.getChild (0), sbFrom, tables);
		sbFrom.append (((LQJoinNode) child).generateJoinSQL ());
		
		processOuterJoin (child.getChild (1), sbFrom, tables);
		sbFrom.append (" ON ");
		
		sbFrom.append (child.generateSQL ());
		
		// append remaining predicates to the link
		if (predicate != null) {
		    sbFrom.append (" AND " + predicate);
		    predicate = null;
		}

		sbFrom.append (" )");	    
		continue;

	    default:
		break;
	    }
	    
	    for (int i = 0; i < child.getNumChildren (); i++) {
		stack.push (child.getChild (i));
	    }
	}
    }

    /**
     * This method builds an SQL query from the nodes present below.
     * @return the SQL query string of this subquery
     */
    public static String buildSQL (LQNode currNode)
    {
	if (currNode instanceof LQSubQueryNode) {
	    return ((LQSubQueryNode) currNode).generateSQLNoAlias ();
	} 
	else if (currNode instanceof LQUnionNode
		 || currNode instanceof LQIntersectNode
		 || currNode instanceof LQExceptNode) 
	{
	    return buildSQL(currNode.getChild(0)) + ' '
		+ currNode.generateSQL() + ' '
		+ buildSQL(currNode.getChild(1));
	}

	StringBuffer sbFrom = new StringBuffer ();
	StringBuffer sbSelect = new StringBuffer ();
	StringBuffer sbWhere = new StringBuffer ();
	StringBuffer sbOuter = new StringBuffer ();
	StringBuffer sbGroup = new StringBuffer ();
	StringBuffer sbOrder = new StringBuffer ();
	StringBuffer sbHaving = new StringBuffer ();
	StringBuffer sbLimit = new StringBuffer ();
	StringBuffer sbSQL = new StringBuffer ();

	ArrayList<Object> tableFieldsList = new ArrayList<Object> (); 
	boolean hasOuterJoin = false;
	boolean limitSelect = false;
	int limitType = 0;

	LQLimitNode limitNode = null;
	LQOrderByNode orderNode = null;
	int numWhere = 0;

	if (currNode == null) {
	    return "";
	}

	// Two passes are needed because two things depend on the whole subtree and must be known
	// before any clause is written: whether joins use FROM syntax, and whether OR conditions need
	// parentheses.
	Stack<LQNode> stack = new Stack<LQNode> (); 
	stack.push (currNode);

	// first pass: detect outer joins and count selections
	while (!stack.empty ()) {
	    LQNode child = stack.pop ();
	    
	    switch (child.getType ()) {
	    case JoinType:
		if ( (((LQJoinNode) child).isLeftOuterJoin == true)
		     || (((LQJoinNode) child).isRightOuterJoin == true)) {
		    hasOuterJoin = true;
		} 
		break;
		
	    case SelectType:
		numWhere++;
		break;		
	    } 

	    for (int i = 0; i < child.getNumChildren (); i++) {
		stack.push (child.getChild (i));
	    }
	}

	stack.clear ();
	stack.push (currNode);
	boolean haveSelect = false;

	// second pass: build the clauses
	while (!stack.empty ()) {
	    LQNode child = stack.pop ();
	    
	    switch (child.getType ()) {
	    case ProjectType:
		// Only the highest projection reached supplies the select list. A later projection is used
		// only right after a limit node of type 2 has written "SELECT" and its limit text, and
		// then it is appended after that text.
		if (haveSelect == false || limitSelect) {
		    String tempSQL = child.generateSQL ();

		    if (sbSelect.length () != 0) {
			sbSelect.append (tempSQL);
		    } else {
			sbSelect.append ("SELECT " + tempSQL);
		    }

		    limitSelect = false; 
		    haveSelect = true;
		}

		break;

	    case DupElimType:
		if (sbSelect.length () == 0) {
		    sbSelect.append ("SELECT " + child.generateSQL () + " "); 
		} else {
		    // "SELECT " is seven characters, so offset 7 puts this node's text right after the
		    // keyword and before any columns already written.
		    sbSelect.insert (7, child.generateSQL () + " ");
		}

		break;

	    case SelectType:
		if (!((LQSelNode) child).bHavingCondition) {
		    String tempSQL = child.generateSQL ();

		    // Conditions are joined with AND, so an OR condition is wrapped in parentheses when
		    // there is more than one selection. With a single selection it is written bare.
		    if (((LQSelNode)child).hasOR() && numWhere > 1) {
			tempSQL = '(' + tempSQL + ')';
		    }

		    if (sbWhere.length () == 0) {
			sbWhere.append (" WHERE " + tempSQL);
		    } else {
			sbWhere.append (" AND " + tempSQL);
		    }
		} else {
		    sbHaving.append (" HAVING " + child.generateSQL ());
		}

		break;

	    case ProductType:
		if (hasOuterJoin) {
		    // both sides of the product in outer join syntax
		    processOuterJoin (child.getChild (0), sbOuter, tableFieldsList);
		    sbOuter.append (", ");		    
		    processOuterJoin (child.getChild (1), sbOuter, tableFieldsList);
		    // The children are not pushed because processOuterJoin already wrote both subtrees;
		    // pushing them would list their tables a second time.
		    continue;
		}

		break;

	    case JoinType:
		if (hasOuterJoin) {
		    processOuterJoin (child, sbOuter, tableFieldsList);
		    continue;
		} 

		// join conditions are added to the WHERE clause later
		if (sbOuter.length () == 0) {
		    sbOuter.append (child.generateSQL ());
		} else {
		    sbOuter.append (" AND " + child.generateSQL ());
		}

		break;
		
	    case TableExpr: 
	    case Expr: 
	    case Subquery:
		if (sbFrom.length () == 0) {
		    sbFrom.append (" FROM " + child.generateSQL ());
		} else {
		    sbFrom.append (", " + child.generateSQL ());
		}

		tableFieldsList.add (child.getContent ());

		// the children of a subquery in FROM are not visited
		if (child.getType () == Subquery) {
		    continue;
		}

		break;

	    case OrderByType:
		orderNode = (LQOrderByNode) child;

		if (sbOrder.length () == 0) {
		    sbOrder.append (" ORDER BY " + child.generateSQL ());
		}
		else {
		    sbOrder.append (", " + child.generateSQL ());
		}

		break;

	    case GroupByType:
		if (!((LQGroupByNode) child).isEmptyGrouping ()) {
		    if (sbGroup.length () == 0) {
			sbGroup.append (" GROUP BY " + child.generateSQL ());
		    } else {
			sbGroup.append (", " + child.generateSQL ());
		    }
		}

		break;	    

	    case LimitType:
		limitNode = (LQLimitNode) child;
		String tempSQL = limitNode.generateSQL_Limit ();

		if (limitNode.getLimitType() == 2) {
		    sbSelect.append("SELECT " + tempSQL + " ");
		    limitSelect = true;
		} else if (limitNode.getLimitType () == 3) {
		    limitType = 3;
		    sbLimit.append (tempSQL);
		    limitNode = (LQLimitNode) child;
		} else if (limitNode.getLimitType() == 4) {
		    limitType = 4;
		    sbLimit.append(tempSQL);
		    limitNode = (LQLimitNode) child;
		} else {
		    sbLimit.append(tempSQL);
		}

		break;

	    default:
		break;
	    }
	    
	    for (int i = 0; i < child.getNumChildren (); i++) {
		stack.push (child.getChild (i));
	    }
	}

	// without a projection, select all fields of all tables
	if (sbSelect.length () == 0) {
	    sbSelect.append ("SELECT ");

	    for (int i = 0; i < tableFieldsList.size (); i++) {
		AnnotatedSourceTable annotTable;
		Object fieldElement = tableFieldsList.get (i);

		if (fieldElement instanceof GQTableRef) {
		    annotTable = ((GQTableRef) fieldElement).getTable (); 
		} else {
		    // Entries that are not GQTableRef are cast to AnnotatedSourceTable, so tableFieldsList
		    // must hold only these two kinds when this branch runs.
		    annotTable = (AnnotatedSourceTable) tableFieldsList.get (i);
		}

		Iterator itFields = annotTable.fieldIterator ();

		// enumerate each field to be included into the query
		while (itFields.hasNext ()) {
		    sbSelect.append (((AnnotatedSourceField) itFields.next ()).getColumnName ());

		    if ( itFields.hasNext () ) {
			sbSelect.append (',');
		    }
		}

		if (i < tableFieldsList.size () - 1) {
		    sbSelect.append (',');
		}
	    }
	} 

	if (sbOuter.length () > 0) {
	    if (hasOuterJoin) {
		// outer joins go into the FROM clause
		if (sbFrom.length () > 0) {
		    sbFrom.append (", " + sbOuter);
		} else {
		    sbFrom.append ("FROM " + sbOuter);
		}
	    } else {
		// append as where condition
		if (sbWhere.length () > 0) {
		    sbWhere.append (" AND " + sbOuter);
		} else {
		    sbWhere.append ("WHERE " + sbOuter);
		}            
	    }
	}

	// limitType stays 0 for limit type 2 and for any type other than 3 and 4, so those write their
	// limit text at the end of a plain query.
	if (limitType == 0) {
	    sbSQL.append (sbSelect + "\n" + sbFrom);
	    
	    if (sbWhere.length () > 0) {
		sbSQL.append ("\n" + sbWhere);
	    }
	    
	    if (sbGroup.length () > 0) {
		sbSQL.append ("\n" + sbGroup);
	    }
	    
	    if (sbHaving.length () > 0) {
		sbSQL.append ("\n" + sbHaving);
	    }

	    if (sbOrder.length() > 0) {
		sbSQL.append ("\n" + sbOrder);
	    }

	    if (sbLimit.length() > 0) {
		sbSQL.append ("\n" + sbLimit);
	    }

	} else if (limitType == 3) {
	    // The window function numbers the inner rows as rn, and the outer filter keeps rn in
	    // (start, start + count]. With start 10 and count 5, rows 11 to 15 are kept.
	    sbSQL.append ("SELECT * FROM (SELECT R.*, ");
	    sbSQL.append(sbLimit.toString() + " OVER (");

	    if (sbOrder.length () > 0) {
		// The order expressions are also added to the inner select list as oby_0, oby_1 and so on,
		// so the OVER clause can order by columns that exist in R. This must happen before
		// sbSelect is appended below.
		ArrayList<LQExprNode> exprList = orderNode.getExprList();

		// order by aliases oby_N of the order expressions
		StringBuilder builder = new StringBuilder();
		builder.append("ORDER BY ");

		// add the same order by expressions to the select clause
		for (int i = 0; i < exprList.size (); i++) {
		    String alias = "oby_" + i;

		    sbSelect.append(", " + exprList.get(i).generateSQL() + " AS " + alias);

		    if (i > 0) {
			builder.append(", ");
		    }

		    builder.append(alias + " ");
		    builder.append(orderNode.getDirection(i));
		}

		sbSQL.append(builder.toString());
	    } 
	    else {
		// A window ordering is always written; CURRENT_TIMESTAMP serves as the sort key when the
		// query has no order expressions.
		sbSQL.append ("ORDER BY CURRENT_TIMESTAMP");
	    }

	    sbSQL.append(") as rn ");	    
	    sbSQL.append("FROM (");
	    sbSQL.append (sbSelect + "\n" + sbFrom);
	    
	    if (sbWhere.length () > 0) {
		sbSQL.append ("\n" + sbWhere);
	    }
	    
	    if (sbGroup.length () > 0) {
		sbSQL.append ("\n" + sbGroup);
	    }
	    
	    if (sbHaving.length () > 0) {
		sbSQL.append ("\n" + sbHaving);
	    }

	    // sbOrder is not written in this form; the row order comes only from the OVER clause.
	    sbSQL.append (") as R ) R2 ");	    
	    sbSQL.append("WHERE rn > " + limitNode.getStart() + " AND rn <= " + (limitNode.getStart() +
		    limitNode.getCount()));
	} 
	else if (limitType == 4) {
	    // rownum is assigned before the outer WHERE is applied, so an offset needs an extra level:
	    // rows are numbered as rn inside and filtered outside. With start 10 and count 5, rn 11 to
	    // 15 are kept.
	    if (limitNode.getStart() > 0) {
		sbSQL.append ("SELECT *");
		sbSQL.append (" FROM (");
		sbSQL.append ("SELECT R.*");
		sbSQL.append (", rownum rn");
		sbSQL.append (" FROM (");
		sbSQL.append (sbSelect + "\n" + sbFrom);
		
		if (sbWhere.length () > 0) {
		    sbSQL.append ("\n" + sbWhere);
		}
		
		if (sbGroup.length () > 0) {
		    sbSQL.append ("\n" + sbGroup);
		}
		
		if (sbHaving.length () > 0) {
		    sbSQL.append ("\n" + sbHaving);
		}
		
		sbSQL.append (sbOrder);
		sbSQL.append (") R");   
	    
		sbSQL.append (") WHERE rn > " + limitNode.getStart() + " AND rn <= " + (limitNode.getStart()
			+ limitNode.getCount()));
	    } else {
		// With no offset, one wrap is enough: the rownum filter applies to rows already ordered by
		// the inner ORDER BY and keeps the first count rows.
		sbSQL.append ("SELECT *");
		sbSQL.append (" FROM (");
		sbSQL.append (sbSelect + "\n" + sbFrom);
		
		if (sbWhere.length () > 0) {
		    sbSQL.append ("\n" + sbWhere);
		}
		
		if (sbGroup.length () > 0) {
		    sbSQL.append ("\n" + sbGroup);
		}
		
		if (sbHaving.length () > 0) {
		    sbSQL.append ("\n" + sbHaving);
		}
		
		sbSQL.append (sbOrder);
		sbSQL.append (") WHERE rownum <= " + limitNode.getCount ());
	    }
	}

	return sbSQL.toString ();
    }
    
    /**
     * This method does a basic heuristic optimization on every subquery of the global query.
     */
    public static void basicOptimization (GlobalQuery globalQuery) throws SQLException 
    {
	// Runs only the heuristic pass, with no statement and localExecution false.
	Optimizer optimizer = new Optimizer (globalQuery, false, null);
	ArrayList<SubQuery> subQueries = globalQuery.getSubQueries ();
	
	for (int i = 0; i < subQueries.size (); i++) {
	    optimizer.heuristicOptimization (subQueries.get (i));            
	}
    }
}
