/*
 * Keeps the values set on the statement in a map ordered by parameter index and applies them anew
 * on every execution. Whether the SQL is a query is decided from its text. A query is parsed,
 * bound, optimized and run through the inherited executeQuery, while an update is parsed, bound
 * and handed to an Evaluator. Each typed setter records the value with a java.sql.Types code,
 * stream setters also record a length, and setters without support, such as batching, throw.
 * Values persist across executions until clearParameters is called or a new value is set at the
 * same index.
 */
package unity.jdbc;

import static unity.generic.jdbc.ResultSetImpl.notSupported;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import unity.annotation.GlobalSchema;
import unity.engine.Attribute;
import unity.parser.GlobalParser;
import unity.query.Evaluator;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.Optimizer;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 * A prepared statement of the virtual database. The values set are kept by index; each execution
 * parses the SQL, binds the values through GlobalCommand.setParameter, then plans and runs the
 * command like UnityStatement. Stream values stay out of the SQL text: the update is sent with
 * '!!BLOB!!' in their place and the Evaluator binds the streams on the source's own prepared
 * statement.
 */
public class UnityPreparedStatement extends UnityStatement implements PreparedStatement {

	/**
	 * A value set on the statement: its SQL type, the value (an InputStream or Reader for a
	 * stream) and the length of a stream, 0 when not given.
	 */
	public static class Parameter {
		/**
		 * The fields are final, so a Parameter never changes; setting an index again stores a new
		 * one.
		 */
		private final Object objValue;
		private final int type;
		private final long length;

		Parameter(Object objValue, int type, long length) {
			this.objValue = objValue;
			this.type = type;
			this.length = length;
		}

		public int getType() {
			return type;
		}

		public long getLength() {
			return length;
		}

		public Object getObjValue() {
			return objValue;
		}
	}

	private final String sql;
	/**
	 * A TreeMap keeps ascending index order, which getParameters and bind both depend on.
	 */
	private final TreeMap<Integer, Parameter> parameters = new TreeMap<Integer, Parameter>();

	public UnityPreparedStatement(UnityConnection unityconn, int resultSetType, int concurrency,
			GlobalSchema s, String sql, long sbs, long jbs) {
		super(unityconn, resultSetType, concurrency, s, sbs, jbs);
		this.sql = sql;
	}

	/**
	 * Returns the values set, in index order.
	 */
	public ArrayList<Parameter> getParameters() {
		// Returns a new list, so indexes with gaps collapse: values set at 1 and 3 give a
		// two-element list.
		return new ArrayList<Parameter>(parameters.values());
	}

	/**
	 * Returns true when a stream value is set.
	 */
	public boolean isHasBlob() {
		for (Parameter p : parameters.values()) {
			// The test uses the recorded SQL type, not the class of the value.
			if (Attribute.isStreamType(p.getType())) {
				return true;
			}
		}
		return false;
	}

	/** Binds the values set to the markers of a freshly parsed command. */
	private void bind(GlobalCommand command) throws SQLException {
		for (Map.Entry<Integer, Parameter> e : parameters.entrySet()) {
			Parameter p = e.getValue();
			// A null value keeps the type it was set with, so setNull's sqlType reaches the
			// command.
			if (p.getObjValue() == null) {
				command.setParameterNull(e.getKey(), p.getType());
			} else {
				command.setParameter(e.getKey(), p.getObjValue(), p.getType());
			}
		}
	}

	private boolean isQuery() {
		// Leading blanks and case are ignored: '  SELECT 1' is a query, while any other first
		// word, such as WITH, takes the update path.
		String s = sql.toLowerCase().trim();
		return s.startsWith("select") || s.startsWith("#np");
	}

	public ResultSet executeQuery() throws SQLException {
		if (!isQuery()) {
			// The rejected SQL is appended to the localized message.
			throw new SQLException(UnityDriver.i18n.getString("Statement.ErrorSELECTExecuteQuery") + sql);
		}
		String text = StringFunc.verifyTerminator(sql);
		// Parsing happens on every execution, so values changed between runs take effect; binding
		// comes before optimization so the optimizer works on the bound command.
		GlobalQuery query = new GlobalParser(getLocalExecution(), true).parse(text, getSchema());
		bind(query);
		query.setConnection((UnityConnection) getConnection());
		query.setQueryString(text);
		query = new Optimizer(query, getLocalExecution(), this).optimize();
		// Any previous result set of this statement is closed before it is replaced.
		if (_results != null) {
			_results.close();
		}
		_results = executeQuery(query);
		return _results;
	}

	public int executeUpdate() throws SQLException {
		if (isQuery()) {
			throw new SQLException(UnityDriver.i18n.getString("Statement.ErrorSELECTExecuteUpdate") + sql);
		}
		// The update text gets a terminator appended as is, without the verifyTerminator step used
		// for queries.
		String text = sql + ';';
		GlobalUpdate gu = new GlobalParser(false, true).parseUpdate(text, getSchema());
		gu.setStatement(text);
		bind(gu);
		_updateCount = new Evaluator(gu).executeUpdate((UnityConnection) getConnection(), this);
		// The count is kept in _updateCount and narrowed to int for the JDBC return.
		return (int) _updateCount;
	}

