package unity.parser;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceView;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCondNode;
import unity.query.LQCreateIndexNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQDropIndexNode;
import unity.query.LQDropNode;
import unity.query.LQExceptNode;
import unity.query.LQExprNode;
import unity.query.LQInsertNode;
import unity.query.LQIntersectNode;
import unity.query.LQLimitNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.LQUpsertNode;
import unity.query.Optimizer;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Converts parsed UQL statements into logical query trees, resolving table and field identifiers
 * against the global schema. With validation off, placeholder tables and fields are used instead.
 */
public class PTreeBuilderValidater {

	private ASTStart parseTreeRoot;

	private GlobalSchema gs;
	
	private boolean processAsSubquery = false;
	
	/**
	 * When false, identifiers are not checked against gs and insert value counts are not compared.
	 */
	private boolean schemaValidation = true;
	
	/**
	 * Parent for placeholder tables; used only when schema validation is off.
	 */
	private AnnotatedSourceDatabase database;

	public PTreeBuilderValidater(GlobalSchema GS, boolean schemaValidation) {
		gs = GS;
		this.schemaValidation = schemaValidation;
	}
	
	public PTreeBuilderValidater(GlobalSchema GS, boolean schemaValidation, 
			AnnotatedSourceDatabase database) {
		gs = GS;
		this.schemaValidation = schemaValidation;
		this.database = database;
	}
	
	public void setProcessAsSubquery(boolean processAsSubquery) {
		this.processAsSubquery = processAsSubquery;
	}

