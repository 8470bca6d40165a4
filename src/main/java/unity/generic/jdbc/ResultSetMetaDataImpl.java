/*
 * Answers JDBC column questions from the attributes of one relation. Per-column calls go through
 * the private attribute helper, which turns the 1-based JDBC index into the relation's 0-based one
 * and rejects indexes out of range, while getColumnHeaders reads the attributes directly. Class
 * name, sign and case sensitivity are derived from the column type code through Attribute's static
 * tests. Nullability, searchability, auto-increment, currency and the table, schema and catalog
 * names are fixed answers. Every column is read-only, and the wrapper methods always throw.
 */
package unity.generic.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;

/**
 * Describes the columns of a result set from the attributes of its relation: name, SQL type, size,
 * precision and scale. The columns are read-only.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * Locale for locale specific strings of the subclasses.
     */
    protected static Locale locale = Locale.getDefault();

    /** Relation describing the columns. */
    protected Relation relation;

    /**
     * Construct a result set meta data object over the provided relation.
     *
     * @param relation The relation to present.
     */
    public ResultSetMetaDataImpl(Relation relation) {
        // The relation is held by reference, so each answer reflects its attributes at the time of
        // the call.
        this.relation = relation;
    }

    /**
     * Returns the column labels in column order.
     *
     * @return the name of each attribute of the relation
     */
    public String[] getColumnHeaders() {
        String[] headers = new String[relation.getNumAttributes()];
        for (int i = 0; i < headers.length; i++) {
            Attribute attr = relation.getAttribute(i);
            // A missing attribute gives a null header here instead of the exception the per-column
            // methods would raise.
            headers[i] = attr == null ? null : attr.getName();
        }
        return headers;
    }

    /**
     * Returns the attribute of a column (1-based).
     */
    private Attribute attribute(int column) throws SQLException {
        // With three attributes, column 0 or 4 throws, with the column number appended to the
        // localized message, and column 3 reads index 2.
        if (column < 1 || column > relation.getNumAttributes()) {
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.InvalidColumn") + column);
        }
        return relation.getAttribute(column - 1);
    }

    public int getColumnCount() throws SQLException {
        return relation.getNumAttributes();
    }

    public String getColumnName(int column) throws SQLException {
        return attribute(column).getName();
    }

    public String getColumnLabel(int column) throws SQLException {
        // No separate label is kept, so the label is always the attribute name.
        return getColumnName(column);
    }

    public int getColumnType(int column) throws SQLException {
        return attribute(column).getType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return attribute(column).getTypeName();
    }

    public String getColumnClassName(int column) throws SQLException {
        // Going through getColumnType means the same index check applies before the type code is
        // mapped to a class name.
        return Attribute.getTypeClass(getColumnType(column));
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return attribute(column).getDisplaySize();
    }

    public int getPrecision(int column) throws SQLException {
        return attribute(column).getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return attribute(column).getScale();
    }

    public boolean isSigned(int column) throws SQLException {
        // Only number types count as signed; every other type reports false.
        return Attribute.isNumberType(getColumnType(column));
    }

    public int isNullable(int column) throws SQLException {
        // Nullability is never determined; every column reports unknown.
        return columnNullableUnknown;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return Attribute.isStringType(getColumnType(column));
    }

    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    public boolean isWritable(int column) throws SQLException {
        // Both writability answers are the negation of isReadOnly, so a subclass overriding
        // isReadOnly changes all three together.
        return !isReadOnly(column);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    public String getTableName(int column) throws SQLException {
        // Columns carry no table, schema or catalog; empty strings are returned for any index,
        // without a range check.
        return "";
    }

    public String getSchemaName(int column) throws SQLException {
        return "";
    }

    public String getCatalogName(int column) throws SQLException {
        return "";
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw ResultSetImpl.notSupported();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw ResultSetImpl.notSupported();
    }
}