	public boolean execute() throws SQLException {
		// The count is reset first so that a query leaves -1 as the update count, since
		// executeQuery does not touch it.
		_updateCount = -1;
		if (isQuery()) {
			executeQuery();
			return true;
		}
		executeUpdate();
		return false;
	}

	private void set(int index, Object value, int type, long length) {
		// There is no index check: any int, including 0 or a negative one, is stored and passed to
		// the command when bound.
		parameters.put(index, new Parameter(value, type, length));
	}

	public void clearParameters() throws SQLException {
		parameters.clear();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		set(parameterIndex, null, sqlType, 0);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// The type name is ignored.
		setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		set(parameterIndex, x, Types.BOOLEAN, 0);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		set(parameterIndex, x, Types.TINYINT, 0);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		set(parameterIndex, x, Types.SMALLINT, 0);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		set(parameterIndex, x, Types.INTEGER, 0);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		set(parameterIndex, x, Types.BIGINT, 0);
	}

	/**
	 * A float is recorded as REAL, and a double below as DOUBLE.
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		set(parameterIndex, x, Types.REAL, 0);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		set(parameterIndex, x, Types.DOUBLE, 0);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		set(parameterIndex, x, Types.DECIMAL, 0);
	}

	/**
	 * The string is escaped here, once, and quoted when the SQL is generated.
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		set(parameterIndex, x == null ? null : StringFunc.escapeSQLString(x), Types.VARCHAR, 0);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		set(parameterIndex, x, Types.BINARY, 0);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		set(parameterIndex, x, Types.DATE, 0);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar is ignored here and in the time and timestamp overloads; the value is bound
		// as given.
		setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		set(parameterIndex, x, Types.TIME, 0);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		set(parameterIndex, x, Types.TIMESTAMP, 0);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(parameterIndex, x);
	}

	/**
	 * Streams and strings go to their own setters; other values are bound with the type of their
	 * class.
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Strings go through setString so they get the same escaping, and streams get the stream
		// types of their setters.
		if (x instanceof String) {
			setString(parameterIndex, (String) x);
		} else if (x instanceof InputStream) {
			setBinaryStream(parameterIndex, (InputStream) x);
		} else if (x instanceof Reader) {
			setCharacterStream(parameterIndex, (Reader) x);
		} else if (x instanceof java.util.Date && !(x instanceof Date || x instanceof Time)) {
			setTimestamp(parameterIndex, x instanceof Timestamp ? (Timestamp) x : new Timestamp(((java.util.Date) x).getTime()));
		} else {
			set(parameterIndex, x, x == null ? Types.NULL : Attribute.getType(x), 0);
		}
	}

	/**
	 * The value is first converted to the Java class of the target type.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// Streams skip conversion. Other values are converted and then typed by the untyped
		// setObject, so the recorded type comes from the converted value's class rather than from
		// targetSqlType itself.
		if (x instanceof InputStream || x instanceof Reader) {
			setObject(parameterIndex, x);
		} else {
			setObject(parameterIndex, Convert.convertObject(x, targetSqlType));
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
			throws SQLException {
		// scaleOrLength is ignored.
		setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * A length of 0 records that none was given.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		set(parameterIndex, x, Types.VARBINARY, 0);
	}

	/**
	 * The int length is widened to long, so both overloads record the same way.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		set(parameterIndex, x, Types.VARBINARY, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		set(parameterIndex, x, Types.VARBINARY, length);
	}

	/**
	 * The stream-based BLOB and CLOB setters record the stream with the BLOB or CLOB type, unlike
	 * the Blob and Clob object overloads below, which throw.
	 */
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		set(parameterIndex, x, Types.BLOB, 0);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		set(parameterIndex, x, Types.BLOB, length);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		set(parameterIndex, x, Types.CLOB, 0);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		set(parameterIndex, x, Types.CLOB, length);
	}

	/**
	 * Character streams are recorded as LONGVARCHAR.
	 */
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		set(parameterIndex, x, Types.LONGVARCHAR, 0);
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		set(parameterIndex, x, Types.LONGVARCHAR, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		set(parameterIndex, x, Types.LONGVARCHAR, length);
	}

	/**
	 * Not known before the query runs.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		// Returns null rather than throwing, so callers must check before use.
		return null;
	}

	public void addBatch() throws SQLException {
		// Batching is not available; each execution runs on its own.
		throw notSupported();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw notSupported();
	}

	/**
	 * ASCII streams are refused, even though binary and character streams are accepted.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported();
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported();
	}

	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw notSupported();
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw notSupported();
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw notSupported();
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw notSupported();
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw notSupported();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw notSupported();
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw notSupported();
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw notSupported();
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		throw notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw notSupported();
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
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
}
