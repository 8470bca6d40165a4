/*
 * Extends a source table with a semantic name and a case-sensitivity flag. It adds fields of
 * derived tables whose column names can repeat, and writes the semantic name as extra schema-file
 * XML. SAXHandler sets the semantic name directly from the semanticTableName element.
 */
package unity.annotation;

import java.util.HashMap;
import java.util.Iterator;

import unity.util.StringFunc;

/**
 * A source table with a semantic name; its fields are AnnotatedSourceFields.
 */
public class AnnotatedSourceTable extends SourceTable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts blank rather than null, so extraXML always writes a semanticTableName element, empty
     * if the name was never set.
     */
    protected String semanticTableName = "";
    protected boolean caseSensitive;

    /**
     * Creates a table. A null field map starts an empty one.
     */
    public AnnotatedSourceTable(String catalogName, String schemaName, String tableName, String tableType, HashMap<String, SourceField> fields, SourceKey primaryKey) {
        super(catalogName, schemaName, tableName, tableType, fields, primaryKey);
    }

    /** The semantic name of the table; blank if it has none. */
    public String getSemanticTableName() { return semanticTableName; }
    /** True if the table name is matched case-sensitively in queries. */
    public boolean isCaseSensitive() { return caseSensitive; }
    public void setCaseSensitive(boolean caseSensitive) { this.caseSensitive = caseSensitive; }

    /**
     * Adds a field of a derived table, whose column names may repeat: a repeated name is keyed
     * with the field's ordinal position as well.
     */
    public void addFieldWithIndex(AnnotatedSourceField field) {
        String key = StringFunc.idHashKey(new String[]{field.getUnitySQLColumnName()});
        // Example: two columns named "total" at ordinal positions 3 and 5 are stored under the key
        // of "total" and under that key plus "#5".
        if (sourceFields.containsKey(key)) key += "#" + field.getOrdinalPosition();
        // A field that already has a parent table keeps it.
        if (field.parentTable == null) field.parentTable = this;
        sourceFields.put(key, field);
    }

    /**
     * Returns the fields in ordinal order, including fields put straight into the field map.
     */
    @SuppressWarnings("unchecked")
    public Iterator<AnnotatedSourceField> fieldIterator() {
        // The cast goes through Iterator<?> because Java allows no direct cast between the two
        // parameterized iterator types.
        return (Iterator<AnnotatedSourceField>) (Iterator<?>) orderedFields().iterator();
    }

    protected String extraXML() {
        return CommonMethods.element("    ", "semanticTableName", semanticTableName);
    }
}
