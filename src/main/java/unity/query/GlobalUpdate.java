/*
 * Holds the parsed form of a statement that changes data: a type code, the target database, the
 * block whose logical tree root is the statement's node, and an optional query that gives rows.
 * SQL is generated from that root on each call and never stored, so the plan must be set first,
 * and parameter values bound in the meantime appear in the text. generateBaseSQL and
 * generateConditionSQL give the leading pieces that a caller completes with values when it changes
 * rows one at a time.
 */
package unity.query;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * An INSERT, UPSERT, UPDATE, DELETE, CREATE or DROP statement after parsing. Its plan holds the
 * statement's node, which writes the SQL for the target database when asked, so that parameter
 * values bound after parsing reach the SQL. A statement whose rows come from a query (a global
 * subquery) runs that query through the engine and then changes the target row by row.
 */
public class GlobalUpdate extends GlobalCommand
{
    private static final long serialVersionUID = 1L;

    /**
     * The kind of statement: 20 delete, 21 update, 22 insert, 25 upsert, 50 create view, 51
     * create index, 60 drop table, 61 drop index
     */
    private int type;

    /** The block that holds the statement's node */
    private SubQuery plan;

    /** The database the statement changes */
    private AnnotatedSourceDatabase database;

    /** The query whose results the statement uses */
    private GlobalQuery subQuery;

    /** True if the query the statement uses is run by the engine */
    private boolean hasGlobalSubQuery;

    /** The statement text */
    private String statement;

    /**
     * @return the kind of statement
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type the kind of statement
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * @return the block that holds the statement's node
     */
    public SubQuery getPlan()
    {
        return plan;
    }

    /**
     * @param plan the block that holds the statement's node
     */
    public void setPlan(SubQuery plan)
    {
        this.plan = plan;
    }

    /**
     * @return the database the statement changes, or null
     */
    public AnnotatedSourceDatabase getDatabase()
    {
        return database;
    }

    /**
     * @param database the database the statement changes
     */
    public void setDatabase(AnnotatedSourceDatabase database)
    {
        this.database = database;
    }

    /**
     * @param query the query whose results the statement uses
     */
    public void addSubQuery(GlobalQuery query)
    {
        // Replaces any query set earlier; a statement keeps only one.
        subQuery = query;
    }

    /**
     * @return the query whose results the statement uses
     */
    public GlobalQuery getSubQuery()
    {
        return subQuery;
    }

    /**
     * @return true if the query the statement uses is run by the engine
     */
    public boolean hasGlobalSubQuery()
    {
        return hasGlobalSubQuery;
    }

    /**
     * @param global true if the query the statement uses is run by the engine
     */
    public void setHasGlobalSubQuery(boolean global)
    {
        hasGlobalSubQuery = global;
    }

    /**
     * Decides how an INSERT takes its rows from a query: the engine runs the query and inserts
     * its rows, so that they may come from any source, the target's included.
     */
    public void checkGlobalQuery()
    {
        // Always chooses execution by the engine; neither the query nor the target is examined.
        hasGlobalSubQuery = true;
    }

    /**
     * @return the statement text
     */
    public String getStatement()
    {
        return statement;
    }

    /**
     * @param statement the statement text
     */
    public void setStatement(String statement)
    {
        this.statement = statement;
    }

    /**
     * @return the SQL of the whole statement for the target database
     */
    public String getSqlStmt()
    {
        // Generated again on every call; the plan and its logical tree must be set first, or this
        // throws NullPointerException.
        return plan.getLogicalQueryTree().getRoot().generateSQL();
    }

    /**
     * @return the start of an INSERT ("INSERT INTO t (c1, c2)"), DELETE ("DELETE FROM t") or
     *         UPDATE ("UPDATE t SET ") for the target database, to which the values are added
     */
    public String generateBaseSQL()
    {
        LQNode root = plan.getLogicalQueryTree().getRoot();

        // The root's class must match the type: code 22 needs an LQInsertNode and 20 an
        // LQDeleteNode, and every other code takes the update branch, so its root must be an
        // LQUpdateNode or the cast fails.
        switch (type)
        {
            case 22:
                return ((LQInsertNode) root).generateBaseSQL();
            case 20:
                return ((LQDeleteNode) root).generateBaseSQL();
            default:
                return ((LQUpdateNode) root).generateBaseSQL();
        }
    }

    /**
     * @return the condition of a DELETE up to the opening of its value list ("k IN (")
     */
    public String generateConditionSQL()
    {
        // Only for DELETE: the root must be an LQDeleteNode, and the caller completes the value
        // list.
        return ((LQDeleteNode) plan.getLogicalQueryTree().getRoot()).generateConditionSQL();
    }
}
