/*
 * A foreign key that holds the referenced table's name and can also be linked to the referenced
 * table object and its key once both are known. SAXHandler builds it from a FOREIGNKEY element
 * with only the table name.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key of an annotated source table, linked to the referenced table and its key.
 */
public class AnnotatedSourceForeignKey extends SourceForeignKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a foreign key of the table on the given fields, referring to the table toTableName.
     */
    public AnnotatedSourceForeignKey(SourceTable table, ArrayList<SourceField> fields, ArrayList<String> columnNames, String name, String toTableName) {
        super(table, fields, columnNames, name, toTableName);
    }

    public String getToTableName() {
        return toTableName;
    }

    public void setToSourceTable(AnnotatedSourceTable toSourceTable) {
        this.toSourceTable = toSourceTable;
    }

    /** Sets the referenced key, the primary key of the referenced table. */
    public void setToKey(SourceKey toKey) {
        this.toKey = toKey;
    }
}
