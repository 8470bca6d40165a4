/*
 * Adapts LocalQuery.execute to Runnable so a source statement can run concurrently, turning any
 * exception into a message stored on the local query.
 */
package unity.query;

/**
 * Executes a local query on a thread of its own, over the connection of its global query. A
 * failure is recorded on the local query, where the scan waiting for its result reports it.
 */
public class QueryThread implements Runnable {

    /** The local query to execute */
    private LocalQuery localQuery;

    /** The global query that holds the connection */
    private GlobalQuery globalQuery;

    /**
     * @param localQuery the local query to execute
     * @param globalQuery the global query that holds the connection
     */
    public QueryThread(LocalQuery localQuery, GlobalQuery globalQuery) {
        this.localQuery = localQuery;
        this.globalQuery = globalQuery;
    }

    /**
     * Executes the local query.
     */
    public void run() {
        try {
            // The connection is fetched from the global query when the thread runs, not when it is
            // constructed.
            localQuery.execute(globalQuery.getConnection());
        } catch (Exception e) {
            // e.toString() keeps the exception's class name and message; Errors are not caught and
            // end the thread.
            localQuery.errorMessage = e.toString();
        }
    }
}
