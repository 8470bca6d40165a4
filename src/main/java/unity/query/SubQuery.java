/*
 * Acts as the symbol table and per-block state of one SELECT. Names resolved while parsing go into
 * three maps keyed by hash key (fields, tables, databases); the table and database maps keep
 * insertion order, so "first" lookups and filters follow the order references were added. Later
 * stages attach the logical tree, the nodes where local queries are cut and, for subquery
 * expressions, the outer operator and outer row used during execution. merge folds another block's
 * names into this one without overwriting existing keys.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import unity.annotation.AnnotatedSourceField;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.parser.SimpleNode;

/**
 * One SELECT block of a query: the names it can use (fields, tables and databases, by hash key),
 * its output fields, its logical query tree and the local queries that the optimizer cuts from
 * it. A subquery in an expression also keeps what its execution needs: its local queries, the
 * operator of the query around it and that query's current row.
 */
public class SubQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Field references by hash key */
    private HashMap<String, GQFieldRef> fieldRefs = new HashMap<String, GQFieldRef>();

    /** Table references by hash key, in the order they were added */
    private LinkedHashMap<String, GQTableRef> tableRefs = new LinkedHashMap<String, GQTableRef>();

    /** Database references by hash key, in the order they were added */
    private LinkedHashMap<String, GQDatabaseRef> dbRefs = new LinkedHashMap<String, GQDatabaseRef>();

    /** The fields this block outputs, when it is a subquery */
    private ArrayList<GQFieldRef> outputFieldRefs = new ArrayList<GQFieldRef>();

    /** The block this one is nested in, or null */
    private SubQuery parent;

    /** True if this block refers to fields of the block it is nested in */
    private boolean correlated;

    /** 0 for no joins in the FROM clause, 1 for joins, 2 for outer joins */
    private int outerJoins;

    /** The root of the parse tree of this block */
    private transient SimpleNode parseNodeRoot;

    /** The logical query tree of this block */
    private LQTree logicalQueryTree;

    /** The nodes of the tree below which local queries are cut */
    private ArrayList<LQNode> localQueryNodes;

    /** The local queries of a subquery expression */
    private ArrayList<LocalQuery> localQueries = new ArrayList<LocalQuery>();

    /** The operator of the query around a subquery expression */
    private Operator operator;

    /** The global query this block belongs to */
    private GlobalQuery globalQuery;

    /** The current row of the query around a correlated subquery expression */
    private transient Tuple outerTuple;

    /** True if a view's column list renames the fields this derived table outputs */
    private boolean renamed;

    /**
     * Creates an empty block.
     */
    public SubQuery() {
    }

    /**
     * @param key the hash key of the field
     * @param fieldRef the field reference
     */
    public void addFieldRef(String key, GQFieldRef fieldRef) {
        // A key already present is overwritten by the new reference.
        fieldRefs.put(key, fieldRef);
    }

    /**
     * @param key the hash key of the field
     * @return the field reference, or null
     */
    public GQFieldRef getFieldRef(String key) {
        return fieldRefs.get(key);
    }

    /**
     * @return the field references by hash key
     */
    public HashMap<String, GQFieldRef> getFieldRefs() {
        // The map itself is returned, so changes through it affect this block.
        return fieldRefs;
    }

    /**
     * @return the number of field hash keys
     */
    public int getNumFieldRef() {
        return fieldRefs.size();
    }

    /**
     * @param key the hash key of the table
     * @param tableRef the table reference
     */
    public void addTableRef(String key, GQTableRef tableRef) {
        // Re-adding an existing key replaces the reference but keeps its original position in
        // iteration order.
        tableRefs.put(key, tableRef);
    }

    /**
     * @param key the hash key of the table
     * @return the table reference, or null
     */
    public GQTableRef getTableRef(String key) {
        return tableRefs.get(key);
    }

    /**
     * @param dbRef a database reference
     * @return the first table of that database, or null
     */
    public GQTableRef getTableRef(GQDatabaseRef dbRef) {
        // Scans in insertion order and returns on the first table whose parent database equals
        // dbRef, so later tables of the same database are never returned here.
        for (GQTableRef tableRef : tableRefs.values()) {
            if (dbRef.equals(tableRef.getParentDB())) {
                return tableRef;
            }
        }

        return null;
    }

    /**
     * @return the table references by hash key, in the order they were added
     */
    public HashMap<String, GQTableRef> getTableRefs() {
        // The map is a LinkedHashMap, so iterating the returned HashMap still follows insertion
        // order; it is the live map, not a copy.
        return tableRefs;
    }

    /**
     * @return the number of table references
     */
    public int getNumTableRef() {
        return tableRefs.size();
    }

    /**
     * @return the first table reference added, or null
     */
    public GQTableRef getFirstTableRef() {
        // Null for an empty block; otherwise the earliest table added, even if its key was later
        // re-put.
        return tableRefs.isEmpty() ? null : tableRefs.values().iterator().next();
    }

    /**
     * @param dbRef a database reference
     * @return the table references of that database by hash key
     */
    public HashMap<String, GQTableRef> filterTableRefsByDB(GQDatabaseRef dbRef) {
        // The result is a LinkedHashMap too, keeping this block's order: tables a (db1), b (db2),
        // c (db1) filtered by db1 give {a, c}.
        HashMap<String, GQTableRef> result = new LinkedHashMap<String, GQTableRef>();

        for (String key : tableRefs.keySet()) {
            if (dbRef.equals(tableRefs.get(key).getParentDB())) {
                result.put(key, tableRefs.get(key));
            }
        }

        return result;
    }

    /**
     * Finds which of the given schema fields belong to the tables of this block.
     *
     * @param fields schema fields with the name looked for, or null
     * @return the number of matches (an Integer; more than one when the name is ambiguous), then
     *         the table reference and the field of the first match (null if none)
     */
    public ArrayList<Object> findFieldWithTableRefs(ArrayList<AnnotatedSourceField> fields) {
        // Every pair of a candidate field and a table reference whose schema table is that field's
        // parent table, compared by identity, counts once; a table referenced twice, such as a
        // self-join under aliases t1 and t2, yields a count of 2 for one field, marking the name
        // ambiguous, and t1 with the field is reported.
        int count = 0;
        GQTableRef foundTable = null;
        AnnotatedSourceField foundField = null;

        if (fields != null) {
            for (AnnotatedSourceField field : fields) {
                for (GQTableRef tableRef : tableRefs.values()) {
                    if (tableRef.getTable() == field.getParentTable()) {
                        // The post-increment records only the first match; later matches just
                        // raise the count.
                        if (count++ == 0) {
                            foundTable = tableRef;
                            foundField = field;
                        }
                    }
                }
            }
        }

        // Callers read position 0 as an Integer, then positions 1 and 2; with no match or null
        // fields the result is [0, null, null].
        ArrayList<Object> result = new ArrayList<Object>(3);
        result.add(Integer.valueOf(count));
        result.add(foundTable);
        result.add(foundField);

        return result;
    }

    /**
     * @param key the hash key of the database
     * @param dbRef the database reference
     */
    public void addDatabaseRef(String key, GQDatabaseRef dbRef) {
        dbRefs.put(key, dbRef);
    }

    /**
     * @param refs database references by hash key
     */
    public void addDatabaseRefs(HashMap<String, GQDatabaseRef> refs) {
        // Unlike merge, putAll overwrites keys this block already has; new keys are appended in
        // the order refs iterates them.
        dbRefs.putAll(refs);
    }

    /**
     * @param key the hash key of the database
     * @return the database reference, or null
     */
    public GQDatabaseRef getDBRef(String key) {
        return dbRefs.get(key);
    }

    /**
     * @return the database references by hash key, in the order they were added
     */
    public HashMap<String, GQDatabaseRef> getDBRefs() {
        return dbRefs;
    }

    /**
     * @return the number of databases this block uses
     */
    public int getNumDBRef() {
        // Counts keys, so one database added under two hash keys counts twice.
        return dbRefs.size();
    }

    /**
     * @return the first database reference added, or null
     */
    public GQDatabaseRef getFirstDatabaseRef() {
        // Null when no database has been added; otherwise the earliest by insertion.
        return dbRefs.isEmpty() ? null : dbRefs.values().iterator().next();
    }

    /**
     * @param fieldRef a field this block outputs
     */
    public void addOutputFieldRef(GQFieldRef fieldRef) {
        outputFieldRefs.add(fieldRef);
    }

    /**
     * @return the fields this block outputs
     */
    public ArrayList<GQFieldRef> getOutputFieldReferences() {
        // The live list; LQSubQueryNode reads it by position to name the derived table's columns.
        return outputFieldRefs;
    }

    /**
     * @param fields the fields this block outputs
     */
    public void setOutputFieldReferences(ArrayList<GQFieldRef> fields) {
        // Replaces the list reference; the argument is kept, not copied, so later changes to it
        // show here.
        outputFieldRefs = fields;
    }

    /**
     * @return the block this one is nested in, or null
     */
    public SubQuery getParent() {
        return parent;
    }

    /**
     * @param parent the block this one is nested in
     */
    public void setParent(SubQuery parent) {
        this.parent = parent;
    }

    /**
     * @return true if this block is nested in another
     */
    public boolean hasParent() {
        return parent != null;
    }

    /**
     * @return true if this block refers to fields of the block it is nested in
     */
    public boolean isCorrelated() {
        return correlated;
    }

    /**
     * @param correlated true if this block refers to fields of the block it is nested in
     */
    public void setCorrelated(boolean correlated) {
        this.correlated = correlated;
    }

    /**
     * Takes in the names of a block that joins this one in a set operation executed by one
     * database; names this block already has keep their meaning.
     *
     * @param sq the other block
     */
    public void merge(SubQuery sq) {
        // putIfAbsent keeps this block's reference wherever both blocks use a key; keys new to
        // this block are appended after its own in the linked maps.
        sq.fieldRefs.forEach(fieldRefs::putIfAbsent);
        sq.tableRefs.forEach(tableRefs::putIfAbsent);
        sq.dbRefs.forEach(dbRefs::putIfAbsent);
        // The merged block is correlated if either was and keeps the higher join level, so 1 and 2
        // give 2; output fields, the tree, the parent and execution state are not merged.
        correlated |= sq.correlated;
        outerJoins = Math.max(outerJoins, sq.outerJoins);
    }

    /** @return true if a view's column list renames the fields this derived table outputs */
    public boolean isRenamed() {
        // Read by LQSubQueryNode.generateSQL to decide whether to emit a column list after the
        // alias.
        return renamed;
    }

    /** @param renamed true if a view's column list renames the fields this derived table outputs */
    public void setRenamed(boolean renamed) {
        this.renamed = renamed;
    }

    /**
     * @param root the root of the parse tree of this block
     */
    public void setParseNodeRoot(SimpleNode root) {
        // The field is transient, so a deserialized block has no parse tree.
        parseNodeRoot = root;
    }

    /**
     * @return 0 for no joins in the FROM clause, 1 for joins, 2 for outer joins
     */
    public int getOuterJoins() {
        return outerJoins;
    }

    /**
     * @param outerJoins 0 for no joins in the FROM clause, 1 for joins, 2 for outer joins
     */
    public void setOuterJoins(int outerJoins) {
        this.outerJoins = outerJoins;
    }

    /**
     * @return the logical query tree of this block
     */
    public LQTree getLogicalQueryTree() {
        return logicalQueryTree;
    }

    /**
     * @param tree the logical query tree of this block
     */
    public void setLogicalQueryTree(LQTree tree) {
        logicalQueryTree = tree;
    }

    /**
     * @return the nodes of the tree below which local queries are cut (the list is kept, not
     *         copied)
     */
    public ArrayList<LQNode> getLocalQueryNodes() {
        return localQueryNodes;
    }

    /**
     * @param nodes the nodes of the tree below which local queries are cut
     */
    public void setLocalQueryNodes(ArrayList<LQNode> nodes) {
        localQueryNodes = nodes;
    }

    /**
     * @return the local queries of a subquery expression (the list is kept, not copied)
     */
    public ArrayList<LocalQuery> getLocalQueries() {
        return localQueries;
    }

    /**
     * @param queries the list that receives the local queries of a subquery expression
     */
    public void setLocalQueries(ArrayList<LocalQuery> queries) {
        // The given list replaces the current one, so local queries added later through
        // getLocalQueries land in the caller's list.
        localQueries = queries;
    }

    /**
     * @return the number of local queries cut from this block
     */
    public int numLocalQueries() {
        // Counts the cut nodes, not the localQueries list, and is 0 before setLocalQueryNodes has
        // been called.
        return (localQueryNodes == null) ? 0 : localQueryNodes.size();
    }

    /**
     * @return the operator of the query around a subquery expression
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * @param operator the operator of the query around a subquery expression
     */
    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    /**
     * @param query the global query this block belongs to
     */
    public void setGlobalQuery(GlobalQuery query) {
        globalQuery = query;
    }

    /**
     * @return the current row of the query around a correlated subquery expression
     */
    public Tuple getOuterTuple() {
        return outerTuple;
    }

    /**
     * @param tuple the current row of the query around a correlated subquery expression
     */
    public void setOuterTuple(Tuple tuple) {
        // Replaced for each outer row; being transient, it is not kept across serialization.
        outerTuple = tuple;
    }
}
