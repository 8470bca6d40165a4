/*
 * Implements prepared statements on top of the plain statement class. A query that begins with
 * select is parsed once, at construction, into a GlobalCommand, and each value setter writes its
 * value and SQL type into that command by parameter index. On execution the SQL text is rebuilt
 * from the parsed query tree and passed with the command to ServerConnection.executePreparedQuery.
 * When the text does not start with select no command exists, value setters store nothing and
 * execute returns false. Reader, LOB, array, ref, row id, XML and NString setters, and batches,
 * are refused with an SQLException.
 */
package snow.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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

import snow.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.Convert;
import unity.util.StringFunc;

public class SNowPreparedStatement extends SNowStatement implements PreparedStatement {
	/**
	 * Kept verbatim; it is what combineString returns when there is no parsed query.
	 */
	protected String originalQueryString;
	/**
	 * Parsed form of the statement and the holder of all bound parameter values; null unless the
	 * text starts with select after trimming and ignoring case.
	 */
	protected GlobalCommand command;

	public SNowPreparedStatement(SNowConnection conn, IServerConnection server, int resultSetType,
			int resultSetConcurrency, String queryString) throws SQLException {
		super(conn, server, resultSetType, resultSetConcurrency);
		originalQueryString = queryString;
		// E.g. "  SELECT a FROM t" is parsed, while text starting with any other word leaves
		// command null.
		if (queryString.toLowerCase().trim().startsWith("select")) {
			command = ((ServerConnection) server).parseQuery(queryString);
		}
	}

	public void addBatch() throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void clearParameters() throws SQLException {
		if (command != null) {
			command.clearParameters();
		}
	}

	private String combineString() {
		String retString = originalQueryString;

		// Only a GlobalQuery is rebuilt: Optimizer.buildSQL walks the logical query tree from its
		// root and produces SQL text; any other command, or none, yields the original string
		// unchanged.
		if (command != null) {
			if (command instanceof GlobalQuery) {
				retString =
						Optimizer
								.buildSQL(((GlobalQuery) command).getLogicalQueryTree().getRoot());
			}
		}
		return retString;
	}

