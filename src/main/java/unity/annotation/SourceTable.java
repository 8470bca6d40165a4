/*
 * Models one source table: its names, a map of SourceField objects, its primary, candidate and
 * foreign keys, and its joins, with a link to the owning SourceDatabase. Fields come in through
 * the constructor, setSourceFields or addField, and each of these gives parentless fields this
 * table. Lookups go through findFieldKey, so getField and removeField accept either a map key or a
 * column name. The SQL name methods quote parts through sqlName, which SourceField also uses, and
 * toXML writes the whole table in a fixed order.
 */
package unity.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import unity.util.StringFunc;

/**
 * A table of a source database with its fields, keys and joins.
 * Fields added through this class are keyed by the idHashKey of their SQL column name; getField
 * also finds fields that callers put under other keys.
 */
public class SourceTable implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String catalogName;
    protected String schemaName;
    protected String tableName;
    protected String tableType;
    /**
     * Map from key to field; addField uses StringFunc.idHashKey of the SQL column name, while maps
     * given to the constructor or setSourceFields keep whatever keys they have.
     */
    protected HashMap<String, SourceField> sourceFields;
    protected SourceKey primaryKey;
    protected ArrayList<SourceKey> candidateKeys = new ArrayList<SourceKey>();
    /**
     * Raw list; toXML casts each entry to SourceKey, so an entry of any other type fails there
     * with ClassCastException.
     */
    protected ArrayList foreignKeys = new ArrayList();
    /**
     * Raw list of SourceJoin; both removeJoins and toXML cast entries to SourceJoin.
     */
    protected ArrayList joins = new ArrayList();
    protected SourceDatabase parentDatabase;
    protected int numTuples;
    protected int tupleSize;

    /**
     * Creates a table. A null field map starts an empty one.
     */
    public SourceTable(String catalogName, String schemaName, String tableName, String tableType, HashMap<String, SourceField> fields, SourceKey primaryKey) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.primaryKey = primaryKey;
        setSourceFields(fields);
    }

    public String getTableName() { return tableName; }
    public String getSchemaName() { return schemaName; }
    public String getCatalogName() { return catalogName; }
    public SourceDatabase getParentDatabase() { return parentDatabase; }
    public void setParentDatabase(SourceDatabase parentDatabase) { this.parentDatabase = parentDatabase; }
    public SourceKey getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(SourceKey primaryKey) { this.primaryKey = primaryKey; }
    /** Returns the live list of candidate keys. */
    public ArrayList<SourceKey> getCandidateKeys() { return candidateKeys; }
    /** Returns the live list of foreign keys (SourceForeignKey). */
    public ArrayList getForeignKeys() { return foreignKeys; }
    public void setForeignKeys(ArrayList<SourceForeignKey> foreignKeys) { this.foreignKeys = foreignKeys; }
    /** Returns the live list of joins (SourceJoin). */
    public ArrayList getJoins() { return joins; }
    /** The number of rows, 0 if unknown. */
    public int getNumTuples() { return numTuples; }
    /** The average row size in bytes, 0 if unknown. */
    public int getTupleSize() { return tupleSize; }

    /**
     * Returns the live field map.
     */
    public HashMap<String, SourceField> getSourceFields() {
        return sourceFields;
    }

    /**
     * Sets the field map (kept, not copied; null starts an empty one). Fields without a table get
     * this one.
     */
    public void setSourceFields(HashMap<String, SourceField> fields) {
        // The empty case uses a LinkedHashMap so added fields keep their insertion order; a map
        // passed in keeps its own ordering.
        sourceFields = fields == null ? new LinkedHashMap<String, SourceField>() : fields;
        for (SourceField f : sourceFields.values()) {
            if (f.parentTable == null) f.parentTable = this;
        }
    }

    /**
     * Adds a field under the key of its SQL column name. A field without a table gets this one.
     */
    public void addField(SourceField field) {
        // A field whose key already exists replaces the stored one, since HashMap.put overwrites;
        // sourceFields is never null here because setSourceFields always sets it.
        if (field.parentTable == null) field.parentTable = this;
        sourceFields.put(StringFunc.idHashKey(new String[]{field.getUnitySQLColumnName()}), field);
    }

    /**
     * Returns the map key of the field with the given name or key, or null. A key matches a field
     * stored under it, or whose column name has that key plain or quoted.
     */
    protected String findFieldKey(String name) {
        return CommonMethods.findKey(sourceFields, name, SourceField::getColumnName);
    }

    /**
     * Returns the field with the given name or key, or null.
     */
    public SourceField getField(String name) {
        String key = findFieldKey(name);
        return key == null ? null : sourceFields.get(key);
    }

    /**
     * Removes the field with the given name or key, if there is one.
     */
    public void removeField(String name) {
        String key = findFieldKey(name);
        if (key != null) sourceFields.remove(key);
    }

    /**
     * Returns the field named by an identifier that ends in a number, such as col12, when this
     * table has a field named by the identifier without the number; otherwise null.
     */
    public SourceField getFieldByPattern(String identifier) {
        String name = StringFunc.undelimitName(identifier, '"');
        int number = StringFunc.extractNumber(name);
        // The result of extractNumber is used as the length of the name part before the number,
        // and zero or less returns null. For example, if it gives 3 for col12, the lookup is for
        // col.
        if (number <= 0) return null;
        return getField(name.substring(0, number));
    }

    /**
     * Removes the joins that start or end at the given foreign key.
     */
    public void removeJoins(SourceForeignKey key) {
        for (Iterator it = joins.iterator(); it.hasNext();) {
            SourceJoin j = (SourceJoin) it.next();
            // Joins are matched by key name at both ends and removed through the iterator, so the
            // list can shrink during the loop; the key must have a non-null name.
            if (key.getName().equals(j.fromKeyName) || key.getName().equals(j.toKeyName)) it.remove();
        }
    }

    /**
     * Returns the table name qualified by its schema, as used in SQL on the source.
     */
    public String getSQLTableNameWithSchema() {
        return qualify(schemaName);
    }

    /**
     * Returns the table name as used in SQL on the source: qualified by its schema, or by its
     * catalog if it has no schema, with each part quoted if it is not a regular identifier.
     */
    public String getFullSQLTableName() {
        // Example: with schema hr the result is hr.emp; with an empty schema and catalog db1 it is
        // db1.emp; with neither it is just emp, each part as sqlName returns it.
        return qualify(schemaName != null && !schemaName.equals("") ? schemaName : catalogName);
    }

    private String qualify(String prefix) {
        String name = sqlName(tableName);
        // Only the table and the prefix go through sqlName; a null or empty prefix leaves the bare
        // table name.
        return prefix == null || prefix.equals("") ? name : sqlName(prefix) + '.' + name;
    }

    /** Returns the name quoted if it is not a regular identifier (delimitName keeps quotes it has). */
    static String sqlName(String name) {
        // Package-private so that SourceField can quote column names by the same rule.
        return StringFunc.delimitedIdentifier(name) ? StringFunc.delimitName(name) : name;
    }

    /**
     * Returns the name of the table with its database, catalog and schema, for messages.
     */
    public String getFullName() {
        String db = parentDatabase == null ? null : parentDatabase.getDatabaseName();
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{db, catalogName, schemaName}) {
            // Null and empty parts are skipped and none are quoted; for example, database sales,
            // no catalog and schema hr with table emp gives sales.hr.emp.
            if (part != null && !part.equals("")) sb.append(part).append('.');
        }
        return sb.append(tableName).toString();
    }

    /**
     * Returns the fields in ordinal order.
     */
    protected ArrayList<SourceField> orderedFields() {
        ArrayList<SourceField> fields = new ArrayList<SourceField>(sourceFields.values());
        // Sorting a copy leaves the map untouched; List.sort is stable, so fields with equal
        // ordinal positions stay in the map's iteration order.
        fields.sort((a, b) -> Integer.compare(a.getOrdinalPosition(), b.getOrdinalPosition()));
        return fields;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Table: " + getFullName() + "\n");
        for (SourceField f : orderedFields()) sb.append("  ").append(f).append('\n');
        return sb.toString();
    }

    /**
     * Returns the table as a TABLE element of a schema file.
     */
    public String toXML() {
        StringBuilder sb = new StringBuilder("  <TABLE>\n");
        sb.append(CommonMethods.element("    ", "tableName", tableName));
        sb.append(CommonMethods.element("    ", "catalogName", catalogName));
        sb.append(CommonMethods.element("    ", "schemaName", schemaName));
        sb.append(CommonMethods.element("    ", "tableType", tableType));
        // Subclass elements go between tableType and numTuples; the order of the appends here is
        // the element order of the schema file.
        sb.append(extraXML());
        sb.append(CommonMethods.element("    ", "numTuples", numTuples));
        sb.append(CommonMethods.element("    ", "tupleSize", tupleSize));
        sb.append("    <FIELDS>\n");
        for (SourceField f : orderedFields()) {
            sb.append("      <FIELD>\n").append(f.toXML()).append("      </FIELD>\n");
        }
        sb.append("    </FIELDS>\n");
        if (primaryKey != null) sb.append(primaryKey.toXML("PRIMARYKEY"));
        for (SourceKey k : candidateKeys) sb.append(k.toXML("CANDIDATEKEY"));
        // Keys follow the fields in the order primary, candidate, foreign, and joins come last; a
        // null primary key writes no PRIMARYKEY element.
        for (Object k : foreignKeys) sb.append(((SourceKey) k).toXML("FOREIGNKEY"));
        for (Object j : joins) sb.append(((SourceJoin) j).toXML());
        sb.append("  </TABLE>\n");
        return sb.toString();
    }

    /** Further table elements of a subclass, written after the names. */
    protected String extraXML() {
        return "";
    }
}
