/*
 * Prepares a select once, at construction, by parsing it against the connection's schema. It then
 * binds parameters into the parsed command and runs the command through the server connection
 * under this statement's id. Every value setter goes through set, which records the value with an
 * SQL type. Stream, LOB, array and other object setters throw a not-supported error. Text that is
 * not a select reaches the server only through executeUpdate.
 */
package mongodb.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import mongodb.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;

/**
 * Only text that starts with "select", after trimming and in any case, is parsed. For any other
 * text command stays null, the parameter setters do nothing and execute returns false.
 */
public class MongoPreparedStatement extends MongoStatement implements PreparedStatement {
	/**
	 * Kept unchanged so executeUpdate can pass the text to the inherited executeUpdate(String).
	 */
	protected String originalQueryString;
	/**
	 * Parsed once here and reused for every run with newly bound parameters.
	 */
	protected GlobalCommand command;

	public MongoPreparedStatement(MongoConnection conn, IServerConnection server, int resultSetType,
			int resultSetConcurrency, String queryString) throws SQLException {
		super(conn, server, resultSetType, resultSetConcurrency);
		originalQueryString = queryString;
		// Trimming and lowercasing serve only this test; the untrimmed text is what gets parsed. A
		// select that fails to parse makes the constructor throw.
		if (queryString.toLowerCase().trim().startsWith("select")) {
			// The cast needs server to be a ServerConnection; any other IServerConnection makes
			// construction fail with a ClassCastException.
			command = ((ServerConnection) server).parseQuery(queryString);
		}
	}

	/**
	 * Binds a value of the given SQL type; null binds a typed null.
	 */
	private void set(int parameterIndex, Object x, int sqlType) throws SQLException {
		// Binding does nothing when no select was parsed, so setters on other statements never
		// fail.
		if (command == null) {
			return;
		}
		if (x == null) {
			// setParameterNull keeps the SQL type alongside the null.
			command.setParameterNull(parameterIndex, sqlType);
		} else {
			command.setParameter(parameterIndex, x, sqlType);
		}
	}

	private SQLException notSupported() {
		return new SQLException(resources.getString("notsupportedError"));
	}

	public ResultSet executeQuery() throws SQLException {
		// The previous result set is closed before the query runs again, so the statement has at
		// most one open result.
		if (_results != null) {
			_results.close();
		}
		// executePreparedQuery closes this statement id's earlier operator and registers the new
		// one, so the result set reads its rows through this statement's id.
		_results = ((ServerConnection) con).executePreparedQuery((GlobalQuery) command, _resultSetType, this);
		return _results;
	}

	/**
	 * Returns true only when a parsed select ran and produced a result set.
	 */
	public boolean execute() throws SQLException {
		if (command == null) {
			return false;
		}
		// executeQuery stores the result in _results; only the flag is returned.
		executeQuery();
		return true;
	}

	public int executeUpdate() throws SQLException {
		// Passes the whole original text to the plain statement's executeUpdate, whatever its
		// kind; parameters bound here play no part in it.
		return executeUpdate(originalQueryString);
	}

	public void clearParameters() throws SQLException {
		// Does nothing for an unparsed statement.
		if (command != null) {
			command.clearParameters();
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Always null, so column information has to come from the result set after execution.
		return null;
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	public void addBatch() throws SQLException {
		throw notSupported();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		set(parameterIndex, null, sqlType);
	}

	/**
	 * typeName is ignored; only the SQL type is recorded.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		set(parameterIndex, null, sqlType);
	}

	/**
	 * Primitive values are boxed on their way to set, so they never bind as null.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		set(parameterIndex, x, Types.BOOLEAN);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		set(parameterIndex, x, Types.TINYINT);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		set(parameterIndex, x, Types.SMALLINT);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		set(parameterIndex, x, Types.INTEGER);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		set(parameterIndex, x, Types.BIGINT);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		set(parameterIndex, x, Types.FLOAT);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		set(parameterIndex, x, Types.DOUBLE);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		set(parameterIndex, x, Types.DECIMAL);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		set(parameterIndex, x, Types.VARCHAR);
	}

	/**
	 * National strings bind as plain VARCHAR.
	 */
	public void setNString(int parameterIndex, String x) throws SQLException {
		set(parameterIndex, x, Types.VARCHAR);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		set(parameterIndex, x, Types.VARBINARY);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		set(parameterIndex, x, Types.DATE);
	}

	/**
	 * The Calendar is ignored and the date binds as given; the time and timestamp overloads below
	 * do the same.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		set(parameterIndex, x, Types.DATE);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		set(parameterIndex, x, Types.TIME);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		set(parameterIndex, x, Types.TIME);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		set(parameterIndex, x, Types.TIMESTAMP);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		set(parameterIndex, x, Types.TIMESTAMP);
	}

	/**
	 * The SQL type is inferred from the object's class by Attribute.getType, and a null binds as
	 * Types.NULL.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		set(parameterIndex, x, x == null ? Types.NULL : Attribute.getType(x));
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		set(parameterIndex, x, targetSqlType);
	}

	/**
	 * scaleOrLength is ignored; only the target type is recorded.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		set(parameterIndex, x, targetSqlType);
	}

	/**
	 * Arrays, streams, LOBs, refs, URLs, row ids and XML all throw notSupported; only the value
	 * kinds above can be bound.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported();
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported();
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported();
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported();
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw notSupported();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw notSupported();
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw notSupported();
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw notSupported();
	}

	/**
	 * Blobs cannot be bound from a stream either, with or without a length.
	 */
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw notSupported();
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw notSupported();
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw notSupported();
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported();
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw notSupported();
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported();
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported();
	}

	/**
	 * URL parameters are rejected rather than bound as text.
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw notSupported();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw notSupported();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw notSupported();
	}
}
