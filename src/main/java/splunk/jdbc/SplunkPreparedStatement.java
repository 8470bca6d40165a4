/*
 * Binds JDBC parameters into a parsed query and runs it through the shared ServerConnection. The
 * constructor parses the SQL only when it starts with "select", and the resulting command holds
 * every bound value. Each supported setter forwards its value with a type code to that command.
 * For a non-select text the command stays null, so those setters do nothing, execute returns false
 * and executeUpdate returns -1. Stream overloads with a long length, LOB, character-stream,
 * N-type, Ref, RowId, SQLXML and array setters always throw.
 */
package splunk.jdbc;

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

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.Convert;
import unity.util.StringFunc;

public class SplunkPreparedStatement extends SplunkStatement implements PreparedStatement {
	
	/**
	 * SQL text exactly as given; combineString falls back to it when no query was parsed.
	 */
	protected String originalQueryString;
	/**
	 * Parsed form of the SQL that holds bound parameters; null unless the text starts with
	 * "select".
	 */
	protected GlobalCommand command;
	
	public SplunkPreparedStatement(SplunkConnection connection, IServerConnection serverConnection, int resultSetType, int resultSetConcurrency, String originalQueryString) throws SQLException
	{
		super(connection, serverConnection, resultSetType, resultSetConcurrency);
		this.originalQueryString = originalQueryString;

		// Lowercasing and trimming first means "  SELECT a FROM t" is parsed, while text opening
		// with anything else, such as "(select", is not.
		if(originalQueryString.toLowerCase().trim().startsWith("select")) {
			command = ((ServerConnection)serverConnection).parseQuery(originalQueryString);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#addBatch()
	 */
	public void addBatch() throws SQLException {
		// Batching is refused outright, whether or not a query was parsed.
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#clearParameters()
	 */
	public void clearParameters() throws SQLException {
		// With no parsed command there are no bindings, so this does nothing.
		if(command != null) {
			command.clearParameters();
		}
	}
	
	/*
	 * Supporting method to combine code
	 */
	private String combineString() {
		// Rebuilds SQL from the root of the parsed query's logical tree; when the command is null
		// or not a GlobalQuery the original text is returned as is.
		String sql = originalQueryString;
		if(command != null && command instanceof GlobalQuery) {
			sql = Optimizer.buildSQL(((GlobalQuery)command).getLogicalQueryTree().getRoot());
		}
		return sql;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#execute()
	 */
	public boolean execute() throws SQLException {
		// Returns true only for a parsed GlobalQuery; other parsed commands go to executeUpdate
		// and give false, and so does a null command.
		if(command != null) {
			if(command instanceof GlobalQuery) {
				executeQuery();
				return true;
			} else {
				executeUpdate();
			}
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#executeQuery()
	 */
	public ResultSet executeQuery() throws SQLException 
	{
		// The result is kept in the inherited _results field, and the result-set type chosen at
		// creation is passed on along with the rebuilt SQL.
		_results = ((ServerConnection)con).executePreparedQuery(
				(GlobalQuery)command, _resultSetType, this, combineString());
		return _results;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#executeUpdate()
	 */
	public int executeUpdate() throws SQLException {
		// Runs nothing; execute relies on this for parsed commands that are not queries.
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#getMetaData()
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		// Callers get null here and must not expect column information before execution.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#getParameterMetaData()
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// Null as well; parameter counts and types cannot be read here.
		return null;
	}
	
	/**
	 * Gives the same text that executeQuery sends with the command.
	 */
	public String getSQLStatement() throws SQLException {
		return combineString();
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setArray(int, java.sql.Array)
	 */
	public void setArray(int index, Array x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, int)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// A null stream is bound as a VARBINARY null; the int length is ignored and the whole
		// stream is bound as VARBINARY.
		if(x == null) {
			setNull(parameterIndex, Types.VARBINARY);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.VARBINARY);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, long)
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// Only this long-length form throws; the int-length form above binds the stream.
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// There is no null check, so a null BigDecimal reaches setParameter as a value rather than
		// going through setParameterNull.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.DECIMAL);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		// Binds the whole stream as VARBINARY, and a null stream becomes a VARBINARY null.
		if(x == null) {
			setNull(parameterIndex, Types.VARBINARY);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.VARBINARY);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, int)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// The int length is not used; the result is the same as with the length-free overload.
		if(x == null) {
			setNull(parameterIndex, Types.VARBINARY);
			return;
		}
		
		if(command != null){
			command.setParameter(parameterIndex, x, Types.VARBINARY);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, long)
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// The long-length form is refused, unlike the int-length one.
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.sql.Blob)
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream)
	 */
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
	 */
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBoolean(int, boolean)
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// The primitive is boxed and bound as Types.BOOLEAN.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.BOOLEAN);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setByte(int, byte)
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		if(command != null) {
			// Uses the engine's own Attribute.TYPE_BYTE code rather than a java.sql.Types
			// constant.
			command.setParameter(parameterIndex, x, Attribute.TYPE_BYTE);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setBytes(int, byte[])
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		// A null array becomes a BINARY null instead of an empty value.
		if(x == null) {
			setNull(parameterIndex, Types.BINARY);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.BINARY);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader)
	 */
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, int)
	 */
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, long)
	 */
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.sql.Clob)
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader)
	 */
	public void setClob(int parameterIndex, Reader x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
	 */
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// A null date is bound as a DATE null.
		if(x == null) {
			setNull(parameterIndex, Types.DATE);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.DATE);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date, java.util.Calendar)
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The calendar is ignored; the date's own millisecond value is used.
		setDate(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setDouble(int, double)
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		// Bound as Types.DOUBLE with no conversion.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.DOUBLE);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setFloat(int, float)
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		// Bound as Types.FLOAT; setObject sends Float values here too.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.FLOAT);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setInt(int, int)
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		// Bound as Types.INTEGER.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.INTEGER);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setLong(int, long)
	 */
	public void setLong(int parameterIndex, long x) throws SQLException {
		// Bound as Types.BIGINT.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.BIGINT);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader)
	 */
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
	 */
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
	 */
	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader)
	 */
	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
	 */
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
	 */
	public void setNString(int parameterIndex, String x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNull(int, int)
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// All null-handling paths in this class end here; with no parsed command nothing is
		// recorded.
		if(command != null) {
			command.setParameterNull(parameterIndex, sqlType);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// The type name is dropped; only the SQL type code is used.
		setNull(parameterIndex, sqlType);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object)
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// A null with no target type is bound as Types.OTHER.
		if(x == null) {
			setNull(parameterIndex, Types.OTHER);
			return;
		}

		// Order matters: java.sql.Date, Time and Timestamp all extend java.util.Date, so they must
		// be tested before the generic java.util.Date branch. Otherwise a Timestamp would be cut
		// down to a DATE.
		if(x instanceof Boolean){
			setBoolean(parameterIndex, ((Boolean)x).booleanValue());
		}else if(x instanceof Byte){
			setByte(parameterIndex, ((Byte)x).byteValue());
		}else if(x instanceof Short){
			setShort(parameterIndex, ((Short)x).shortValue());
		}else if(x instanceof Integer){
			setInt(parameterIndex, ((Integer)x).intValue());
		}else if(x instanceof Long){
			setLong(parameterIndex, ((Long)x).longValue());
		}else if(x instanceof Float){
			setFloat(parameterIndex, ((Float)x).floatValue());
		}else if(x instanceof Double){
			setDouble(parameterIndex, ((Double)x).doubleValue());
		}else if(x instanceof BigDecimal){
			setBigDecimal(parameterIndex, (BigDecimal)x);
		}else if(x instanceof String){
			setString(parameterIndex, (String)x);
		}else if(x instanceof byte[]){
			setBytes(parameterIndex, (byte[])x);
		}else if(x instanceof Date){
			setDate(parameterIndex, (Date)x);
		}else if(x instanceof Time){
			setTime(parameterIndex, (Time)x);
		}else if(x instanceof Timestamp){
			setTimestamp(parameterIndex, (Timestamp)x);
		}else if(x instanceof java.util.Date){
			// A plain java.util.Date keeps its millisecond value, so new java.util.Date(1000) is
			// bound as java.sql.Date(1000) with type DATE.
			setDate(parameterIndex, new Date(((java.util.Date)x).getTime()));
		}else if(x instanceof Serializable) {
			// Reached only by Serializable values that match no earlier branch, for example a
			// Character; this always throws. A value that is neither matched nor Serializable is
			// ignored without error.
			setSerializableObject(parameterIndex, x);
			return;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int)
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// A null is bound as a null of the requested target type rather than OTHER.
		if(x == null) {
			setNull(parameterIndex, targetSqlType);
			return;
		}
		
		// If the engine already reports the wanted type, the value goes straight to the untyped
		// setObject, which picks a setter by class.
		if (Attribute.getType(x) == targetSqlType) {
			setObject(parameterIndex, x);
		} else {
			try {
				// The converted value is routed again by its new class; any failure inside this
				// try, including a SQLException from the chosen setter, is rethrown with
				// objectConvertError.
				setObject(parameterIndex, Convert.convertObject(x, targetSqlType));
			} catch(Exception z) {
				throw new SQLException(resources.getString("objectConvertError") + " Exception: " + z);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int, int)
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		// Scale is ignored; conversion uses only the target type.
		setObject(parameterIndex, x, targetSqlType);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRef(int, java.sql.Ref)
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}
	
	/**
	 * Always throws serializationError.
	 */
	private void setSerializableObject(int parameterIndex, Object x) throws SQLException {
		throw new SQLException(resources.getString("serializationError"));
	}
	
	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setShort(int, short)
	 */
	public void setShort(int parameterIndex, short x) throws SQLException {
		// Bound as Types.SMALLINT; setObject routes Short values here.
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.SMALLINT);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
	 */
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		throw new SQLException(resources.getString("notsupportedError"));
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setString(int, java.lang.String)
	 */
	public void setString(int parameterIndex, String x) throws SQLException
	{
		// A null string becomes a VARCHAR null before any escaping is tried.
		if (x == null) {
			setNull(parameterIndex,Types.VARCHAR);
			return;
		}
		
		// Escaping happens before binding; setStringNQ skips this step.
		x = StringFunc.escapeSQLString(x);

		if(command != null) {
			command.setParameter(parameterIndex, x, Types.VARCHAR);
		}
	}
	/**
	 * Set a String in an NON-QUOTED environment.  This is useful to set a precompiled sub-Query string 
	 * to a term.
	 * 
	 * @param parameterIndex
	 * @param x
	 */
	public void setStringNQ(int parameterIndex, String x) throws SQLException{
		// Binds the text unescaped with Attribute.TYPE_NQSTRING; unlike setString there is no null
		// check.
		if(command != null) {
			command.setParameter(parameterIndex, x, Attribute.TYPE_NQSTRING);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		// The null case uses Types.TIME, but a non-null value is bound under a different type.
		if(x == null) {
			setNull(parameterIndex, Types.TIME);
			return;
		}
		
		if(command != null) {
			// The time is widened to a Timestamp with the same milliseconds, so Time(3600000)
			// becomes Timestamp(3600000) bound as TIMESTAMP.
			command.setParameter(parameterIndex, new Timestamp(x.getTime()), Types.TIMESTAMP);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time, java.util.Calendar)
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		// The calendar is ignored.
		setTime(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		// A null timestamp is bound as a TIMESTAMP null.
		if(x == null) {
			setNull(parameterIndex, Types.TIMESTAMP);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.TIMESTAMP);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp, java.util.Calendar)
	 */
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		// The calendar is ignored; the value goes through the plain setter.
		setTimestamp(parameterIndex, x);
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setUnicodeStream(int, java.io.InputStream, int)
	 */
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Treated like the binary streams: a null is a VARBINARY null, otherwise the stream is
		// bound as VARBINARY and length is ignored.
		if(x == null) {
			setNull(parameterIndex, Types.VARBINARY);
			return;
		}
		
		if(command != null) {
			command.setParameter(parameterIndex, x, Types.VARBINARY);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.PreparedStatement#setURL(int, java.net.URL)
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		// The URL's text goes through setString, so it is escaped and a null URL becomes a VARCHAR
		// null.
		setString(parameterIndex, x == null ? null : x.toString());
	}
}
