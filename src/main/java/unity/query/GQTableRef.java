/*
 * Describes a table as one query uses it and carries the state that later stages attach to it.
 * This includes the logical tree node that reads it, the optimizer position and hypergraph node,
 * the SubQuery of a derived table, and the list of field references that GQFieldRef's constructor
 * fills. getLocalName turns the table back into FROM text for the source, either as a native query
 * in parentheses or as its SQL name with an optional alias. createTemporaryTableRef builds the
 * table of a derived result, which has no database.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringJoiner;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;

/**
 * A reference from a query to a table: a table of a source database, or a table that a subquery
 * in the FROM clause derives. The name is the one the query uses for the table: its alias, or
 * else its SQL name.
 */
public class GQTableRef implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The table */
    private AnnotatedSourceTable table;

    /** The name of the table in the query */
    private String name;

    /** The alias given to the table, or null */
    private String aliasName;

    /** The database the table belongs to; null for a derived table */
    private GQDatabaseRef parentDB;

    /** The node of the logical query tree that reads the table */
    private LQNode node;

    /** The SubQuery of a derived table */
    private Object reference;

    /** The number of leading identifier components that name this table */
    private int numComponents;

    /** The position of the table in the optimizer's table sets */
    private int position;

    /** The node of the table in the join hypergraph */
    private HGNode hgNode;

    /** The field references of this table, one for each field */
    private ArrayList<GQFieldRef> fieldRefs = new ArrayList<GQFieldRef>();

    /**
     * Creates a reference to a table.
     *
     * @param table the table
     * @param name the name of the table in the query
     * @param alias the alias given to the table, or null
     * @param parentDB the database the table belongs to
     */
    public GQTableRef(AnnotatedSourceTable table, String name, String alias, GQDatabaseRef parentDB) {
        this.table = table;
        this.name = name;
        this.aliasName = alias;
        // A null parentDB marks a derived table; getLocalName then skips the native-query form.
        this.parentDB = parentDB;
    }

    /**
     * Creates a reference to a new table of no database, for the result of a subquery.
     *
     * @param name the name of the table
     * @param alias the alias given to the table, or null
     * @return the table reference
     */
    public static GQTableRef createTemporaryTableRef(String name, String alias) {
        // The new table has only its name and an empty field map, and the reference gets a null
        // parentDB, so getLocalName gives the plain SQL name form.
        AnnotatedSourceTable table = new AnnotatedSourceTable(null, null, name, null,
            new HashMap<String, SourceField>(), null);

        return new GQTableRef(table, name, alias, null);
    }

    /**
     * @return the table
     */
    public AnnotatedSourceTable getTable() {
        return table;
    }

    /**
     * @return the name of the table in the query
     */
    public String getName() {
        return name;
    }

    /**
     * @return the alias given to the table, or null
     */
    public String getAliasName() {
        return aliasName;
    }

    /**
     * Returns the table as the FROM clause of its source's SQL names it: its SQL name, followed by
     * its alias if it has one. Field references qualify their columns with the same name.
     *
     * @return the table text for SQL on the source
     */
    public String getLocalName() {
        // A table that has a database reference but no parent database of its own is a native
        // query; a derived table, with a null parentDB, never takes this branch.
        if (parentDB != null && table.getParentDatabase() == null) {
            // a native query in FROM (np): its SQL text, named as the query names it, with the
            // columns of its attribute list
            StringJoiner columns = new StringJoiner(", ", " (", ")").setEmptyValue("");
            // setEmptyValue("") drops the parentheses when there are no fields; with name q and
            // columns a and b, the result is the text in parentheses followed by q (a, b).
            for (Iterator<AnnotatedSourceField> it = table.fieldIterator(); it.hasNext();) {
                columns.add(it.next().getUnitySQLColumnName());
            }
            return '(' + table.getTableName() + ") " + name + columns;
        }
        if (aliasName == null) {
            // Example: a table named emp prints as emp, and with alias e the next line gives emp
            // e.
            return table.getFullSQLTableName();
        }

        return table.getFullSQLTableName() + ' ' + aliasName;
    }

    /**
     * @return the database the table belongs to, null for a derived table
     */
    public GQDatabaseRef getParentDB() {
        return parentDB;
    }

    /**
     * @return the node of the logical query tree that reads the table
     */
    public LQNode getNode() {
        return node;
    }

    /**
     * @param node the node of the logical query tree that reads the table
     */
    public void setNode(LQNode node) {
        this.node = node;
    }

    /**
     * @return true if the table is derived by a subquery
     */
    public boolean isSubquery() {
        // Only a SubQuery reference counts; null or any other object means the table is not
        // derived.
        return reference instanceof SubQuery;
    }

    /**
     * @return the SubQuery of a derived table
     */
    public Object getReference() {
        return reference;
    }

    /**
     * @param reference the SubQuery of a derived table
     */
    public void setReference(Object reference) {
        this.reference = reference;
    }

    /**
     * @return the number of leading identifier components that name this table
     */
    public int getNumComponents() {
        return numComponents;
    }

    /**
     * @param numComponents the number of leading identifier components that name this table
     */
    public void setNumComponents(int numComponents) {
        this.numComponents = numComponents;
    }

    /**
     * @return the position of the table in the optimizer's table sets
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param position the position of the table in the optimizer's table sets
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @return the node of the table in the join hypergraph
     */
    public HGNode getHGNode() {
        return hgNode;
    }

    /**
     * @param hgNode the node of the table in the join hypergraph
     */
    void setHGNode(HGNode hgNode) {
        // Package-private, so only classes in this package attach the hypergraph node.
        this.hgNode = hgNode;
    }

    /**
     * @return the field references of this table, one for each field
     */
    public ArrayList<GQFieldRef> getFieldRefs() {
        // Returns the list itself, not a copy; GQFieldRef's constructor adds to it, so it grows as
        // references are created.
        return fieldRefs;
    }
}