	public SimpleNode buildPTree(String query) throws SQLException {
		try {
			uql parser = new uql(new StringReader(query));
			parser.parseString();
			parseTreeRoot = parser.gettree();

			return parseTreeRoot;
		} catch (Exception error) {
			throw new SQLException(UnityDriver.i18n.getString(
					"PTreeBuilderValidater.ParseError")
					+ error + " Input query: " + query);
		} catch (TokenMgrError te) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ParseError")
			+ te + " Input query: " + query);
		}
	}

	// This method will call the respective methods for each of the different type of updates and
	// then build a global update.
	public GlobalUpdate validateUpdate(SimpleNode parsetree) throws SQLException{
		GlobalUpdate globalupdate = new GlobalUpdate();
		SimpleNode query = (SimpleNode) parsetree.jjtGetChild(0);
		// Parameters are collected before dispatch, in pre-order, left to right.
		handleParameters(globalupdate, query);
		if (query instanceof ASTInsert) {
			processInsert(query, globalupdate);
		} else if (query instanceof ASTUpdate) {
			processUpdate(query, globalupdate);
		} else if (query instanceof ASTDelete) {
			processDelete(query, globalupdate);
		} else if (query instanceof ASTUpsert) {
			processUpsert(query, globalupdate);
		} else if (query instanceof ASTCreate) {
			processCreate(query, globalupdate);
		} else if (query instanceof ASTDrop){
			processDrop(query, globalupdate);
		} else {
			throw new SQLException("Invalid SQL statement entered.");
		}
		
		LQTree tree = globalupdate.getPlan().getLogicalQueryTree();
		
		LQNode root = tree.getRoot();
		
		root.setDatabase(null, false);
		
		return globalupdate;
	}
	
	//This method will create a LQDeleteNode and will call processTableReferences, ValidateField, and buildConidtionNode.
	// It will create a new LQTree with the LQDeleteNode and place that in a SubQuery Class to set the LQtree to the Global Update
	private void processDelete(SimpleNode deleteAST, GlobalUpdate gu) throws SQLException{
		LQDeleteNode deletenode = new LQDeleteNode();
		SubQuery query = new SubQuery();
		SimpleNode fromclause = (SimpleNode) deleteAST.jjtGetChild(0);
		processTableReferences(fromclause, query);
		if (query.getNumTableRef() > 1) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorOnlyOneFromTable"));
		}
		query.getFirstTableRef();
		// All fields of the single target table are cached before validation, so unqualified names
		// in WHERE resolve from the cache.
		addAllFieldsForTables(query.getTableRefs(), query);
		
		this.ValidateFields(deleteAST, query);
		
		if(deleteAST.jjtGetNumChildren()>1) {
			SimpleNode where = (SimpleNode) deleteAST.jjtGetChild(1);
			
			// Checks where the condition node is simple or if it has a subquery.
			LQTreeBuilder treebuilder = new LQTreeBuilder(query, gs);
			LQCondNode deletecondition = treebuilder.buildConditionNode((SimpleNode) where.jjtGetChild(0), 20, null, query.getFieldRefs());
			deletenode.setCondition(deletecondition);
			GQDatabaseRef database = deletecondition.setDatabase(null, false);
			if (database == GQDatabaseRef.UNITYJDBC_DBREF) {
				// A cross-database delete condition is only accepted in one shape: condition type
				// Op whose second child has type Subquery and holds a SubQuery. That subquery is lifted
				// into its own GlobalQuery.
				if (deletecondition.getType() != LQTreeConstants.Op || deletecondition.getChild(1).getType() != LQTreeConstants.Subquery) { 
					throw new SQLException(UnityDriver.i18n.getString(
					"PTreeBuilderValidater.ErrorDeleteSubquery"));
				}
				SubQuery subquery=(SubQuery)deletecondition.getChild(1).getContent();
				GlobalQuery globalquery = new GlobalQuery();
				globalquery.addSubQuery(subquery);
				globalquery.setLogicalQueryTree(subquery.getLogicalQueryTree());
				deletenode.setNestedQuery(globalquery);
				gu.setHasGlobalSubQuery(true);
				gu.addSubQuery(globalquery);
			}
		}
		
		GQTableRef deletefrom = query.getFirstTableRef();
		deletenode.setSourceTable(deletefrom);
		LQTree lqtree = new LQTree(deletenode);
		query.setLogicalQueryTree(lqtree);
		gu.setPlan(query);
		// The update's database is the parent database of its single FROM table.
		gu.setDatabase(deletefrom.getParentDB().getDatabase());
		gu.setType(20);					
	}
	
	// This method will create an LQInsertNode. It will handle the nested global query on the insert statement
	// or if the insert statement has a list of values 
	private void processInsert(SimpleNode insertAST, GlobalUpdate gu) throws SQLException{
		LQInsertNode insertnode = new LQInsertNode();
		SubQuery query = new SubQuery();
		int index = 0;
		int numfield = 0;
		int numvalue = 0;
		SimpleNode from = (SimpleNode) insertAST.jjtGetChild(0);
		processTableReferences(from, query);

		SimpleNode fieldlist = (SimpleNode) insertAST.jjtGetChild(1);
		if (fieldlist instanceof ASTInsertFields) {
			for (int i = 0; i < fieldlist.jjtGetNumChildren(); i++) {
				SimpleNode field = (SimpleNode) fieldlist.jjtGetChild(i);

				String nodecontent = field.toString();
				// Only identifier children count as fields. "Identifier: " is 12 characters, so
				// substring(12) leaves the bare name.
				if (nodecontent.startsWith("Identifier: ")) {
					GQFieldRef fieldref = validateField(nodecontent.substring(12,
							nodecontent.length()), query, null, field);
					insertnode.addField(fieldref);
					numfield++;
				}
			}
			index = 2;
		}
		else {
			index = 1;
		}
		
		// If there is no explicit insert field list, assume all the fields are being inserted.
		if (numfield == 0) {
			// With no explicit list, the fields are every output-enabled field of the target
			// table.
			addAllFieldsForTables(query.getTableRefs(), query);
			insertnode.addFields(query.getFirstTableRef(), query.getFieldRefs()); 
			numfield = query.getNumFieldRef();
		}

		fieldlist = (SimpleNode) insertAST.jjtGetChild(index);
		if (fieldlist instanceof ASTValues) {
			LQTreeBuilder insertbuilder = new LQTreeBuilder(query, this.gs);
			for (int i = 0; i < fieldlist.jjtGetNumChildren(); i++) {
				LQExprNode expr = insertbuilder.BuildExpressionNode(
						22, 
						(SimpleNode) fieldlist.jjtGetChild(i), null, query.getFieldRefs());
					insertnode.addValue(expr);
					numvalue++;
			}
			
			// The count check only applies with schema validation. Example: three fields and two
			// values throws.
			if(numfield != numvalue && schemaValidation){
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
			}
			
		} else {
			// The nested SELECT uses a separate validator, so its subquery mode and state are
			// independent of this one.
			GlobalQuery nestedquery = new PTreeBuilderValidater(this.gs, 
					schemaValidation).buildLQTree(
					fieldlist, false);
			insertnode.setNestedQuery(nestedquery);
			gu.addSubQuery(nestedquery);

			gu.checkGlobalQuery();
		}
		
		insertnode.setSourceTable(query.getFirstTableRef());
		
		LQTree lqtree = new LQTree(insertnode);
		query.setLogicalQueryTree(lqtree);
		gu.setPlan(query);
		// The target table's parent must be an AnnotatedSourceDatabase.
		gu.setDatabase((AnnotatedSourceDatabase) insertnode.getSourceTable().getTable()
				.getParentDatabase());
		gu.setType(22);
	}
	
	// This method will create an LQUpsertNode.
	private void processUpsert(SimpleNode upsertAST, GlobalUpdate gu) throws SQLException {
		LQUpsertNode upsertnode = new LQUpsertNode();
		SubQuery query = new SubQuery();
		int index = 0;
		int numfield = 0;
		int numvalue = 0;
		SimpleNode from = (SimpleNode) upsertAST.jjtGetChild(0);
		processTableReferences(from, query);
		
		SimpleNode fieldlist = (SimpleNode) upsertAST.jjtGetChild(1);
		if (fieldlist instanceof ASTInsertFields) {
			for (int i = 0; i < fieldlist.jjtGetNumChildren(); i++) {
				SimpleNode field = (SimpleNode) fieldlist.jjtGetChild(i);
				String nodecontent = field.toString();
				if (nodecontent.startsWith("Identifier: ")) {
					GQFieldRef fieldref = validateField(nodecontent.substring(12,
							nodecontent.length()), query, null, field);
					upsertnode.addField(fieldref);
					numfield++;
				}
			}
			index = 2;
		}
		else{
			index = 1;
		}
		
		// If there is no explicit insert field list, assume all the fields are being inserted.
		if (numfield == 0) {
			addAllFieldsForTables(query.getTableRefs(), query);
			upsertnode.addFields(query.getFirstTableRef(), query.getFieldRefs()); 
			numfield = query.getNumFieldRef();
		}
		
		// Unlike insert, a child that is not a VALUES list adds no values and no nested query.
		fieldlist = (SimpleNode) upsertAST.jjtGetChild(index);
		if (fieldlist instanceof ASTValues) {
			LQTreeBuilder builder = new LQTreeBuilder(query, gs);
			for (int i = 0; i < fieldlist.jjtGetNumChildren(); i++) {
					LQExprNode expr = builder.BuildExpressionNode(
						22, 
						(SimpleNode) fieldlist.jjtGetChild(i), null, query
								.getFieldRefs());
					upsertnode.addValue(expr);
					numvalue++;
			}
				
			if(numfield != numvalue && schemaValidation){
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"));
			}
		}
		
		upsertnode.setSourceTable(query.getFirstTableRef());
		
		LQTree lqtree = new LQTree(upsertnode);
		query.setLogicalQueryTree(lqtree);
		gu.setPlan(query);
		gu.setDatabase((AnnotatedSourceDatabase) upsertnode.getSourceTable().getTable()
				.getParentDatabase());
		gu.setType(25);
	}
	
	// This method will create  an LQUpdateNode.
	private void processUpdate(SimpleNode updateAST, GlobalUpdate gu) throws SQLException{
		LQUpdateNode updatenode = new LQUpdateNode();
		SubQuery query = new SubQuery();
		SimpleNode from = (SimpleNode) updateAST.jjtGetChild(0); // jjtChild(0) is Table Reference
		processTableReferences(from, query);
		if (query.getNumTableRef() > 1) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorOnlyOneFromTable"));
		}
		GQTableRef updatefrom = query.getFirstTableRef();
		LQTreeBuilder treebuilder = new LQTreeBuilder(query, gs);
		boolean havecondition = false;
		if(updateAST.jjtGetNumChildren()> 2){ 
			for(int j=2; j<updateAST.jjtGetNumChildren(); j++){
			SimpleNode where = (SimpleNode) updateAST.jjtGetChild(j); // From or Where clause
			if (where instanceof ASTFrom){
				processTableReferences(where, query); // Get Table Reference if it exists
				// More than one database reference after an extra FROM means the statement spans
				// databases.
				if(query.getNumDBRef() > 1 ) { //Update the Global SubQuery value if the nested query is from a different db.
					gu.setHasGlobalSubQuery(true);
				}
			}
			
			else {
				// Fields are loaded when the WHERE child is reached, so only tables from a FROM
				// that comes before it are included.
				addAllFieldsForTables(query.getTableRefs(), query);
				this.ValidateFields(updateAST, query);
				havecondition = true;
				LQCondNode updatecondition = treebuilder.buildConditionNode((SimpleNode) where.jjtGetChild(0), 20, null, query.getFieldRefs());
				updatenode.setCondition(updatecondition);
				GQDatabaseRef database = updatecondition.setDatabase(null, false);
				if (database == GQDatabaseRef.UNITYJDBC_DBREF) {
					gu.setHasGlobalSubQuery(true);
				}
			}
		  }
		}
		
		if(!havecondition) {
			addAllFieldsForTables(query.getTableRefs(), query);
			this.ValidateFields(updateAST, query);
		}
		
		SimpleNode set = (SimpleNode) updateAST.jjtGetChild(1);
		for (int i=0; i< set.jjtGetNumChildren(); i++){
			SimpleNode expr =  (SimpleNode) set.jjtGetChild(i);
			// Each SET item must be an equality node. Child 0 is the target column and child 1 the
			// new value.
			if (!expr.toString().equals("Comparison_Op: =")) {throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorInsertSetClauseSyntax")); }
			LQExprNode field = treebuilder.BuildExpressionNode(21, 
					(SimpleNode) expr.jjtGetChild(0), null, query.getFieldRefs());
			LQExprNode expression = treebuilder.BuildExpressionNode(21, 
					(SimpleNode) expr.jjtGetChild(1), null, query.getFieldRefs());

			updatenode.addSet(field, expression);
		}
		
		updatefrom = query.getFirstTableRef();
		updatenode.setTable(updatefrom);
		LQTree lqtree = new LQTree(updatenode);
		query.setLogicalQueryTree(lqtree);
		gu.setPlan(query);
		gu.setDatabase(updatefrom.getParentDB().getDatabase());
		gu.setType(21);				
		
		// Generate the SQ String and the nested query 
		if(gu.hasGlobalSubQuery() && schemaValidation){
			updatenode.buildSQ(gu);
			GlobalQuery nestedquery = new GlobalParser(false, schemaValidation).parse(
				updatenode.getSubqueryString(), gs);
			gu.addSubQuery(nestedquery);
		}		
	}
	
	// Method that will handle Create Index and Create View Statements.
	private void processCreate(SimpleNode createAST, GlobalUpdate gu) throws SQLException{
		if (createAST.jjtGetChild(0) instanceof ASTIndex) {
			processCreateIndex(createAST, gu);
		}
		else {
			processCreateView(createAST, gu);
		}
	}
	
	private void processCreateIndex(SimpleNode createAST, GlobalUpdate gu) throws SQLException{
		LQCreateIndexNode cin = new LQCreateIndexNode();
		SubQuery query = new SubQuery();
		
		SimpleNode content = (SimpleNode) createAST.jjtGetChild(0);
		
		if (content instanceof ASTIndex) {
			ASTIndex index = (ASTIndex) content;
			
			if (index.getType().equals("UNIQUE")) {
				cin.setUnique(true);
			}
		}
		
		SimpleNode idname = (SimpleNode) content.jjtGetChild(0);
		cin.setIndexName(idname.toString().substring(12));
		
		idname = (SimpleNode) content.jjtGetChild(1);
		cin.setTableName(idname.toString().substring(12));
		gu.setDatabase((AnnotatedSourceDatabase) parseTableIdentifier(idname).getParentDatabase());
		
		idname = (SimpleNode) content.jjtGetChild(2);
		for (int i = 0; i < idname.jjtGetNumChildren(); i++) {
			LQExprNode node = new LQExprNode();
			node.setContent(idname.jjtGetChild(i).toString().substring(12));
			node.setType(LQTreeConstants.ExprText);
			
			String type = "ASC";
			// check for DSC/ASC token.  The default is ASC if no token is there.
			if (i < (idname.jjtGetNumChildren() - 1)) {
				if (idname.jjtGetChild(i + 1) instanceof ASTDscToken || idname.jjtGetChild(i + 1) instanceof ASTAscToken) {
					type = idname.jjtGetChild(i + 1).jjtGetChild(0).toString().substring(12);
					i++;
				}
			}
			
			cin.addField(node, type);
		}
		
		// The fourth child, the index type, is optional.
		if (content.jjtGetNumChildren() > 3) {
			idname =  (SimpleNode) content.jjtGetChild(3);
			cin.setIndexType(idname.toString().substring(12));
		}
		
		LQTree plan = new LQTree(cin);
		query.setLogicalQueryTree(plan);
		gu.setPlan(query);
		gu.setType(51);
	}
	
	private void processCreateView(SimpleNode createviewAST, GlobalUpdate gu) throws SQLException{
		LQCreateViewNode createnode = new LQCreateViewNode();
		SubQuery query = new SubQuery();
		
		SimpleNode content = (SimpleNode) createviewAST.jjtGetChild(0);
		SimpleNode tablename = (SimpleNode) content.jjtGetChild(0);
		String viewname = tablename.toString().substring(12);
		createnode.setViewName(viewname);
		// The view name must not already exist as a table in the unity database.
		if (gs.tableExists("unity", viewname)) {
			throw new SQLException(UnityDriver.i18n.getString(
			"Evaluator.ViewExists") + viewname);
		}
		SimpleNode otherchild = (SimpleNode) content.jjtGetChild(1);
		SimpleNode viewfield = otherchild;
		
		int index = 1;
		boolean usefieldlist = false;
		if(otherchild instanceof ASTInsertFields) {
			usefieldlist = true;
			index = 2;
		}
		SimpleNode subquery = (SimpleNode) content.jjtGetChild(index);
		
		// Build the logical query for the nested query and pass that to the create view node.
		// The create view statement will not be processed if there are errors in the query.
		PTreeBuilderValidater treebuilder = new PTreeBuilderValidater(this.gs, schemaValidation);
		// Subquery mode makes unnamed select items receive generated colN names, which the view's
		// field list relies on.
		treebuilder.setProcessAsSubquery(true);
		GlobalQuery queryUQ = treebuilder.buildLQTree(subquery, false);
		
		// Run the optimizer on this subquery to eliminate any unncessary nodes
		Optimizer optimizer = new Optimizer(queryUQ, false, null);
		GlobalQuery optimizedquery = optimizer.optimize();
		createnode.setNestedQuery(optimizedquery);
		gu.addSubQuery(optimizedquery);
		gu.setHasGlobalSubQuery(true);
		
		SubQuery viewQuery = optimizedquery.getSubQueries().get(0);
		ArrayList fields = viewQuery.getOutputFieldReferences(); // Retrieve a list of the output fields in the subquery
		if(usefieldlist) {
			
			// If the no. of the output fields doesn't equal the field list from ASTInsertFields, then throw an exception
			if(fields.size() != viewfield.jjtGetNumChildren()) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorCreateViewFieldList") + fields.size() + 
				UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorCreateViewFieldList2") +
				viewfield.jjtGetNumChildren());
			}
			for(int i=0; i< viewfield.jjtGetNumChildren(); i++) {
				SimpleNode node = (SimpleNode) viewfield.jjtGetChild(i);
				String name = node.toString().substring(12);
				GQFieldRef newfield = new GQFieldRef((GQFieldRef) fields.get(i));
				newfield.setReferenceName(name);
				createnode.addField(newfield);
				System.out.println("Added field name: " + name + " field: " + newfield);
			}
		}
		else {
			createnode.setFields(fields);
		}
				
		LQTree plan = new LQTree(createnode);
		query.setLogicalQueryTree(plan);
		gu.setPlan(query);
		gu.setType(50);
	}

	/*
	 *  Method to handle Drop Index and Drop statements
	 */
	private void processDrop(SimpleNode parsetree, GlobalUpdate gu) throws SQLException{
		if (parsetree.jjtGetChild(0) instanceof ASTIndex) {
			processDropIndex(parsetree, gu);
		}
		else {
			processDropTable(parsetree, gu);
		}
	}
	
	private void processDropTable(SimpleNode tree, GlobalUpdate gu) throws SQLException{
		LQDropNode dropnode = new LQDropNode(); 
		SubQuery sq = new SubQuery();
		// The name is the first identifier under child 0; its table's database runs the statement.
		SimpleNode node = (SimpleNode) tree.jjtGetChild(0);
		node = (SimpleNode) node.jjtGetChild(0);
		dropnode.setName(node.toString().substring(12));
		gu.setDatabase((AnnotatedSourceDatabase) parseTableIdentifier(node).getParentDatabase());
		
		LQTree plan = new LQTree(dropnode);
		sq.setLogicalQueryTree(plan);
		gu.setPlan(sq);
		gu.setType(60);
	}
	
	private void processDropIndex(SimpleNode tree, GlobalUpdate gu) throws SQLException{
		LQDropIndexNode dropindexnode = new LQDropIndexNode(); 
		SubQuery sq = new SubQuery();
		SimpleNode node = (SimpleNode) tree.jjtGetChild(0);
		node = (SimpleNode) node.jjtGetChild(0);
		dropindexnode.setIndexName(node.toString().substring(12));
		// Child 0 holds the index name, then the table name.
		dropindexnode.setTableName(tree.jjtGetChild(0).jjtGetChild(1).toString().substring(12));
		gu.setDatabase((AnnotatedSourceDatabase) parseTableIdentifier(
				(SimpleNode) tree.jjtGetChild(0).jjtGetChild(1)).getParentDatabase());
		
		LQTree plan = new LQTree(dropindexnode);
		sq.setLogicalQueryTree(plan);
		gu.setPlan(sq);
		gu.setType(61);
	}
	
	//Parses the GlobalCommand for Parameteres and creates an ArrayList containing the paramters in the correct order
	private void handleParameters(GlobalCommand gc, SimpleNode node){
		
		// A parent is added before its descendants, and siblings in child order. A parameter that
		// already has a reference was registered with an enclosing command and is not added again.
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode child =(SimpleNode) node.jjtGetChild(i);
			if(child instanceof ASTParam && child.getReference() == null){
				gc.addParameter(child); //Add the respective parameter to the global command
			}
			handleParameters(gc, child);
		}
	}
	
	/*
	 * buildLQTree() takes as input the parse tree root of part of the parse
	 * tree representing the result set we want We loop through each node and
	 * process the ones that are SELECT, UNION, INTERSECT, EXCEPT
	 */
	public GlobalQuery buildLQTree(SimpleNode root, boolean optimizelimit) throws SQLException {

		GlobalQuery globalquery = new GlobalQuery();
		LQTreeBuilder treebuilder;
		LQNode currentroot = null;
		LQTree plan = null;
		SubQuery subquery = null;
	
		handleParameters(globalquery, root);
		
		for (int i = 0; i < root.jjtGetNumChildren(); i++) {

			SimpleNode child = (SimpleNode) root.jjtGetChild(i);
			// Encountering a NP command.
			if (child instanceof ASTNP) {
				plan = new LQTree(processNPNode(child));
				subquery = new SubQuery();
				subquery.setLogicalQueryTree(plan);
				globalquery.addSubQuery(subquery);
				currentroot = plan.getRoot();
			} else if(child instanceof ASTLimit){ // Encountering a Limit statement
				LQLimitNode lqlimit;
				LQExprNode offset = null;
				LQExprNode limit = null;
				SimpleNode limitnode = (SimpleNode) child.jjtGetChild(0);
				String param = limitnode.toString();
				// The limit is either a parameter or an integer taken from the node text after the
				// first colon. Non-numeric text throws NumberFormatException, not SQLException.
				if (limitnode instanceof ASTParam) {
					GQFieldRef paramref = (GQFieldRef) ((ASTParam) limitnode).getReference();
					limit = LQExprNode.buildParamExprNode(-1, java.sql.Types.INTEGER,
							paramref);
				}
				else {
					limit = LQExprNode.buildIntExprNode(Integer
							.parseInt(param.substring(param.indexOf(":") + 1).trim()));
				}
				// The optional second child is the offset; note the constructor takes offset
				// before limit.
				if (child.jjtGetNumChildren() > 1) {
					SimpleNode offsetnode = (SimpleNode) child.jjtGetChild(1);
					param = offsetnode.toString();
					if (offsetnode instanceof ASTParam) {
						GQFieldRef paramref = (GQFieldRef) ((ASTParam) offsetnode).getReference();
						offset = LQExprNode.buildParamExprNode(-1, java.sql.Types.INTEGER,
								paramref);
					} else {
						offset = LQExprNode.buildIntExprNode(Integer
								.parseInt(param.substring(param.indexOf(":") + 1).trim()));
					}
				}
				lqlimit = new LQLimitNode(offset, limit);
				lqlimit.addChild(currentroot);
				currentroot = lqlimit;
				
				// Before any block is built there is no plan to re-root.
				if (plan != null) {
					plan.setRoot(lqlimit);
				}
			} else if ((child instanceof ASTSelect) || (child instanceof ASTUnion)
					|| (child instanceof ASTIntersect) || (child instanceof ASTExcept)) {

				subquery = new SubQuery();
				subquery.setGlobalQuery(globalquery);
				treebuilder = new LQTreeBuilder();
	
				SimpleNode subqueryroot;	
				
				// Just get the root node of the select subtree which is stored in a SubQuery aobject.
				// If the selectast is the root node, use the select parent to retrieve
				// Parent of select statment will be null for
				// all other statements except the root node.
				if (child instanceof ASTSelect) {
					// For SELECT, the block root is its parent, whose children are the SELECT,
					// FROM and other clauses as siblings.
					subqueryroot = (SimpleNode) child.parent;
				}
				else {
					subqueryroot = (SimpleNode) root.jjtGetChild(i);
				}
				
				// ParseQuery fills subquery with references, and returns the NP node instead when
				// the block is an NP command.
				SimpleNode parsedNode = ParseQuery(subqueryroot, subquery, processAsSubquery);
				if (parsedNode instanceof ASTNP) {
						plan = new LQTree(processNPNode(parsedNode));
				} else {
					plan = treebuilder.BuildLQTree(subquery, subqueryroot, gs, optimizelimit);
				}
				subquery.setLogicalQueryTree(plan);
				globalquery.addSubQuery(subquery);

				if ((child instanceof ASTSelect) || (child instanceof ASTNP)) {
					currentroot = plan.getRoot();
				}
		
				// if we reach union, intersect, or except, we combine what
				// we built so far with the last query block
				else if ((child instanceof ASTUnion) || (child instanceof ASTIntersect)
						|| (child instanceof ASTExcept)) {

					LQNode rootnode = null;
					String type = "";
					if (child instanceof ASTUnion) {
						boolean all = ((ASTUnion) child).getType().equals("ALL");
						rootnode = new LQUnionNode(all);
						type = "UNION";
					} else if (child instanceof ASTIntersect) {
						rootnode = new LQIntersectNode();
						type = "INTERSECT";
					} else if (child instanceof ASTExcept) {
						rootnode = new LQExceptNode();
						type = "EXCEPT";
					}

					rootnode.addChild(currentroot);
					rootnode.addChild(plan.getRoot());
					rootnode.setDatabase(null, false);
					GQDatabaseRef db = rootnode.getDatabase();
					// When both sides land in one database and DatabaseMapping reports the set
					// operation as supported (1), the new block is merged into the previous
					// SubQuery. Both sides then form one SubQuery whose tree is rooted at the set
					// node. Otherwise they stay separate subqueries joined only in the global
					// tree.
					if (db != GQDatabaseRef.UNITYJDBC_DBREF 
							&& DatabaseMapping.isSupported(type, db, null) == 1) {
						// move up the subqueries into the last one
						ArrayList subqueries = globalquery.getSubQueries();
						// This drops the block just added and makes the previous entry the holder.
						// It relies on an earlier block existing, because a set operation always
						// follows one.
						subqueries.remove(subqueries.size()-1);
						SubQuery lastquery = (SubQuery)subqueries.get(subqueries.size()-1);
						lastquery.merge(subquery);
						lastquery.setParseNodeRoot(child);
						plan = lastquery.getLogicalQueryTree();
						plan.setRoot(rootnode);
					} else if (plan.getRoot() instanceof LQOrderByNode) {
						// The grammar binds a trailing ORDER BY to the last block: like LIMIT,
						// it goes above the set operation that it sorts.
						LQNode orderby = plan.getRoot();
						plan.setRoot(orderby.getChild(0));
						rootnode.setChild(1, orderby.getChild(0));
						orderby.setChild(0, rootnode);
						rootnode = orderby;
					}
					currentroot = rootnode;

				} // end of UNION, INTERSECT, EXCEPT
		
			} 		//end of finding UNION, INTERSECT, etc...
		}		//end of finding all ASTSelect objects
		// The global tree is rooted at the last combined node; each block's own tree stays in its
		// SubQuery.
		globalquery.setLogicalQueryTree(new LQTree(currentroot));
		
		return globalquery;       
	}
	
	/*
	 * Get the parse tree node for the NP command.  If the node is invalid (not the proper # of parameters), 
	 * then throw a SQL Exception.  
	 */
	private LQNPNode processNPNode(SimpleNode npnode) throws SQLException {
		
		SimpleNode node;
		String name, exprlist, tok;
		int type;

		/*
		 * Confirm NP syntax is correct (3 parameters in the list, otherwise an exception is thrown.
		 */
		if (npnode.jjtGetNumChildren() != 3) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorNPSyntax"));
		}
		node = (SimpleNode) npnode.jjtGetChild(0);
		tok = node.toString();
		// The node text is cut nine characters from the start and one from the end to get the
		// value.
		name = tok.substring(9, tok.length() - 1);

		node = (SimpleNode) npnode.jjtGetChild(1);
		tok = node.toString();
		exprlist = tok.substring(9, tok.length() - 1);

		node = (SimpleNode) npnode.jjtGetChild(2);
		tok = node.toString();
		// "Integer: " is 9 characters. A non-numeric value throws NumberFormatException.
		type = Integer.parseInt(tok.substring("Integer: ".length(), tok.length()));

		String dbname = name;
		// Database names are looked up in lower case; an unknown name is rejected.
		AnnotatedSourceDatabase db = gs.getDB(dbname.toLowerCase());
		if (db == null) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorNonExistingDB") + dbname);
		}
		GQDatabaseRef dbref = new GQDatabaseRef(db, dbname);
		
		return new LQNPNode(dbname, exprlist, type, dbref);
	}
	
	public SimpleNode ParseQuery(SimpleNode subquery, SubQuery sq, boolean processAsSubquery) throws SQLException {

		SimpleNode selectnode = null;
		boolean foundfrom = false;
		int i = 0;

		// The scan stops at the first FROM, remembering the last SELECT before it. An NP command
		// found first is returned at once.
		for (i = 0; i < subquery.jjtGetNumChildren(); i++) {
			if (subquery.jjtGetChild(i) instanceof ASTSelect) {
				selectnode = (SimpleNode) subquery.jjtGetChild(i);
			} else if (subquery.jjtGetChild(i) instanceof ASTNP) {
				return (SimpleNode) subquery.jjtGetChild(i);
			}
			
			if (subquery.jjtGetChild(i) instanceof ASTFrom) {
				foundfrom = true;
				break;
			}
		}	

		// Add db refs, table refs, and field refs to subquery.
		if (foundfrom) {
			// Table references must be in place before ValidateFields so field names can resolve
			// against them.
			processTableReferences((SimpleNode) subquery.jjtGetChild(i), sq);
		}
		ValidateFields(subquery, sq);
		
		// add output fields for subqueries
		if (processAsSubquery) {
			// Output fields are computed from selectnode, so a SELECT must precede FROM when in
			// subquery mode.
			computeOutputFields(selectnode, sq);
		}
		
		// Without schema validation, SELECT * adds a single placeholder column "*" to the first
		// table instead of expanding it.
		if (selectnode != null && ((ASTSelect) selectnode).getAll()) {
			if (schemaValidation) {
				addAllFieldsForTables(sq.getTableRefs(), sq);
			} else {
				GQTableRef table = sq.getFirstTableRef();
				String colname = "*";
				AnnotatedSourceField field = new AnnotatedSourceField();
				field.setColumnName(colname);
				field.setOrdinalPosition(1);
				table.getTable().addField(field);
				GQFieldRef newfield = new GQFieldRef(field, colname, table);
				sq.addFieldRef(StringFunc.idHashKey(new String[] {colname}), newfield);
			}
		}
		
		return selectnode;
	}

	/*
	 * If the node is followed by an "As" node, move the node under the "As" node
	 * and return the alias name as both the name and the alias.
	 */
	private String[] processAsRenaming(SimpleNode node) {

		int index;
		SimpleNode parent, asNode, alias;
		Node fieldorTableclause;
		String aliasname;

		parent = (SimpleNode)node.parent;
		if (parent == null) return null;

		index = parent.findChild(node);
		if ((index < parent.jjtGetNumChildren() - 1)
				&& (((SimpleNode) parent.jjtGetChild(index + 1)).toString().equals("As"))) {
				
			asNode = (SimpleNode) parent.jjtGetChild(index + 1);

			// The node is detached from its parent before being inserted as child 0 of the As
			// node. Example: siblings [T, As(x)] become [As(T, x)], and the alias is then child 1.
			fieldorTableclause = parent.jjtGetChild(index);
			fieldorTableclause.jjtSetParent(asNode);
			parent.jjtRemoveChild(index);
			asNode.InsertChild(0, fieldorTableclause);

			alias = (SimpleNode) asNode.jjtGetChild(1);
			String tok = alias.toString();
			aliasname = tok.substring("Identifier: ".length(), tok.length());
			return new String[]{aliasname, aliasname};
		}
		
		return null;
	}
	
	private void processTableRef(SimpleNode tablenode, SubQuery query) throws SQLException {
		
		AnnotatedSourceTable table = parseTableIdentifier(tablenode);		
	
		AnnotatedSourceDatabase parentdb = (AnnotatedSourceDatabase) table.getParentDatabase();
		// A view in the unity database is expanded by parsing its stored query text, and it stands
		// in the FROM clause as a derived table named after the view.
		if (parentdb.getDatabaseName().equals("unity") && table instanceof SourceView) {
			String pquery = ((SourceView)table).getQuery();
			PTreeBuilderValidater ptree = new PTreeBuilderValidater(gs, schemaValidation);
			SimpleNode node = ptree.buildPTree(pquery);
			
			String[] tablealias = processAsRenaming(tablenode);
			tablenode.setReference(processSubqueryRef(node, query, tablealias == null ? table.getTableName() : tablealias[0], table));
			
			return;
		}

		String dbname = table.getParentDatabase().getDatabaseName();
		String dhashkey = StringFunc.idHashKey(new String[]{dbname});

		String[] tablealias = processAsRenaming(tablenode);
		if (tablealias == null) {
			tablealias = new String[]{table.getFullSQLTableName(), null};
		}

		/*
		 * add new DB information to query if it is not already there
		 */
		GQDatabaseRef dbref = query.getDBRef(dhashkey);
		// One database reference is shared by all tables of the same database in this query.
		if (dbref == null) {
			dbref = new GQDatabaseRef(parentdb, dbname);
			query.addDatabaseRef(dhashkey, dbref);
		}
		
		GQTableRef tableref = new GQTableRef(table, tablealias[0], tablealias[1], dbref);
		String hashid;
		// case sensitive tables without an alias are keyed by database and delimited table name
		if (tablealias[1] == null && table.isCaseSensitive()) {
		  hashid = StringFunc.idHashKey(new String[]{dbname, StringFunc.delimitName(table.getTableName())});
		} else {
		  hashid = StringFunc.idHashKey(new String[]{tablealias[0]});
		}
		query.addTableRef(hashid, tableref);

		tablenode.setReference(tableref);
	}

	/*
	 * Process an NP function in the FROM clause: database name, SQL string and
	 * attribute list.
	 */
	private void processNPFunc(SimpleNode func, SubQuery query) throws SQLException {
		
		String funcname = func.toString();
		// The check is case-sensitive on "np" or "NP" anywhere in the function text; a mixed-case
		// spelling is rejected.
		if (!(funcname.contains("np") || funcname.contains("NP"))) {
			throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorOnlyNPInFrom") + funcname);
		}
		
		String[] tablealias = processAsRenaming(func);
		if (tablealias == null) {
			tablealias = new String[] {"T" + (query.getNumTableRef()+1), null};
		}

		LQTreeBuilder treebuilder = new LQTreeBuilder(query, gs);
		LQExprNode funcexpr = treebuilder.BuildExpressionNode(1, func, null, null);
		
		//get database name
		LQExprNode param = (LQExprNode) funcexpr.getChild(0);
		if (param == null) throw new SQLException(UnityDriver.i18n.getString(
		"PTreeBuilderValidater.ErrorNPDBFirstParam"));
		// The database name is turned into hash-key form before lookup, and the same key is used
		// for the database reference.
		String dbname = StringFunc.idHashKey(new String[]{StringFunc.removeQuotes(param.generateSQL())});
		AnnotatedSourceDatabase sdb = gs.getDB(dbname);
		if (sdb == null) throw new SQLException(UnityDriver.i18n.getString(
		"PTreeBuilderValidater.ErrorNPDBNotDefined") + dbname);
		
		//get SQL string
		param = (LQExprNode) funcexpr.getChild(1);
		if (param == null) throw new SQLException(UnityDriver.i18n.getString(
		"PTreeBuilderValidater.ErrorNPSQLSecondParam"));

		// replace each occurrence of ~ with single quote 
		String sql = StringFunc.removeQuotes(param.getContent().toString()).replaceAll("~", "'");
		AnnotatedSourceTable satable = new AnnotatedSourceTable(null, null, sql, null,
				new HashMap<String, SourceField>(), null);

		//set field names to string attribute list
		int i = 0;
		param = (LQExprNode) funcexpr.getChild(2);
		if (param == null) throw new SQLException(UnityDriver.i18n.getString(
		"PTreeBuilderValidater.ErrorNPAttrListThirdParam"));

		StringTokenizer st = new StringTokenizer(StringFunc.removeQuotes(param.getContent().toString()), 
							",");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			// Every attribute becomes a VARCHAR(50) field, with ordinal positions 1, 2, … in list
			// order. An empty list gives a table with no fields.
			satable.addField(new AnnotatedSourceField(null, null, 
												tablealias[0], name, 
												java.sql.Types.VARCHAR, "VARCHAR",
												50, 0, 0, 
												0, null, null, 0, ++i,//assume cur by position
												null));
		}

		GQDatabaseRef dbref = query.getDBRef(dbname);
		if (dbref == null) {
			dbref = new GQDatabaseRef(sdb, dbname);
			query.addDatabaseRef(dbname, dbref);
		}
		
		GQTableRef tableref = new GQTableRef(satable, tablealias[0], tablealias[1], dbref);											
		query.addTableRef(StringFunc.idHashKey(new String[]{tablealias[0]}), tableref);
		func.setReference(tableref);
	}
	
	/*
	 * Process subqueries in FROM clause by checking all select, union, intersect,
	 * ... blocks and adding those fieldrefs and tablerefs to the parent query
	 */
	private GQTableRef processSubqueryRef(SimpleNode node, SubQuery query, String alias, 
			AnnotatedSourceTable table) throws SQLException {
		
		// This switches subquery mode on for this instance and never switches it back. Every later
		// call on the same validator then computes output fields and checks for duplicates.
		processAsSubquery = true;
		GlobalQuery globalQuery = buildLQTree(node, false);		
		SubQuery sq = globalQuery.getSubQueries().get(0);
		SubQuery newsq = new SubQuery();
		newsq.setOutputFieldReferences(sq.getOutputFieldReferences());
		newsq.setLogicalQueryTree(globalQuery.getLogicalQueryTree());
		newsq.setParent(query);
		newsq.setParseNodeRoot(node);

		String[] tablealias = processAsRenaming(node);
		if (tablealias == null) {		
			if (alias == null) {
				// With no As and no view name, derived tables are named T plus the next table
				// count. Example: two existing table refs give "T3".
				tablealias = new String[] {"T" + (query.getNumTableRef()+1), null};
			} else {
				tablealias = new String[]{alias, alias};
			}
		}
		
		// Check what Unity name for table should be (i.e. if it is T1, T2, Derived_table, etc...)
		GQTableRef tableref = GQTableRef.createTemporaryTableRef(tablealias[0], tablealias[1]);
		AnnotatedSourceTable otable = tableref.getTable();
		tableref.setReference(newsq);
		ArrayList outputFields = newsq.getOutputFieldReferences();
		HashSet hashes = new HashSet();
		Iterator fieldIterator = null;
		if (table != null) {
			fieldIterator = table.fieldIterator();
		}
		for (int i = 0; i < outputFields.size(); i++) {
			GQFieldRef newfieldref = (GQFieldRef) outputFields.get(i);
			String origname = newfieldref.getName();
			String colname = origname;
			// For a view, column names come from the view table's own fields in iteration order.
			// It must therefore have at least as many fields as there are output columns, or the
			// iterator throws NoSuchElementException.
			if (table != null && fieldIterator != null) {
				colname = ((SourceField) fieldIterator.next()).getColumnName(); 
				newsq.setRenamed(newsq.isRenamed() || !colname.equals(origname));
			}
			
			newfieldref.setReferenceName(origname);
			AnnotatedSourceField osfield = new AnnotatedSourceField();
			osfield.setOrdinalPosition(i+1);
			osfield.setColumnName(colname);
			osfield.setParentTable(otable);
			otable.addFieldWithIndex(osfield);
			GQFieldRef of = new GQFieldRef(osfield, colname, tableref);
			outputFields.set(i, of);
			
			String hashkey = StringFunc.idHashKey(new String[]{colname});
			// A column name seen twice in one derived table marks the cached reference with
			// Integer 2. validateSubqueryReference then rejects any later use of that name, while
			// names used only once resolve normally.
			if (!hashes.add(hashkey)) { // subquery with duplicate columns in the same outer query
				query.getFieldRef(hashkey).setReference(new Integer(2));
			} else {  //subquery with unique columns
				query.addFieldRef(hashkey, of);
				if (UnityDriver.DEBUG) {
					System.out.println("\tAdded field reference: " + origname + " to parent query.");
				}
				boolean dname = true;
				String cname = colname;
				// A quoted name is also registered in its unquoted lower-case form when
				// StringFunc.delimitedIdentifier reports that form as false. Both the bare and
				// alias-qualified keys are added.
				if (StringFunc.isDelimited(colname, '"')) {
					cname = StringFunc.undelimitName(colname, '"').toLowerCase();
					dname = StringFunc.delimitedIdentifier(cname);
					if (!dname) {
						cname = StringFunc.undelimitName(colname, '"').toLowerCase();
						query.addFieldRef(StringFunc.idHashKey(new String[]{cname}), of);							
						if (UnityDriver.DEBUG) {
							System.out.println("\tAdded field reference: " + cname + " to parent query.");
						}
					}
				}
				String qname = tablealias[0] + '.' + colname;
				query.addFieldRef(StringFunc.idHashKey(new String[]{qname}), of);	
				if (UnityDriver.DEBUG) {
					System.out.println("\tAdded field reference: " + qname + " to parent query.");
				}
				if (!dname) {
					qname = tablealias[0] + '.' + cname;						
					query.addFieldRef(StringFunc.idHashKey(new String[]{qname}), of);	
					if (UnityDriver.DEBUG) {
						System.out.println("\tAdded field reference: " + qname + " to parent query.");
					}
				}
			}
		}
		query.addTableRef(StringFunc.idHashKey(new String[]{tablealias[0]}), tableref);
		
		// The derived table's database references are copied up, so the parent's database count
		// includes them.
		query.addDatabaseRefs(newsq.getDBRefs());

		node.setReference(tableref);

		return tableref;
	}

	/*
	 * processTableReferences processes the AST tree rooted at "FROM"; the
	 * children of a node are processed before recursing into join expressions.
	 */
	private void processTableReferences(SimpleNode fromnode, SubQuery query) throws SQLException {

		for (int index = 0; index < fromnode.jjtGetNumChildren(); index++) {
			SimpleNode childnode = (SimpleNode)fromnode.jjtGetChild(index);
			if (childnode instanceof ASTMyID) {				
				processTableRef(childnode, query);
			} else if (childnode instanceof ASTFunction) {
				processNPFunc(childnode, query);
			} else if (childnode instanceof ASTSubquery) {
				processSubqueryRef(childnode, query, null, null);
			} else if ((childnode instanceof ASTJoinExpr)) {		
				// Any join whose text contains OUTER sets the flag to 2. An inner join sets 1 only
				// while it is still 0, so 2 is never lowered by a later inner join.
				if (childnode.toString().toUpperCase().indexOf("OUTER") >= 0) {
					query.setOuterJoins(2);
				} else if (query.getOuterJoins() == 0) {
					query.setOuterJoins(1);
				}
				processTableReferences(childnode, query);
			}
		}
		
		if (UnityDriver.DEBUG && fromnode instanceof ASTFrom) {
			HashMap<String, GQTableRef> tableRefs = query.getTableRefs();
			Set<String> keys = tableRefs.keySet();
			
			for (String key : keys) {
				GQTableRef ref = tableRefs.get(key);
				if (ref.getParentDB() != null) {
					System.out.println(key + " maps to " + ref.getParentDB().getName() + 
						'.' + ref.getTable().getFullName());
				} else {
					System.out.println(key + " maps to subquery table: " + ref.getName());
				}
			}
		}
	}
	
	private void validateStarIdentifier(SimpleNode identifiernode, String[] divided, 
			String identifier, SubQuery query) throws SQLException {
				
		// "db.*" with a known database expands every table of that database.
		if (divided.length == 2) {
			GQDatabaseRef dbRef = query.getDBRef(StringFunc.idHashKey(new String[]{divided[0]}));
			if (dbRef != null) {
				HashMap aliastorefs = query.filterTableRefsByDB(dbRef);
				addAllFieldsForTables(aliastorefs, query);
				String idHashKey = StringFunc.idHashKey(divided);
				GQFieldRef fr = new GQFieldRef(null, idHashKey, null);
				fr.setReference(aliastorefs);
				query.addFieldRef(idHashKey, fr);
				identifiernode.setReference(fr);

				return;
			}
		}

		// Otherwise the table is found by the second-to-last component, then by all leading
		// components. Example: "s.t.*" tries "t", then "s.t".
		GQTableRef tableref = query.getTableRef(StringFunc.idHashKey(new String[]{divided[divided.length - 2]}));
		if (tableref == null) {
		  tableref = query.getTableRef(StringFunc.idHashKey(divided, 0, divided.length - 1));
		}
		// No matching table for a prefixed star is reported as an ambiguous identifier.
		if (tableref == null) throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.IdentifierAmbiguous") + identifier + ' ' +
				UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorNoTableFound"));
		HashMap aliastorefs = new HashMap();
		aliastorefs.put(tableref.getName(), tableref);
		addAllFieldsForTables(aliastorefs, query);
	
		String idHashKey = StringFunc.idHashKey(new String[]{identifier});
		GQFieldRef fr = new GQFieldRef(null, idHashKey, null);
		fr.setReference(aliastorefs);
		query.addFieldRef(idHashKey, fr);
		identifiernode.setReference(fr);
	}

	private GQFieldRef findFieldDelimited(SubQuery query, String[] divided, int start, int end) {
		
		GQFieldRef fieldref = null;
		String[] deliminatedNames = StringFunc.generateDelimitedNames(divided, start, end);
		for (int j = 0; j < deliminatedNames.length; j++) {
			String name = deliminatedNames[j];
			fieldref = query.getFieldRef(name);
			if (fieldref != null) {
				return fieldref;
			}
		}
		return null;
	}
	
	private GQFieldRef searchSchemaForField(SubQuery query, String identifier, String[] divided, 
			SimpleNode identifiernode, String alias) throws SQLException {
		
		int tablecount = 0;
		GQFieldRef newfieldref = null;
		ArrayList match = null;
		String id = identifier;
		
		//Search for the name as given
		boolean error = false;
		// findFieldWithTableRefs returns [count, table ref, field]; only count is read until a
		// single match is settled. A plain name that is ambiguous is still accepted if its
		// delimited form matches exactly one table.
		match = query.findFieldWithTableRefs(gs.findField(identifier));
		tablecount = ((Integer) match.get(0)).intValue();
		if (tablecount > 1) {
			error = true;
		}
		//If no table contains the name or if multiple tables do, then check for the delimited version.
		if (error || tablecount == 0){
			match = query.findFieldWithTableRefs(
					gs.findField(StringFunc.delimitName(identifier)));
			tablecount = ((Integer) match.get(0)).intValue();
			if (tablecount != 1 && error) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldAmbiguous") + id);
			}
		}
		// If no matching fields are found, retry the name as given
		if (tablecount == 0) {
			match = query.findFieldWithTableRefs(
					gs.findField(identifier));
			tablecount = ((Integer) match.get(0)).intValue();
			if (tablecount > 1) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldAmbiguous") + id);
			} 		
		}
		if (tablecount == 0) {
			match = query.findFieldWithTableRefs(
					gs.findField(StringFunc.delimitName(identifier)));
			tablecount = ((Integer) match.get(0)).intValue();
			if (tablecount > 1) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldAmbiguous") + id);
			} 
		}
		if (tablecount == 0) {
			match = query.findFieldWithTableRefs(
					gs.findField(StringFunc.undelimitName(identifier, '"')));
			tablecount = ((Integer) match.get(0)).intValue();
			if (tablecount > 1) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldAmbiguous") + id);
			} 
		}
		
		/*
		 * Brute force examine if any user-defined identifier is actually a
		 * delimited identifier. For example, if user defined a fieldname to be 
		 * OWNER("col name")...
		 */
		if (tablecount == 0) {
			// This is a last resort: every delimited combination of the components is tried,
			// stopping at the first with exactly one match. Null is returned only when all
			// attempts found nothing.
			String[] deliminatedNames = StringFunc.generateDelimitedNames(divided, 0, divided.length);

			for (int j = 0; j < deliminatedNames.length; j++) {
				String name = deliminatedNames[j];
				match = query.findFieldWithTableRefs(
						gs.findField(name));
				tablecount = ((Integer) match.get(0)).intValue();
				if (tablecount == 1) {
					break;
				} 
			}	
			if (tablecount == 0) {
				return null;
			}
		}

		GQTableRef newtableref = (GQTableRef) match.get(1);
		AnnotatedSourceField sdField = (AnnotatedSourceField) match.get(2);
	
		newfieldref = new GQFieldRef(sdField, identifier, newtableref);
		//for fieldDependency hashtable in SubQuery
		query.addFieldRef(StringFunc.idHashKey(new String[]{identifier}), newfieldref);									

		String colName = sdField.getColumnName();
		
		query.addFieldRef(StringFunc.idHashKey(
				new String[]{newtableref.getName(), colName}), newfieldref);
		if (alias != null) {
			newfieldref.setReferenceName(alias);
			query.addFieldRef(alias, newfieldref);	
		}
		
		return newfieldref;
	}
	
	private GQTableRef findTable(SubQuery query, String identifier, String id) throws SQLException {
		
		GQTableRef ret = query.getTableRef(identifier);
		if (ret != null) {
			return ret;
		} 
		
		if (schemaValidation) {
			ArrayList tables = gs.findTable(identifier);
			if (tables != null) {
				// A single schema match maps to this query's reference by full SQL name, which is
				// null if the table is not in FROM. Several matches are ambiguous.
				if (tables.size() == 1) {
					ret = query.getTableRef(StringFunc.idHashKey(StringFunc.divideId(
							((AnnotatedSourceTable) tables.get(0)).getFullSQLTableName())));
					return ret;
				} else {
					throw new SQLException(UnityDriver.i18n.getString(
					"PTreeBuilderValidater.ErrorFieldAmbiguousMultipleTable") + id);
				}
			}
		}
		
		return null;
	}
	
	private boolean checkFunction(String identifier, SimpleNode identifiernode, SubQuery query) {
		GlobalFunction function = DatabaseMapping.getFunction(identifier, null);
		//check to see if it is a function without parameters (e.g. CURRENT_DATE)
		if (function != null && identifiernode != null) {
			// Only zero-parameter functions replace the identifier node, which is why callers then
			// return a null field reference.
			if(function.getNumParameters() == 0){
				// Replace the identifier node with a function node.
				ASTFunction functionNode = new ASTFunction(identifiernode.id);
				functionNode.setName(identifier);

				SimpleNode parent = (SimpleNode) identifiernode.jjtGetParent();
				functionNode.jjtSetParent(parent);
				if (parent != null) {
					parent.replaceChild(identifiernode, functionNode);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/*
	 * Search through any parent queries (correlated subqueries) until the
	 * reference is found.
	 * 
	 * It doesn't allow for SQ that have a prefix of a different SQ.
	 */
	private GQFieldRef findSubqueryRef(SubQuery query, String id, String[] divided, int from, 
			int to, SimpleNode identifiernode) throws SQLException {
		
		GQFieldRef fieldref = null;
		SubQuery parentsq = query.getParent();
		while (parentsq != null) {
			fieldref = findFieldDelimited(parentsq, divided, from, to);

			if (fieldref == null && divided.length > 1) {
				GQTableRef tableRef = findTableRef(parentsq, id, divided);
				if (tableRef != null) {
					// The field name is what follows the table prefix. Example: {t, c} with one
					// table component gives the key for "c".
					String fieldname = StringFunc.idHashKey(divided, tableRef.getNumComponents(), divided.length);
					AnnotatedSourceField sf = (AnnotatedSourceField) tableRef.getTable().getField(fieldname);
					if (sf == null) {
						String undelimited = StringFunc.idHashKey(new String[]
						                  {StringFunc.undelimitName(fieldname, '"')});
						sf = (AnnotatedSourceField) tableRef.getTable().getField(undelimited);
					}
					if (sf != null) {
						fieldref = new GQFieldRef(sf, fieldname, tableRef);
						//put back parent field refs
						String hashkey = StringFunc.idHashKey(divided);
						query.addFieldRef(hashkey, fieldref);
						query.addFieldRef(fieldname, fieldref);
						parentsq.addFieldRef(hashkey, fieldref);
						parentsq.addFieldRef(fieldname, fieldref);
					}
				}
			}
			
			// A match in any enclosing query marks this query correlated and caches the reference
			// here under its full name.
			if (fieldref != null) {
				query.setCorrelated(true);
				identifiernode.setReference(fieldref);
				query.addFieldRef(StringFunc.idHashKey(
						StringFunc.divideId(fieldref.getFullName())), fieldref);
				
				return fieldref;
			}
			parentsq = parentsq.getParent();
		}
		
		return fieldref;
	}
	
	private GQTableRef findTableRef(SubQuery query, String identifier, String[] divided) throws SQLException {

		// can still reconstruct correctly delimited name
		GQTableRef tableref = null;
		// Longer prefixes are tried first, leaving at least the last component as the field.
		// Example: {s, t, c} tries "s.t", then "s". numComponents records where the field part
		// starts for the caller.
		for (int i = divided.length - 2; i >= 0; i--) {
			tableref = findTable(query, StringFunc.idHashKey(divided, 0, i + 1), identifier);
			if (tableref != null) {
				tableref.setNumComponents(i + 1); 
				return tableref;
			}
			String[] deliminatedNames = StringFunc.generateDelimitedNames(divided, 0, i + 1);

			for (int j = 0; j < deliminatedNames.length && tableref == null; j++) {
				String name = deliminatedNames[j];
				tableref = findTable(query, name, identifier);
			}
			if (tableref != null) {
				tableref.setNumComponents(i+1);
				return tableref;
			} 
		}
		
		return null;
	}
	
	/*
	 * Don't do any schema validation of the field.
	 */
	private GQFieldRef checkFieldNoValidation(SubQuery query, String identifier, String[] divided,
			String alias, SimpleNode identifiernode) throws SQLException {
		
		GQTableRef tableref = null;
		String name = null;
		String tablename = null;

		if (checkFunction(identifier, identifiernode, query)) {
			return null;
		}
		
		// A single component is taken as a column of the first table reference.
		if (divided.length == 1) {
			name = divided[0];
			tableref = query.getFirstTableRef();
			tablename = tableref.getName();
		} else {					

			// this should find the first table reference, unless the db has been
			// already set.
			String firstDBRef = null;
			if (query.getFirstDatabaseRef() != null) {
				firstDBRef = query.getFirstDatabaseRef().getName();
			}
			// check if a database has already been specified
			int start = 0;
			// A leading component is only skipped as a database name when at least three
			// components exist and it matches the first database reference after delimiting both.
			if (divided.length > 2) {	
				String unique = StringFunc.delimitName(firstDBRef);
				if (StringFunc.delimitName(divided[0]).equals(unique)) {
					start = 1;
				}
			}
			
			// this case should catch "tablename.*" and "tablename.fieldname"
			// the differece in the catches is determined by check for a
			// table with the name specified
			// first check if the fieldname is delimited
			tablename = divided[start];
			tableref = query.getTableRef(StringFunc.idHashKey(
					new String[]{tablename}));
			if (tableref == null) {
				// tablename.*, check if it is delimited
				tableref = query.getTableRef(StringFunc
						.idHashKey(new String[] { firstDBRef, StringFunc.delimitName(tablename) }));
			}
			// When the next component names a known table, it is dropped from the field name.
			// Example: "t.a" with table t gives field "a". An unknown "x.a" keeps "x.a" as the
			// column name with a null table reference.
			if (tableref != null) {
				start++;
				tablename = tableref.getName();
			}
			StringBuilder result = new StringBuilder(50);
			result.append(divided[start]);
			
			for (int index = start + 1; index < divided.length; index++) {	
				result.append('.');
				result.append(divided[index]);
			}					
			name = result.toString();
		}

		AnnotatedSourceField sdField = new AnnotatedSourceField();
		sdField.setColumnName(name);
		
		GQFieldRef newfieldref = new GQFieldRef(sdField, name, tableref);
		if (tablename != null) {
			query.addFieldRef(StringFunc.idHashKey(new String[]{tablename, name}),
					newfieldref);
		}
		query.addFieldRef(StringFunc.idHashKey(new String[]{name}),newfieldref);
		identifiernode.setReference(newfieldref);
		
		return newfieldref;
	}
	
	/*
	 * Check the reference of a field.  If it is int and value of 2, then
	 * more than one subquery has a field with the same name as the field reference.
	 */
	private void validateSubqueryReference(GQFieldRef fieldref) throws SQLException {
		Object ref = fieldref.getReference();
		if (ref != null && ref instanceof Integer) {
			int value = ((Integer) ref).intValue();
			if (value == 2) {
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes") +
				fieldref.getName());
			}
		}
	}
	
	/**
	 * Resolution order: star, cache, no-validation path, delimited cache variants, table prefix,
	 * zero-argument function, schema, then enclosing queries.
	 */
	private GQFieldRef validateField(String identifier, SubQuery query, String alias,
				SimpleNode identifiernode) throws SQLException {

		GQFieldRef fieldref, newfieldref;

		String[] dividedIdentifier = StringFunc.divideId(identifier);
		if (dividedIdentifier[dividedIdentifier.length - 1].equals("*")) {
			validateStarIdentifier(identifiernode, dividedIdentifier, identifier, query);
			return null;
		}

		// check the cache to make sure we haven't seen that reference yet
		fieldref = query.getFieldRef(StringFunc.idHashKey(dividedIdentifier));
		if (fieldref != null) {
			validateSubqueryReference(fieldref);
			identifiernode.setReference(fieldref);
			return fieldref;
		}
		
		if (!schemaValidation) {
			return checkFieldNoValidation(query, identifier, dividedIdentifier, alias,
					identifiernode);
		}
		
		fieldref = findFieldDelimited(query, dividedIdentifier, 0, dividedIdentifier.length);
		if (fieldref != null) {
			validateSubqueryReference(fieldref);
			identifiernode.setReference(fieldref);
			return fieldref;
		}
		

		// can still reconstruct correctly delimited name
		GQTableRef tableref = findTableRef(query, identifier, dividedIdentifier);
		int numcomponents = 0;
		if (tableref == null) {
			if (checkFunction(identifier, identifiernode, query)) {
				return null;
			}

			// tableref not found, so search schema
			newfieldref = searchSchemaForField(query, identifier, dividedIdentifier, 
					identifiernode, alias);
			if (newfieldref == null) {
				
				// not found in schema, maybe subquery...search all parent queries
				newfieldref = findSubqueryRef(query, identifier, dividedIdentifier, 
						0, dividedIdentifier.length, identifiernode);						
			}
			if (newfieldref == null) {
				searchSchemaForField(query, identifier, dividedIdentifier, 
						identifiernode, alias);
				System.out.println(gs);
				throw new SQLException(UnityDriver.i18n.getString(
				"PTreeBuilderValidater.ErrorFieldNotValid") + identifier);
			}
		} else { // tableref != null
			/*
			 * more checks: tablename.field could also be schema.table outside
			 * the schema since already handle case tablename.field in schema
			 * before
			 */
			numcomponents = tableref.getNumComponents();
			
			// Example: "s.t.c" whose table matched two components looks up field "c" in that
			// table. The plain name is tried first, then its delimited form, then every delimited
			// combination.
			String name = StringFunc.idHashKey(dividedIdentifier, numcomponents,
					dividedIdentifier.length);
			AnnotatedSourceField sdField = (AnnotatedSourceField) tableref.getTable()
					.getField(name);
			if (sdField == null) {
				name = StringFunc.delimitName(name);
				sdField = (AnnotatedSourceField) tableref.getTable().getField(name);
			}
			if (sdField == null) {
				//case insensitive or sensitive both with double quote
				String[] delimitedNames = StringFunc.generateDelimitedNames(dividedIdentifier,	
						numcomponents, dividedIdentifier.length);
				for (int i = 0; i < delimitedNames.length; i++) {
					sdField = (AnnotatedSourceField) tableref.getTable().getField(delimitedNames[i]);
					if (sdField != null)
						break;
				}
				if (sdField == null) {
					throw new SQLException(UnityDriver.i18n.getString("Field") + identifier + ' ' +
					UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorFieldNotInTable") +
					tableref.getName());
				}
			}
			
			String fullName = sdField.getColumnName();
			// change the full name to alias if there is alias specify
			if (alias != null) fullName = alias;

			newfieldref = new GQFieldRef(sdField, fullName, tableref);
			query.addFieldRef(StringFunc.idHashKey(new String[]{fullName}), newfieldref);
			query.addFieldRef(StringFunc.idHashKey(dividedIdentifier, 0, dividedIdentifier.length)
					, newfieldref);
			query.addFieldRef(StringFunc.idHashKey(new String[]{tableref.getName(), fullName}), 
					newfieldref);
		} 
		
		validateSubqueryReference(newfieldref);
		identifiernode.setReference(newfieldref);	

		// With an alias, the caller gets a new bare reference under the alias name. The resolved
		// reference stays attached only to the parse node and the cache.
		if (alias != null) {
			newfieldref = new GQFieldRef(null, alias, null);
			query.addFieldRef(alias, newfieldref);
		}

		return newfieldref;
	}

	public void addAllFieldsForTables(HashMap<String, GQTableRef> aliastorefs, SubQuery query) 
	throws SQLException {
		// HashMap iteration order decides the order of output fields across several tables.
		for (String tableName : aliastorefs.keySet()) {
			GQTableRef tableref = aliastorefs.get(tableName);
			String tablename = tableref.getName();
			Iterator field_iterator = tableref.getTable().fieldIterator();
			while (field_iterator.hasNext()) {
				AnnotatedSourceField sourcefield = (AnnotatedSourceField) field_iterator.next();
				String output = (String)sourcefield.getProperty("output");
				// Fields whose "output" property is "false", in any case, are never expanded.
				if (output != null && output.equalsIgnoreCase("false")) {
					continue;
				}
				String fieldname = sourcefield.getColumnName();
				
				String hashkey = StringFunc.idHashKey(new String[]{tablename, fieldname});
				GQFieldRef fieldref = query.getFieldRef(hashkey);
				/** 
                 * subquery in from clause can be used with select *.  However, a subquery in
				 * from clause that is referenced by select * along with outer query columns 
				 * is the duplicate definition of table columns.
				 */ 
				if (processAsSubquery) {
					
					// In subquery mode, a field already in the output list is a duplicate column
					// and is rejected.
					if (query.getOutputFieldReferences().contains(fieldref)) {
						throw new SQLException(UnityDriver.i18n.getString(
						"PTreeBuilderValidater.ErrorFieldSubqueryMultipleTimes") +
						fieldname);
					}
				}
				if (fieldref == null) { // not in cache
					fieldref = new GQFieldRef(sourcefield, fieldname, tableref);
					query.addFieldRef(hashkey, fieldref);
				}
				query.addOutputFieldRef(fieldref);
			}
		}
	}

	/*
	 * Traverse the children of parent, validate their identifiers and add all new
	 * fieldrefs into the query
	 * 
	 * if error, throw an exception
	 */
	public void ValidateFields(SimpleNode parent, SubQuery query) throws SQLException {

		GQFieldRef ref = null;
		ArrayList<ParsedIdentifier> identifierList = new ArrayList<ParsedIdentifier>();
		for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
			SimpleNode node = (SimpleNode)parent.jjtGetChild(i);
			if (!(node instanceof ASTInto) && !(node instanceof ASTUnion)
					&& !(node instanceof ASTExcept) && !(node instanceof ASTIntersect)) {
				// The list is cleared per top-level child, so an alias only pairs with identifiers
				// from the same child.
				identifierList.clear();
				getIdentifiers(node, identifierList);
				for (int j = 0; j < identifierList.size(); j++) {
					ParsedIdentifier identifier = identifierList.get(j);
					// An As entry with no identifier before it is a computed column. It becomes a
					// reference named by the alias and linked to the last reference resolved in
					// this loop, so the order of identifierList matters.
					if (identifier.parseNode instanceof ASTAs) {
						GQFieldRef previous = ref;
						ref = new GQFieldRef(null, identifier.name, null);
						ref.setReference(previous);
						query.addFieldRef(StringFunc.idHashKey(new String[]{identifier.aliasName}), ref);
					} else {
						ref = validateField(identifier.name, query, identifier.aliasName,
							identifier.parseNode);
					}
				}
			}
		}
	}
	
	// Computes the output fields of a subquery in the from clause
	private void computeOutputFields(SimpleNode selectnode, SubQuery query) {
		SimpleNode child = null;
		for (int i = 0; i < selectnode.jjtGetNumChildren(); i++) {
			child = (SimpleNode)selectnode.jjtGetChild(i);
			if (child instanceof ASTAs) {
				continue;
			} else if (child.getReference() != null) {
				query.addOutputFieldRef((GQFieldRef)child.getReference());
			} else {
				String colname = "col" + (i + 1);
				if ((i + 1) < selectnode.jjtGetNumChildren() && selectnode.jjtGetChild(i + 1) instanceof ASTAs) {
					colname = selectnode.jjtGetChild(i + 1).jjtGetChild(0).toString().substring(12);
				} else {
					ASTAs aliasnode = new ASTAs(18);
					ASTMyID mynodeid = new ASTMyID(23);
					mynodeid.setName(colname);
					aliasnode.jjtAddChild(mynodeid, 0);
					// Inserting the As node shifts later children right, so the next iteration
					// lands on it and skips it as an alias. Example: an unnamed third item becomes
					// "col3" and gets an As sibling holding that name.
					selectnode.InsertChild(i + 1, aliasnode);
				}
				query.addOutputFieldRef(new GQFieldRef(null, colname, null));
			}
		}
	}
	
	/*
	 * Search AST tree rooted at parent for and return all the identifiers not in beginning of a
	 * fromclause or joinexpr (join condition will be regarded as a field so will need to 
	 * deal with this later on in the optimizer by looking at the GQJoinType related to it)
	 */
	private void getIdentifiers(SimpleNode parent, ArrayList<ParsedIdentifier> identifierList) {
		
		if (parent == null) {
			return;
		}
		
		String expr = parent.toString();
		String expr2 = expr.toLowerCase();
		SimpleNode parentnode = (SimpleNode) parent.jjtGetParent();
		// Table names in FROM and joins, table aliases, sort tokens and parameters are not field
		// identifiers. Double-quoted string nodes are collected as well as identifiers.
		if (!(parentnode instanceof ASTFrom) && !(parentnode instanceof ASTJoinExpr)
				&& !(parentnode.jjtGetParent() instanceof ASTFrom && parentnode instanceof ASTAs)
                && !(parentnode instanceof ASTAscToken)
                && !(parentnode instanceof ASTDscToken)
				&& !(parent instanceof ASTParam)
				&& (!(parentnode instanceof ASTSubquery) || parent instanceof ASTExprList) 
				&& (expr2.startsWith("identifier: ") || expr2.startsWith("string: \"") ))	 {			
			
			String name;
			if (expr2.startsWith("ident")) {
				name = expr.substring("Identifier: ".length(), expr.length());
			} else {
				name = expr.substring("String: ".length(), expr.length());
			}
			ParsedIdentifier identifier = new ParsedIdentifier();
			identifier.name = name;
			identifier.parseNode = parent;
			identifierList.add(identifier);
		}
		
		// Recursion stops at leaves and at As nodes, so alias names are never collected as fields.
		if (parent.jjtGetNumChildren() <= 0 || expr2.startsWith("as")) {
            return;
        }

		for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            
			// A subquery node is only descended into when its first child is an expression list.
			// Other subqueries resolve their own identifiers.
			if (!(parent instanceof ASTSubquery)
					|| ((parent instanceof ASTSubquery) && parent.jjtGetChild(0) instanceof ASTExprList)) {
				
				boolean inAs = false;
				SimpleNode child = (SimpleNode) parent.jjtGetChild(i);
				// An alias is attached to the identifier collected just before it when the
				// preceding sibling is an identifier. Otherwise the As node itself is recorded as
				// an entry whose name and alias are the alias.
				if (child instanceof ASTAs && !(parent instanceof ASTFrom) && !(parent instanceof ASTJoinExpr)) {
					inAs = true;
					String name = child.jjtGetChild(0).toString();
					if (name.toLowerCase().startsWith("identifier: ")) {
						name = name.substring("Identifier: ".length(), name.length());
						if (parent.jjtGetChild(i-1).toString().toLowerCase().contains("identifier:")) {
							if (identifierList.size() > 0) {
								identifierList.get(identifierList.size() - 1).aliasName = name;
							}
						} else {
							ParsedIdentifier identifier = new ParsedIdentifier();
							identifier.name = name;
							identifier.parseNode = child;
							identifier.aliasName = name;
							identifierList.add(identifier);
						}
					}
				}
				
				if (!inAs) {
					getIdentifiers((SimpleNode) parent.jjtGetChild(i), identifierList);
				}
			}
		}
	}
	
	public AnnotatedSourceTable parseTableIdentifier(SimpleNode tablenode) throws SQLException {

		String value = tablenode.toString().substring(12); // "identifier: ".length() = 12
		String divided[] = StringFunc.divideId(value);
		// With schema validation exactly one schema table must match. Without it a case-sensitive
		// placeholder table is made.
		AnnotatedSourceTable table = null;
		ArrayList tables = null;
		if (schemaValidation) {
			tables = gs.findTable(divided);
			if (tables == null || tables.size() == 0) throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorNonExistingTable") + value);
			if (tables.size() > 1) throw new SQLException(UnityDriver.i18n.getString(
			"PTreeBuilderValidater.ErrorAmbiguousTable") + value);
			table = (AnnotatedSourceTable) tables.get(0);
		} else {
			AnnotatedSourceDatabase sourceDB = this.database;
			if (this.database == null) {
				// The default database is created anew for each table when none was supplied.
				sourceDB = new AnnotatedSourceDatabase("\"DB\"", "", "", "", "", "", '"');
			}
			// strip the database name prefix if it matches the source database
			if (divided.length > 1 && 
					StringFunc.undelimitName(sourceDB.getDatabaseName(), '"').equals(
					StringFunc.undelimitName(divided[0], '"'))) {
				value = value.substring(value.indexOf('.') + 1);
			}
			table = new AnnotatedSourceTable(null, null, value, null, 
					new HashMap<String, SourceField>(), null);
			table.setCaseSensitive(true);
			table.setParentDatabase(sourceDB);
		}
		return table;
	}
}
