/*
 * Extends SourceKey with the name of the referenced table, which extraXML adds to the key's schema
 * element after its field names.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key of a source table: its fields refer to the key of another table.
 */
public class SourceForeignKey extends SourceKey {

    private static final long serialVersionUID = 1L;

    protected ArrayList<String> columnNames;
    protected String toTableName;
    protected SourceTable toSourceTable;
    protected SourceKey toKey;

    /**
     * Creates a foreign key of the table on the given fields, referring to the table toTableName.
     */
    public SourceForeignKey(SourceTable table, ArrayList<SourceField> fields, ArrayList<String> columnNames, String name, String toTableName) {
        // Always typed FOREIGN_KEY; the owning table is stored directly in the inherited field
        // rather than through setTable, and the field list is kept, not copied.
        super(fields, FOREIGN_KEY, name);
        this.table = table;
        this.columnNames = columnNames;
        this.toTableName = toTableName;
    }

    /** Returns the referenced table, once linked. */
    public SourceTable getToSourceTable() {
        return toSourceTable;
    }

    protected String extraXML() {
        return CommonMethods.element("      ", "toTableName", toTableName);
    }
}