	public boolean execute() throws SQLException {
		// The return value follows the JDBC rule: true when a query produced a result set, false
		// otherwise.
		if (command != null) {
			if (command instanceof GlobalQuery) {
				executeQuery();
				return true;
			} else {
				executeUpdate();
				return false;
			}
		} else {
			// Only SELECT statements are parsed into a command
			return false;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		// The command is cast to GlobalQuery, and the result set is stored in the inherited
		// _results so the statement tracks its latest results; the SQL sent with it is the text
		// from combineString.
		_results = ((ServerConnection) super.con).executePreparedQuery((GlobalQuery) command,
				_resultSetType, this, combineString());
		return _results;
	}

	public int executeUpdate() throws SQLException {
		return -1;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return null;
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	/**
	 * Exposes the same string execution would send: the SQL rebuilt from the parsed tree, or else
	 * the original text.
	 */
	public String getSQLStatement() throws SQLException {
		return combineString();
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// A null stream is recorded as a null parameter of type VARBINARY instead of a stored
		// value; the length argument is not used.
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.VARBINARY);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.DECIMAL);
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.VARBINARY);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.VARBINARY);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.BOOLEAN);
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		if (command != null) {
			// Bytes are tagged with the engine's own Attribute.TYPE_BYTE code rather than a
			// java.sql.Types constant.
			command.setParameter(parameterIndex, x, Attribute.TYPE_BYTE);
		}
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.BINARY);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, java.sql.Types.BINARY);
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.DATE);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.DATE);
		}
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar is ignored; the date is stored exactly as in the two-argument form.
		setDate(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.DOUBLE);
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.FLOAT);
		}
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		// Primitive setters store the value with the matching java.sql.Types code, e.g. setInt
		// records INTEGER, setLong BIGINT and setShort SMALLINT.
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.INTEGER);
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.BIGINT);
		}
	}

	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setNCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/**
	 * The null checks in the other setters route here, each with its own SQL type, e.g.
	 * setString(1, null) records a VARCHAR null.
	 */
	public void setNull(int parameterIndex, int x) throws SQLException {
		if (command != null) {
			command.setParameterNull(parameterIndex, x);
		}
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// typeName is not used; only the numeric SQL type is recorded.
		setNull(parameterIndex, sqlType);
	}

	public void setObject(int parameterIndex, Object pObject) throws SQLException {
		// With no value to inspect, a null is recorded with type OTHER.
		if (pObject == null) {
			setNull(parameterIndex, Types.OTHER);
			return;
		}
		// Dispatch is by runtime class to the matching typed setter, so the value gets that
		// setter's SQL type and handling, e.g. a String is escaped by setString.
		if (pObject instanceof Boolean) {
			setBoolean(parameterIndex, ((Boolean) pObject).booleanValue());
		} else if (pObject instanceof Byte) {
			setByte(parameterIndex, ((Byte) pObject).byteValue());
		} else if (pObject instanceof Short) {
			setShort(parameterIndex, ((Short) pObject).shortValue());
		} else if (pObject instanceof Integer) {
			setInt(parameterIndex, ((Integer) pObject).intValue());
		} else if (pObject instanceof Long) {
			setLong(parameterIndex, ((Long) pObject).longValue());
		} else if (pObject instanceof Float) {
			setFloat(parameterIndex, ((Float) pObject).floatValue());
		} else if (pObject instanceof Double) {
			setDouble(parameterIndex, ((Double) pObject).doubleValue());
		} else if (pObject instanceof BigDecimal) {
			setBigDecimal(parameterIndex, (BigDecimal) pObject);
		} else if (pObject instanceof String) {
			setString(parameterIndex, (String) pObject);
		} else if (pObject instanceof byte[]) {
			setBytes(parameterIndex, (byte[]) pObject);
		} else if (pObject instanceof Date) {
			// java.sql.Date, Time and Timestamp all extend java.util.Date, so they must be tested
			// before the java.util.Date branch; a plain java.util.Date becomes a java.sql.Date
			// with the same millisecond value.
			setDate(parameterIndex, (Date) pObject);
		} else if (pObject instanceof Time) {
			setTime(parameterIndex, (Time) pObject);
		} else if (pObject instanceof Timestamp) {
			setTimestamp(parameterIndex, (Timestamp) pObject);
		} else if (pObject instanceof java.util.Date) {
			setDate(parameterIndex, new Date(((java.util.Date) pObject).getTime()));
		} else if (pObject instanceof Serializable) {
			// Any other Serializable value reaches setSerializableObject, which always throws.
			setSerializableObject(parameterIndex, pObject);
		}
	}

	public void setObject(int parameterIndex, Object pObject, int targetSqlType)
			throws SQLException {
		if (pObject == null) {
			setNull(parameterIndex, targetSqlType);
			return;
		}
		// When Attribute.getType already reports the requested SQL type, the value is dispatched
		// unchanged; otherwise Convert.convertObject produces a new object and that object is
		// dispatched by its own class, so the final SQL type comes from the converted value.
		if (Attribute.getType(pObject) == targetSqlType) {
			setObject(parameterIndex, pObject);
		} else {
			// pObject is an instance of Object but may not be a correct Java type
			// so we should coerce it to the correct type
			try {
				setObject(parameterIndex, Convert.convertObject(pObject, targetSqlType));
			} catch (Exception e) {
				throw new SQLException(resources.getString("objectConvertError")
						+ " Exception: " + e);
			}
		}
	}

	public void setObject(int parameterIndex, Object pObject, int targetSqlType, int scaleOrLength)
			throws SQLException {
		// scaleOrLength is not applied.
		setObject(parameterIndex, pObject, targetSqlType);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	private void setSerializableObject(int parameterIndex, Object pObject) throws SQLException {
		throw new SQLException(resources.getString("serializationError"));
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.SMALLINT);
		}
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
			return;
		}
		// escape the string
		x = StringFunc.escapeSQLString(x);
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.VARCHAR);
		}
	}

	// Use this to send a non-quoted, non-escaped string
	public void setStringNQ(int parameterIndex, String x) throws SQLException {
		if (command != null) {
			command.setParameter(parameterIndex, x, Attribute.TYPE_NQSTRING);
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.TIME);
			return;
		}
		if (command != null) {
			// A Time is widened to a Timestamp with the same millisecond value and stored as
			// TIMESTAMP, while a null Time is still recorded with type TIME.
			command.setParameter(parameterIndex, new Timestamp(x.getTime()), Types.TIMESTAMP);
		}
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		if (x == null) {
			setNull(parameterIndex, Types.TIMESTAMP);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, Types.TIMESTAMP);
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		// The Calendar is ignored here too.
		setTimestamp(parameterIndex, x);
	}

	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		// Unicode streams are stored like binary streams, as VARBINARY, and the length is not
		// used.
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.VARBINARY);
			return;
		}
		if (command != null) {
			command.setParameter(parameterIndex, x, java.sql.Types.VARBINARY);
		}
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		// The URL travels as its toString text through setString, so it is escaped and typed
		// VARCHAR.
		setString(parameterIndex, x.toString());
	}

}
