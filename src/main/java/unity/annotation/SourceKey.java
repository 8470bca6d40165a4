/*
 * Describes a primary, candidate or foreign key as a raw list of SourceField entries, a key type
 * constant and a name. SourceTable holds keys in its primaryKey, candidateKeys and foreignKeys
 * slots, and calls toXML with the element name for each slot. Subclasses add elements through the
 * extraXML hook.
 */
package unity.annotation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A key of a source table: its name, type and fields.
 */
public class SourceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key type of a primary key. */
    public static final int PRIMARY_KEY = 1;

    /** Key type of a candidate (unique) key. */
    public static final int CANDIDATE_KEY = 2;

    /** Key type of a foreign key. */
    public static final int FOREIGN_KEY = 3;

    protected ArrayList fields;
    protected int keyType;
    protected String name;
    protected SourceTable table;

    /**
     * Creates a key on the given fields. The list is kept, not copied.
     */
    public SourceKey(ArrayList fields, int keyType, String name) {
        // A null list becomes an empty one, so the other methods never see a null list.
        this.fields = fields == null ? new ArrayList() : fields;
        this.keyType = keyType;
        this.name = name;
    }

    /**
     * Returns the live list of the key's fields. An entry may be null when a field was not found.
     */
    public ArrayList getFields() {
        return fields;
    }

    public String getName() {
        return name;
    }

    public void setTable(SourceTable table) {
        this.table = table;
    }

    /**
     * Returns true if the field is one of the key's fields.
     */
    public boolean containsField(SourceField field) {
        // SourceField does not override equals, so this matches only the same field object, not
        // another field with the same name.
        return fields.contains(field);
    }

    /**
     * Returns the key as a schema file element with the given name. Missing fields are left out.
     */
    protected String toXML(String element) {
        StringBuilder sb = new StringBuilder("    <" + element + ">\n");
        sb.append(CommonMethods.element("      ", "keyName", name));
        sb.append(CommonMethods.element("      ", "keyType", keyType));
        for (Object f : fields) {
            // Null entries are skipped; any other entry must be a SourceField, or the cast throws
            // ClassCastException.
            if (f != null) sb.append(CommonMethods.element("      ", "fieldName", ((SourceField) f).getColumnName()));
        }
        sb.append(extraXML());
        sb.append("    </" + element + ">\n");
        return sb.toString();
    }

    /** Further elements of a subclass, written after the fields. */
    protected String extraXML() {
        return "";
    }
}
