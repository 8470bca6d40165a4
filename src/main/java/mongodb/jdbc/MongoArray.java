/*
 * Wraps a Java array as a JDBC Array whose base type is inferred from its first element. getArray
 * hands back the wrapped array itself, sub-ranges are copies, result-set views throw, and free
 * drops the reference.
 */
package mongodb.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import static unity.generic.jdbc.ResultSetImpl.notSupported;

import unity.engine.Attribute;

/**
 * An array of values created by MongoConnection.createArrayOf. Its base type is that of its first
 * element.
 */
public class MongoArray<T> implements Array {
	private T[] elements;

	public MongoArray(T[] elements) {
		this.elements = elements;
	}

	public String getBaseTypeName() throws SQLException {
		return Attribute.getTypeName(getBaseType());
	}

	public int getBaseType() throws SQLException {
		// An empty array or a null first element reports Types.NULL; later elements are not looked
		// at, so a mixed array reports its first element's type.
		return elements.length == 0 || elements[0] == null ? Types.NULL : Attribute.getType(elements[0]);
	}

	public Object getArray() throws SQLException {
		return elements;
	}

	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		return elements;
	}

	/**
	 * Returns count elements starting at the 1-based index.
	 */
	public Object getArray(long index, int count) throws SQLException {
		// Converts the 1-based JDBC index to a 0-based one: index 2 with count 3 copies elements 1
		// to 3. A range past the end is padded with nulls by copyOfRange.
		return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return getArray(index, count);
	}

	public ResultSet getResultSet() throws SQLException {
		throw notSupported();
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		throw notSupported();
	}

	public ResultSet getResultSet(long index, int count) throws SQLException {
		throw notSupported();
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw notSupported();
	}

	public void free() throws SQLException {
		elements = null;
	}
}
