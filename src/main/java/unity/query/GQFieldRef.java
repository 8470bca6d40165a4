/*
 * Stands for a field or a named value in a query, and keeps its table's list of field references
 * to one entry per source field: the constructor adds a new reference to the table only when no
 * reference to the same field object is there yet. The query name and the source column are kept
 * apart, so renaming with setReferenceName changes getName and getFullName but not getLocalName.
 */
package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceField;

/**
 * A reference from a query to a field: a field of a table of the query, or a name that stands
 * for an expression, an alias or a parameter ("?1", "?2", ...). Its name is the one the query
 * uses; its local name is the column as the SQL sent to the source names it.
 */
public class GQFieldRef implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The field, or null */
    private AnnotatedSourceField field;

    /** The name of the field in the query */
    private String name;

    /** The table of the field, or null */
    private GQTableRef table;

    /** What the name stands for: a parameter, an expression node, another field, ... */
    private Object reference;

    /**
     * Creates a field reference. A reference to a field of a table is recorded with the table.
     *
     * @param field the field, or null
     * @param name the name of the field in the query
     * @param table the table of the field, or null
     */
    public GQFieldRef(AnnotatedSourceField field, String name, GQTableRef table) {
        this.field = field;
        this.name = name;
        this.table = table;

        // Only references with both a table and a field are added; names for expressions and
        // parameters stay off the table's list.
        if (table != null && field != null) {
            for (GQFieldRef ref : table.getFieldRefs()) {
                // Identity comparison: the table keeps the first reference made for a field, and
                // later ones, copies included, are not added.
                if (ref.field == field) {
                    return;
                }
            }

            table.getFieldRefs().add(this);
        }
    }

    /**
     * Creates a copy of a field reference.
     *
     * @param fieldRef the field reference to copy
     */
    public GQFieldRef(GQFieldRef fieldRef) {
        this(fieldRef.field, fieldRef.name, fieldRef.table);
        // reference is copied after the chained constructor, which does not take it; the copy
        // points to the same object as the original.
        reference = fieldRef.reference;
    }

    /**
     * @return the field, or null
     */
    public AnnotatedSourceField getField() {
        return field;
    }

    /**
     * @return the table of the field, or null
     */
    public GQTableRef getTable() {
        return table;
    }

    /**
     * @return the name of the field in the query
     */
    public String getName() {
        return name;
    }

    /**
     * Gives the field the name under which the query refers to it, such as an alias or a column
     * name of a view.
     *
     * @param name the new name
     */
    public void setReferenceName(String name) {
        this.name = name;
    }

    /**
     * Returns the column as the SQL sent to the source names it, qualified by the name of its
     * table in the query.
     *
     * @return the column text for SQL on the source
     */
    public String getLocalName() {
        // A reference with no field uses its query name. Example: a table named e with column
        // ename gives e.ename.
        String column = (field == null) ? name : field.getUnitySQLColumnName();

        return (table == null) ? column : table.getName() + '.' + column;
    }

    /**
     * @return the name qualified by the name of its table in the query
     */
    public String getFullName() {
        // Uses the query name, so after setReferenceName("total") on a field of table t this gives
        // t.total, while getLocalName still gives the source column.
        return (table == null) ? name : table.getName() + '.' + name;
    }

    /**
     * @return what the name stands for, or null
     */
    public Object getReference() {
        return reference;
    }

    /**
     * @param reference what the name stands for
     */
    public void setReference(Object reference) {
        this.reference = reference;
    }

    /**
     * @return the name of the field in the query
     */
    public String toString() {
        return name;
    }
}
