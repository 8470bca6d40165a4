package unity.engine;

import java.sql.SQLException;
import java.util.Properties;

import unity.annotation.SourceDatabase;
import unity.query.GlobalCommand;

/**
 * A connection of a web-source driver to its server. Statements, metadata and result sets talk to
 * the server through it; rows of a query are pulled one at a time by statement id.
 */
public interface IServerConnection
{
    /**
     * Connects to the server and loads or builds its schema.
     *
     * @param properties connection properties (user, password, schema, ...)
     * @throws SQLException if the connection fails
     */
    void connect(Properties properties) throws SQLException;

    /**
     * Reads the next row of the query run by the given statement.
     *
     * @param statementId id of the statement that ran the query
     * @param t tuple the row is placed in
     * @return false when there are no more rows
     * @throws SQLException if reading fails
     */
    boolean next(long statementId, Tuple t) throws SQLException;

    /**
     * Reads the row at a given position of the query run by the given statement.
     *
     * @param statementId id of the statement that ran the query
     * @param index row position
     * @param t tuple the row is placed in
     * @return false if the row is not available
     * @throws SQLException if reading fails
     */
    boolean get(long statementId, int index, Tuple t) throws SQLException;

    /**
     * Returns the position of the last row of the query run by the given statement.
     *
     * @param statementId id of the statement that ran the query
     * @return position of the last row
     * @throws SQLException if it cannot be determined
     */
    int getLast(long statementId) throws SQLException;

    /**
     * Closes the connection to the server.
     *
     * @throws SQLException if closing fails
     */
    void close() throws SQLException;

    /**
     * Releases the query state of a statement.
     *
     * @param statementId id of the statement
     * @throws SQLException if closing fails
     */
    void closeStatement(long statementId) throws SQLException;

    /**
     * Returns the user name of the connection.
     *
     * @return user name
     */
    String getUserName();

    /**
     * Returns the connection properties.
     *
     * @return properties
     */
    Properties getProperties();

    /**
     * Returns the source database (schema) of the server.
     *
     * @return source database
     */
    SourceDatabase getDatabase();

    /**
     * Sets the fetch size and direction for results.
     *
     * @param rows number of rows to fetch at a time
     * @param direction fetch direction
     */
    void setFetchSize(int rows, int direction);

    /**
     * Returns the command (parsed query) last run by the given statement.
     *
     * @param statementId id of the statement
     * @return the command, or null if the statement has none
     * @throws SQLException if it cannot be returned
     */
    GlobalCommand getCommand(long statementId) throws SQLException;
}
