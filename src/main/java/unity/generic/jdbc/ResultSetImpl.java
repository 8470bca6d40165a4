/*
 * Turns rows pulled one at a time from a row source into a read-only JDBC cursor. next and the
 * scrolling methods all reach fetch, which applies the trial row cap before calling the
 * overridable fetchNext. A forward-only set reads straight into currentRow, while any other type
 * copies each row into buffer, and moveTo copies the chosen buffered row back into currentRow.
 * cursor and lastIndex together encode the position, and every getter goes through getValue, which
 * rejects a cursor outside 1..lastIndex and then converts with Convert.convertObject. relation,
 * currentRow and columnHeaders are used without null checks, so a subclass constructor has to fill
 * them.
 */
package unity.generic.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 * Read-only result set over rows described by a relation. It holds the cursor, the typed getters
 * (values converted with Convert.convertObject), wasNull and findColumn for every result set of the
 * drivers. Subclasses fill the protected fields in their constructors and may change how the next
 * row is fetched (fetchNext); by default rows are pulled through the TableData of a web driver.<P>
 *
 * A forward-only result set keeps only the current row. Any other type keeps the rows fetched so far,
 * so that the cursor can move back and forth over them.
 */
public class ResultSetImpl implements ResultSet {

    /**
     * Locale for locale specific strings of the subclasses.
     */
    protected static Locale locale = Locale.getDefault();

    /** Relation describing the columns of the rows. */
    protected Relation relation;

    /** Metadata of the result set, built over the relation. */
    protected ResultSetMetaDataImpl meta;

    /** Source of the rows of a web driver result set. */
    protected TableData rows;

    /** Column labels, in column order. */
    protected String[] columnHeaders;

    /** Statement that produced the result set (may be null). */
    protected Statement stmt;

    /** Current row number: 0 is before the first row, lastIndex + 1 is after the last row. */
    protected int cursor;

    /** The current row. */
    protected Tuple currentRow;

    /** Result set type (ResultSet.TYPE_FORWARD_ONLY or a scrollable type). */
    protected int _resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /** Number of rows fetched (delivered) so far. */
    protected int lastIndex;

    /** Rows fetched so far, kept for a scrollable result set. */
    protected ArrayList<Object[]> buffer;

    /**
     * Set once the source reports no more rows or the trial cap is hit, and never cleared, so
     * later calls do not ask the source again.
     */
    private boolean exhausted;
    /**
     * Set by close and never cleared; the cursor moves and getValue check it through checkClosed,
     * but getRow, wasNull and getMetaData do not.
     */
    private boolean closed;
    /**
     * Recorded by getValue for the last column read, so wasNull reflects the most recent getter,
     * whether that getter was called by number or by label.
     */
    private boolean wasNull;

    /**
     * Fetches the next row from the source of the rows into the given tuple.
     *
     * @param t tuple the row is placed in
     * @return false when there are no more rows
     * @throws SQLException if the row cannot be read
     */
    protected boolean fetchNext(Tuple t) throws SQLException {
        // With no row source assigned, the result set simply has no rows instead of failing.
        return rows != null && rows.next(t);
    }

