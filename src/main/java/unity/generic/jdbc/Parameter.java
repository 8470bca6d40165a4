/*
 * Holds one bound value for a parameter marker and renders it as a SQL literal. Once setFieldRef
 * has linked it to a field reference whose target is a query tree node, each binding stores the
 * value and type and puts this Parameter itself into that node. Readers of the tree then call
 * retrieveParameterValue for the raw value, or toString for the literal text.
 */
package unity.generic.jdbc;

import java.io.Serializable;
import java.util.HexFormat;

import unity.engine.Attribute;
import unity.query.GQFieldRef;
import unity.query.LQNode;

/**
 * A parameter marker (?) of a parsed command and the value bound to it. Binding a value makes the
 * parameter the content of the query tree node that stands for the marker, so the SQL generated
 * from the tree and the web query builders see the value.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int index;
	private GQFieldRef fieldRef;
	private Object value;
	private int type;

	/**
	 * Creates the parameter with the given 1-based index.
	 */
	public Parameter(int index) {
		this.index = index;
	}

	public GQFieldRef getFieldRef() {
		return fieldRef;
	}

	public void setFieldRef(GQFieldRef fieldRef) {
		this.fieldRef = fieldRef;
	}

	/**
	 * Binds a value of the given type (a java.sql.Types code, or Attribute.TYPE_NQSTRING for text
	 * that is written as is).
	 */
	public void setValue(Object value, int sqlType) {
		// Rebinding overwrites both value and type, and because the node holds this object rather
		// than the value, readers of the tree always see the latest binding.
		this.value = value;
		this.type = sqlType;
		// The field reference points at the tree node of the marker once the tree is built.
		if (fieldRef != null && fieldRef.getReference() instanceof LQNode) {
			((LQNode) fieldRef.getReference()).setContent(this);
		}
	}

	/**
	 * Binds a NULL of the given type.
	 */
	public void setNullValue(int sqlType) {
		setValue(null, sqlType);
	}

	/**
	 * Returns the value as a SQL literal: NULL, a number or boolean as is, bytes as a hex string,
	 * a stream as the placeholder '!!BLOB!!' that is bound later, and anything else quoted. String
	 * values are escaped by the statement that binds them.
	 */
	public String toSQLString() {
		if (value == null) {
			return "NULL";
		}
		// The order of the checks matters: TYPE_NQSTRING text is written bare, so abc stays abc,
		// and this check wins over the stream and byte checks.
		if (type == Attribute.TYPE_NQSTRING || value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (Attribute.isStreamType(type)) {
			return "'!!BLOB!!'";
		}
		if (value instanceof byte[]) {
			// HexFormat.of() gives lowercase pairs, so the bytes 0x0A and 0xFF become X'0aff'.
			return "X'" + HexFormat.of().formatHex((byte[]) value) + "'";
		}
		return "'" + value + "'";
	}

	@Override
	public String toString() {
		return toSQLString();
	}

	/**
	 * Returns the bound value when the node content is a parameter, else the content itself.
	 */
	public static Object retrieveParameterValue(Object nodeContent) {
		if (nodeContent instanceof Parameter) {
			return ((Parameter) nodeContent).value;
		}
		return nodeContent;
	}
}
