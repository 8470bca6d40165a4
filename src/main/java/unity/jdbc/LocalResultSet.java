/*
 * Builds an in-memory result set. Each source field becomes an attribute of the relation, the
 * metadata and headers come from that relation, and every row is copied into the buffer the
 * inherited cursor scrolls over.
 */
package unity.jdbc;

import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.generic.jdbc.ResultSetMetaDataImpl;

/**
 * A scrollable, read-only result set over rows held in memory, such as EXPLAIN output, a constant
 * query answered by a driver itself or database metadata. The columns are described by source
 * fields.
 */
public class LocalResultSet extends ResultSetImpl {

    /**
     * Creates a result set over the given rows.
     *
     * @param rows the rows, each holding one value per column
     * @param columnNames the column names
     * @param fields the columns' type, size and scale, one per column name
     */
    public LocalResultSet(ArrayList<ArrayList<Object>> rows, String[] columnNames, ArrayList<SourceField> fields) {
        Attribute[] attrs = new Attribute[columnNames.length];
        for (int i = 0; i < attrs.length; i++) {
            // fields is read by position and must have at least as many entries as columnNames;
            // extra fields are ignored.
            SourceField f = fields.get(i);
            attrs[i] = new Attribute(columnNames[i], f.getDataType(), f.getByteSize());
            attrs[i].setScale(f.getDecimalDigits());
        }
        relation = new Relation(attrs);
        meta = new ResultSetMetaDataImpl(relation);
        columnHeaders = meta.getColumnHeaders();
        cursor = 0;
        currentRow = new Tuple(relation);
        _resultSetType = TYPE_SCROLL_INSENSITIVE;
        // All rows are already fetched: they are the buffer the cursor moves over.
        buffer = new ArrayList<Object[]>(rows.size());
        for (ArrayList<Object> row : rows) {
            // Each row becomes a new array, so later changes to the caller's lists do not reach
            // the result set.
            buffer.add(row.toArray());
        }
        // lastIndex is the row count, 0 for no rows.
        lastIndex = buffer.size();
    }
}