    /**
     * Fetches the next row into the given tuple. In the trial version, fetching stops once
     * getMaxResults() rows have been delivered: it prints a notice and reports no more rows.
     */
    private boolean fetch(Tuple t) throws SQLException {
        // lastIndex counts rows already delivered, so with a cap of 100 the check refuses the
        // attempt made when lastIndex is 100; the source is never asked for that row.
        if (UnityDriver.isTrial() && lastIndex >= UnityDriver.getMaxResults()) {
            // The notice goes to standard output and the caller sees an ordinary end of rows; both
            // callers then mark the set exhausted.
            System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults()
                    + UnityDriver.i18n.getString("ResultSet.TrialVersion"));
            return false;
        }
        return fetchNext(t);
    }

    /**
     * Moves the cursor to the next row. A forward-only result set fetches it into the current row;
     * a scrollable one fetches it into its buffer first.
     */
    public boolean next() throws SQLException {
        checkClosed();
        // A scrollable set advances by moving to cursor + 1, which fetches only when that row is
        // not buffered yet; after previous, next just re-reads a buffered row.
        if (_resultSetType != TYPE_FORWARD_ONLY) {
            return moveTo(cursor + 1);
        }
        // exhausted short-circuits so the source is not asked again after it ran out; currentRow
        // is filled in place, so the previous row is overwritten and cannot be revisited.
        if (exhausted || !fetch(currentRow)) {
            exhausted = true;
            // The cursor is parked one past the last row: after 3 rows it becomes 4, which getRow
            // reports as 0.
            cursor = lastIndex + 1;
            return false;
        }
        // In forward-only mode cursor and lastIndex move together, so while on a row the cursor
        // equals the number of rows read.
        cursor = ++lastIndex;
        return true;
    }

    /**
     * Fetches rows into the buffer until it holds the given number of rows or the rows run out.
     */
    private void fetchTo(int row) throws SQLException {
        // Only the scrollable paths reach this method, so a forward-only set never allocates the
        // buffer.
        if (buffer == null) {
            buffer = new ArrayList<Object[]>();
        }
        // One scratch tuple is reused for every row, and its values are copied into a fresh array
        // per row because the next fetch overwrites the tuple.
        Tuple t = new Tuple(relation);
        int n = relation.getNumAttributes();
        // Stops as soon as lastIndex reaches the target, so fetchTo(5) with 2 rows buffered
        // fetches exactly rows 3 to 5; Integer.MAX_VALUE reads until the source or the trial cap
        // runs out.
        while (lastIndex < row && !exhausted) {
            if (fetch(t)) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = t.getObject(i);
                }
                buffer.add(values);
                // lastIndex stays equal to buffer.size() in scrollable mode, which moveTo relies
                // on when it reads buffer.get(row - 1).
                lastIndex++;
            } else {
                exhausted = true;
            }
        }
    }

    /**
     * Moves the cursor of a scrollable result set to the given row (1-based), before the first row
     * when row is less than 1, or after the last row when there is no such row.
     */
    private boolean moveTo(int row) throws SQLException {
        checkClosed();
        // Any row below 1 parks the cursor before the first row without touching the source, so
        // previous from row 1 gives cursor 0 and false.
        if (row < 1) {
            cursor = 0;
            return false;
        }
        // Fetching up to the target first means a forward jump reads every skipped row into the
        // buffer; absolute(1000) on a fresh set buffers up to 1000 rows.
        fetchTo(row);
        // The source ran out short of the target: with 3 rows, moveTo(5) leaves the cursor at 4,
        // one past the last row, not at 5.
        if (row > lastIndex) {
            cursor = lastIndex + 1;
            return false;
        }
        // The buffer index is row - 1 because rows are 1-based; the getters read the selected row
        // through currentRow.
        currentRow.setValues(buffer.get(row - 1));
        cursor = row;
        return true;
    }

    /**
     * Throws unless the result set is scrollable and open.
     */
    private void checkScrollable() throws SQLException {
        checkClosed();
        // first, last, previous, absolute, relative, beforeFirst, afterLast and isLast all pass
        // through this check, so a forward-only set rejects each of them.
        if (_resultSetType == TYPE_FORWARD_ONLY) {
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.ForwardOnly"));
        }
    }

    /**
     * Throws once the result set is closed.
     */
    protected void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.Closed"));
        }
    }

    /**
     * Returns the error for a JDBC method this driver does not support.
     */
    public static SQLFeatureNotSupportedException notSupported() {
        // Returned rather than thrown, so call sites write throw notSupported(); each call builds
        // a new exception.
        return new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
    }

    /**
     * Returns the value of a column of the current row as held in the row, and records whether it is null.
     *
     * @param column column number (1-based)
     * @return the value, or null
     * @throws SQLException if there is no current row or no such column
     */
    protected Object getValue(int column) throws SQLException {
        checkClosed();
        // Valid rows are 1..lastIndex; before first (0), after last (lastIndex + 1) and any read
        // on a set with no rows all end here.
        if (cursor < 1 || cursor > lastIndex) {
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.NoCurrentRow"));
        }
        // Columns are 1-based against the relation's attribute count while the tuple is 0-based,
        // hence column - 1 below.
        if (column < 1 || column > relation.getNumAttributes()) {
            throw new SQLException(UnityDriver.i18n.getString("ResultSet.InvalidColumn") + column);
        }
        Object value = currentRow.getObject(column - 1);
        // wasNull changes only when both checks pass, so a failed read leaves the previous answer
        // in place.
        wasNull = value == null;
        return value;
    }

    /**
     * Returns the value of a column of the current row converted to the Java class of an SQL type.
     */
    private Object getValue(int column, int sqlType) throws SQLException {
        // The raw read sets wasNull before conversion; the typed getters cast the converted value,
        // so they rely on Convert.convertObject returning the Java class of the requested type.
        return Convert.convertObject(getValue(column), sqlType);
    }

    /**
     * Returns the number of a column given its label. Labels are compared ignoring case, and a
     * delimited label also matches its undelimited form.
     */
    public int findColumn(String label) throws SQLException {
        checkClosed();
        // The label is undelimited once; each header is compared first as given and then
        // undelimited, both ignoring case, so a header NAME matches the label name or the label
        // written in double quotes.
        String name = StringFunc.undelimitName(label, '"');
        // The first match wins, so with duplicate labels the lowest column number is returned;
        // null headers are skipped.
        for (int i = 0; i < columnHeaders.length; i++) {
            String header = columnHeaders[i];
            if (header != null && (header.equalsIgnoreCase(label)
                    || StringFunc.undelimitName(header, '"').equalsIgnoreCase(name))) {
                return i + 1;
            }
        }
        // Every by-label getter reaches this point before any row check, so an unknown label fails
        // even when there is no current row.
        throw new SQLException(UnityDriver.i18n.getString("ResultSet.ColumnNotFound") + label);
    }

    public void close() throws SQLException {
        // Closing again does no harm; it drops the buffered rows but does not close the row source
        // or the statement.
        closed = true;
        buffer = null;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return meta;
    }

    public Statement getStatement() throws SQLException {
        return stmt;
    }

    public int getType() throws SQLException {
        return _resultSetType;
    }

    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    public int getRow() throws SQLException {
        // After the last row the cursor is lastIndex + 1, which maps to 0: with 3 rows read and
        // exhausted, the cursor is 4 and getRow gives 0.
        return cursor <= lastIndex ? cursor : 0;
    }

    // Typed getters: the value of the current row converted to the requested type. A null value
    // gives null, or false / 0 for the primitive types.

    public Object getObject(int column) throws SQLException {
        return getValue(column);
    }

    public String getString(int column) throws SQLException {
        Object value = getValue(column);
        // No conversion here: the stored value's toString is returned, so a Double 1.0 gives 1.0.
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(int column) throws SQLException {
        Object value = getValue(column, Types.BOOLEAN);
        // A null value gives false, and wasNull tells it apart from a stored false.
        return value != null && (Boolean) value;
    }

    public byte getByte(int column) throws SQLException {
        Object value = getValue(column, Types.TINYINT);
        return value == null ? 0 : (Byte) value;
    }

    public short getShort(int column) throws SQLException {
        Object value = getValue(column, Types.SMALLINT);
        return value == null ? 0 : (Short) value;
    }

    public int getInt(int column) throws SQLException {
        Object value = getValue(column, Types.INTEGER);
        // Null maps to 0, and wasNull tells it apart from a real zero.
        return value == null ? 0 : (Integer) value;
    }

    public long getLong(int column) throws SQLException {
        Object value = getValue(column, Types.BIGINT);
        return value == null ? 0 : (Long) value;
    }

    public float getFloat(int column) throws SQLException {
        Object value = getValue(column, Types.REAL);
        return value == null ? 0 : (Float) value;
    }

    public double getDouble(int column) throws SQLException {
        Object value = getValue(column, Types.DOUBLE);
        return value == null ? 0 : (Double) value;
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return (BigDecimal) getValue(column, Types.DECIMAL);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(column);
        // Rounds half up: 2.345 with scale 2 gives 2.35, and a larger scale pads, so 2.3 with
        // scale 3 gives 2.300.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int column) throws SQLException {
        return (byte[]) getValue(column, Types.VARBINARY);
    }

    public Date getDate(int column) throws SQLException {
        return (Date) getValue(column, Types.DATE);
    }

    public Time getTime(int column) throws SQLException {
        return (Time) getValue(column, Types.TIME);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return (Timestamp) getValue(column, Types.TIMESTAMP);
    }

    public String getNString(int column) throws SQLException {
        // National strings are read exactly like ordinary strings.
        return getString(column);
    }

    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored and the value is returned as stored.
        return getObject(column);
    }

    public Date getDate(int column, Calendar cal) throws SQLException {
        // The calendar is ignored, so no time zone adjustment is made here beyond what
        // Convert.convertObject produced.
        return getDate(column);
    }

    public Time getTime(int column, Calendar cal) throws SQLException {
        return getTime(column);
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        return getTimestamp(column);
    }

    // The same getters by column label.

    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    /**
     * Each by-label getter runs a linear findColumn search on every call, then behaves exactly
     * like its numbered form.
     */
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label)); }
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }

    // Scrolling, for result sets that are not forward-only.

    public boolean previous() throws SQLException {
        // From after last, cursor - 1 is lastIndex, the last buffered row, so previous needs no
        // fetch; from row 1 it lands before the first row.
        checkScrollable();
        return moveTo(cursor - 1);
    }

    public boolean absolute(int row) throws SQLException {
        checkScrollable();
        // Negative rows count from the end, so every row is fetched first: with 5 rows, -1 gives
        // 5, -5 gives 1, and -6 gives 0, which parks before the first row and returns false.
        if (row < 0) {
            fetchTo(Integer.MAX_VALUE);
            row = lastIndex + 1 + row;
            return row >= 1 ? moveTo(row) : moveTo(0);
        }
        // absolute(0) moves before the first row, since moveTo treats anything below 1 that way.
        return moveTo(row);
    }

    public boolean relative(int offset) throws SQLException {
        checkScrollable();
        // The offset applies to before-first and after-last positions too: with 3 rows read and
        // the cursor at 4, relative(-2) moves to row 2.
        return moveTo(cursor + offset);
    }

    public boolean first() throws SQLException {
        return absolute(1);
    }

    public boolean last() throws SQLException {
        // Reads every remaining row through the negative path of absolute.
        return absolute(-1);
    }

    public void beforeFirst() throws SQLException {
        checkScrollable();
        // No fetching and the buffer is kept, so a later next re-reads row 1 from it.
        cursor = 0;
    }

    public void afterLast() throws SQLException {
        checkScrollable();
        // All rows are read first so that lastIndex + 1 really is past the end; otherwise a later
        // previous or relative would land on a row that was never fetched.
        fetchTo(Integer.MAX_VALUE);
        cursor = lastIndex + 1;
    }

    public boolean isBeforeFirst() throws SQLException {
        checkClosed();
        // Before any move the cursor is 0, so this is also true for a set with no rows until next
        // or a move has been made.
        return cursor == 0;
    }

    public boolean isAfterLast() throws SQLException {
        checkClosed();
        // The lastIndex > 0 test keeps a set with no rows from ever reporting after last, even
        // though next has left its cursor at 1.
        return cursor > lastIndex && lastIndex > 0;
    }

    public boolean isFirst() throws SQLException {
        checkClosed();
        // The lastIndex >= 1 test matters for a set with no rows, whose cursor is also 1 after
        // next has returned false.
        return cursor == 1 && lastIndex >= 1;
    }

    public boolean isLast() throws SQLException {
        // Unlike the other position tests this one needs a scrollable set, because answering may
        // fetch one row ahead.
        checkScrollable();
        if (cursor < 1 || cursor > lastIndex) {
            return false;
        }
        // Looking ahead buffers one more row if there is one: on row 3, a fourth row raises
        // lastIndex to 4 and gives false, while none leaves it at 3 and gives true.
        fetchTo(cursor + 1);
        return cursor == lastIndex;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Forward-only sets accept only FETCH_FORWARD; scrollable sets accept any direction, but
        // it is not recorded, since getFetchDirection always answers forward.
        if (direction != FETCH_FORWARD) {
            checkScrollable();
        }
    }

    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    public void setFetchSize(int size) throws SQLException {
        // A hint only: rows are fetched one at a time.
    }

    public int getFetchSize() throws SQLException {
        return 0;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so clearWarnings has nothing to clear.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public boolean rowUpdated() throws SQLException {
        // Rows of this read-only set are never changed, inserted or deleted, so all three row
        // status tests answer false.
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    // Not supported: streams, large objects, references, updates and wrappers.

    public InputStream getAsciiStream(int column) throws SQLException { throw notSupported(); }
    /**
     * Every method from here to the end fails with SQLFeatureNotSupportedException, for both
     * column numbers and labels.
     */
    public InputStream getUnicodeStream(int column) throws SQLException { throw notSupported(); }
    public InputStream getBinaryStream(int column) throws SQLException { throw notSupported(); }
    public Reader getCharacterStream(int column) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(int column) throws SQLException { throw notSupported(); }
    public Ref getRef(int column) throws SQLException { throw notSupported(); }
    public Blob getBlob(int column) throws SQLException { throw notSupported(); }
    public Clob getClob(int column) throws SQLException { throw notSupported(); }
    public NClob getNClob(int column) throws SQLException { throw notSupported(); }
    public Array getArray(int column) throws SQLException { throw notSupported(); }
    public URL getURL(int column) throws SQLException { throw notSupported(); }
    public RowId getRowId(int column) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(int column) throws SQLException { throw notSupported(); }
    public <T> T getObject(int column, Class<T> type) throws SQLException { throw notSupported(); }
    public InputStream getAsciiStream(String label) throws SQLException { throw notSupported(); }
    public InputStream getUnicodeStream(String label) throws SQLException { throw notSupported(); }
    public InputStream getBinaryStream(String label) throws SQLException { throw notSupported(); }
    public Reader getCharacterStream(String label) throws SQLException { throw notSupported(); }
    public Reader getNCharacterStream(String label) throws SQLException { throw notSupported(); }
    public Ref getRef(String label) throws SQLException { throw notSupported(); }
    public Blob getBlob(String label) throws SQLException { throw notSupported(); }
    public Clob getClob(String label) throws SQLException { throw notSupported(); }
    public NClob getNClob(String label) throws SQLException { throw notSupported(); }
    public Array getArray(String label) throws SQLException { throw notSupported(); }
    public URL getURL(String label) throws SQLException { throw notSupported(); }
    public RowId getRowId(String label) throws SQLException { throw notSupported(); }
    public SQLXML getSQLXML(String label) throws SQLException { throw notSupported(); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { throw notSupported(); }
    public String getCursorName() throws SQLException { throw notSupported(); }
    public void insertRow() throws SQLException { throw notSupported(); }
    public void deleteRow() throws SQLException { throw notSupported(); }
    public void refreshRow() throws SQLException { throw notSupported(); }
    public void cancelRowUpdates() throws SQLException { throw notSupported(); }
    public void moveToInsertRow() throws SQLException { throw notSupported(); }
    public void moveToCurrentRow() throws SQLException { throw notSupported(); }
    /**
     * isWrapperFor throws instead of returning false, so code that probes for an interface has to
     * catch the exception.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported(); }
    public void updateNull(int column) throws SQLException { throw notSupported(); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(int column, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(int column, short x) throws SQLException { throw notSupported(); }
    public void updateInt(int column, int x) throws SQLException { throw notSupported(); }
    public void updateLong(int column, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(int column, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(int column, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(int column, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(int column, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(int column, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(int column, Object x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(int column, Object x) throws SQLException { throw notSupported(); }
    public void updateNull(String label) throws SQLException { throw notSupported(); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(String label, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(String label, short x) throws SQLException { throw notSupported(); }
    public void updateInt(String label, int x) throws SQLException { throw notSupported(); }
    public void updateLong(String label, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(String label, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(String label, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(String label, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(String label, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(String label, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(String label, Object x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(String label, Object x) throws SQLException { throw notSupported(); }
    /**
     * updateRow fails like every update method, in line with getConcurrency answering
     * CONCUR_READ_ONLY.
     */
    public void updateRow() throws SQLException { throw notSupported(); }
    public void updateRef(int column, Ref x) throws SQLException { throw notSupported(); }
    public void updateRef(String label, Ref x) throws SQLException { throw notSupported(); }
    public void updateBlob(int column, Blob x) throws SQLException { throw notSupported(); }
    public void updateBlob(String label, Blob x) throws SQLException { throw notSupported(); }
    public void updateClob(int column, Clob x) throws SQLException { throw notSupported(); }
    public void updateClob(String label, Clob x) throws SQLException { throw notSupported(); }
    public void updateArray(int column, Array x) throws SQLException { throw notSupported(); }
    public void updateArray(String label, Array x) throws SQLException { throw notSupported(); }
    public void updateRowId(int column, RowId x) throws SQLException { throw notSupported(); }
    public void updateRowId(String label, RowId x) throws SQLException { throw notSupported(); }
    public void updateNString(int column, String x) throws SQLException { throw notSupported(); }
    public void updateNString(String label, String x) throws SQLException { throw notSupported(); }
    public void updateNClob(int column, NClob x) throws SQLException { throw notSupported(); }
    public void updateNClob(String label, NClob x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(int column, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(String label, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(int column, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(String label, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(int column, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(String label, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw notSupported(); }
    public void updateBlob(int column, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBlob(String label, InputStream x) throws SQLException { throw notSupported(); }
    public void updateClob(int column, Reader x) throws SQLException { throw notSupported(); }
    public void updateClob(String label, Reader x) throws SQLException { throw notSupported(); }
    public void updateNClob(int column, Reader x) throws SQLException { throw notSupported(); }
    public void updateNClob(String label, Reader x) throws SQLException { throw notSupported(); }
}
