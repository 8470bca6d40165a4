/*
 * Streams a query's rows from a server connection. The constructor stores the connection and the
 * statement id, and setRelation should be called before rows are read. Each call to next asks the
 * connection to fill the caller's tuple for that statement, then stamps the tuple with the stored
 * relation. No row is buffered here, so one tuple can be refilled row after row.
 */
package unity.engine;

import java.sql.SQLException;

/**
 * The rows of a web-source driver's result set. Rows are pulled from the server connection one at
 * a time by the id of the statement that ran the query. The rows are not kept here: a scrollable
 * result set keeps the rows it has read itself.
 */
public class TableData
{
    private IServerConnection connection;
    private long statementId;
    private Relation relation;

    /**
     * Creates the rows of a query.
     *
     * @param conn server connection the rows come from
     * @param scrollable true if the result set reading the rows is scrollable (it keeps the rows)
     * @param statementId id of the statement that ran the query
     */
    public TableData(IServerConnection conn, boolean scrollable, long statementId)
    {
        connection = conn;
        this.statementId = statementId;
    }

    /**
     * Sets the relation describing the rows.
     *
     * @param r the relation
     */
    public void setRelation(Relation r)
    {
        relation = r;
    }

    /**
     * Reads the next row from the server into a tuple. The server may reuse the tuple's value
     * array for the next row, so a caller keeping rows must keep copies of the values.
     *
     * @param t tuple the row is placed in
     * @return false when there are no more rows
     * @throws SQLException if reading from the server fails
     */
    public boolean next(Tuple t) throws SQLException
    {
        if (!connection.next(statementId, t))
            return false;
        // The relation is set only after a successful fetch, so at the end of the rows the tuple
        // keeps whatever relation it already had.
        t.setRelation(relation);
        return true;
    }
}
