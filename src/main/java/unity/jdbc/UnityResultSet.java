/*
 * Presents the rows of a planned query as a JDBC result set. The constructor takes the query's
 * execution tree, initialises it and builds the column metadata from the output relation. Each row
 * is then filled by fetchNext from the tree's root. close shuts the tree down before the base
 * class closes.
 */
package unity.jdbc;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.generic.jdbc.ResultSetMetaDataImpl;
import unity.operators.Operator;
import unity.query.GlobalQuery;

/**
 * The result of a query run by the virtual database: its rows are pulled from the root of the
 * query's execution tree, and its columns are the query's output relation. As for every result
 * set of the drivers, the trial version delivers at most UnityDriver.getMaxResults() rows.
 */
public class UnityResultSet extends ResultSetImpl {

    /** Root of the execution tree producing the rows. */
    private Operator root;

    /**
     * Creates the result set of an executed query. The execution tree is initialised here, which
     * waits for the local queries of the sources to deliver their results.
     *
     * @param stmt the statement that ran the query
     * @param query the planned query
     * @param resultSetType the result set type
     * @throws SQLException if the execution tree cannot be initialised
     */
    public UnityResultSet(UnityStatement stmt, GlobalQuery query, int resultSetType) throws SQLException {
        root = query.getExecutionTree();
        root.init();
        relation = query.getOutputRelation();
        // The metadata and the current row are both built from the output relation, so the
        // relation has to be set first.
        meta = new ResultSetMetaDataImpl(relation);
        columnHeaders = meta.getColumnHeaders();
        this.stmt = stmt;
        cursor = 0;
        currentRow = new Tuple(relation);
        _resultSetType = resultSetType;
    }

    protected boolean fetchNext(Tuple t) throws SQLException {
        return root.next(t);
    }

    /**
     * Closes the result set and its execution tree, which closes the statements on the sources.
     */
    public void close() throws SQLException {
        // The guard keeps a second close from closing the execution tree again; the base close
        // still runs every time.
        if (!isClosed()) {
            root.close();
        }
        super.close();
    }
}
