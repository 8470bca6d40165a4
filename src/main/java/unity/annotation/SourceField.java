/*
 * Holds the metadata of one source column as JDBC column metadata reports it, plus a map of extra
 * properties, and links back to its SourceTable. SourceTable fills in the parent link when a field
 * is added without one, and stores fields under a key built from getUnitySQLColumnName. The engine
 * reads getJavaDataType to decide how values are carried. setSizeByType fills in size values for
 * fields built without them, and toXML writes the field's elements inside the FIELD element that
 * SourceTable.toXML opens and closes.
 */
package unity.annotation;

import java.io.Serializable;
import java.sql.Types;
import java.util.LinkedHashMap;

/**
 * A column of a source table, with the values JDBC DatabaseMetaData.getColumns describes.
 */
public class SourceField implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String tableCatalog;
    protected String tableSchema;
    protected String tableName;
    protected String columnName;
    protected int dataType;
    protected String dataTypeName;
    /**
     * Also returned as the display size; setSizeByType overwrites it together with decimalDigits,
     * numberPrecisionRadix and characterOctetLength.
     */
    protected int byteSize;
    protected int decimalDigits;
    /**
     * After setSizeByType, radix 10 marks a numeric or date/time size and 0 marks a type sized by
     * the caller's maximum.
     */
    protected int numberPrecisionRadix;
    protected int nullable;
    protected String remarks;
    protected String defaultValue;
    protected int characterOctetLength;
    protected int ordinalPosition;
    protected String isNullable;
    /**
     * Null until a constructor, setParentTable or a SourceTable that receives the field sets it;
     * SourceTable only fills it when null, so a field keeps the first table it was given.
     */
    protected SourceTable parentTable;

    /** Extra settings of the field, such as "output" = "false" to leave it out of SELECT *. */
    protected LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     * Creates an empty field.
     */
    public SourceField() {
    }

    /**
     * Creates a field from the values of DatabaseMetaData.getColumns.
     */
    public SourceField(String TABLE_CAT, String TABLE_SCHEM, String TABLE_NAME, String COLUMN_NAME, int DATA_TYPE, String TYPE_NAME, int COLUMN_SIZE, int DECIMAL_DIGITS, int NUM_PREC_RADIX, int NULLABLE, String REMARKS, String COLUMN_DEF,
            int CHAR_OCTET_LENGTH, int ORDINAL_POSITION, String IS_NULLABLE) {
        // Delegates with no table; the parent link is filled in when the field is put into a
        // SourceTable through addField or setSourceFields.
        this(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, null);
    }

    /**
     * Creates a field of the given table from the values of DatabaseMetaData.getColumns.
     */
    public SourceField(String TABLE_CAT, String TABLE_SCHEM, String TABLE_NAME, String COLUMN_NAME, int DATA_TYPE, String TYPE_NAME, int COLUMN_SIZE, int DECIMAL_DIGITS, int NUM_PREC_RADIX, int NULLABLE, String REMARKS, String COLUMN_DEF,
            int CHAR_OCTET_LENGTH, int ORDINAL_POSITION, String IS_NULLABLE, SourceTable table) {
        // Values are stored as given, with no range or null checks.
        tableCatalog = TABLE_CAT;
        tableSchema = TABLE_SCHEM;
        tableName = TABLE_NAME;
        columnName = COLUMN_NAME;
        dataType = DATA_TYPE;
        dataTypeName = TYPE_NAME;
        byteSize = COLUMN_SIZE;
        decimalDigits = DECIMAL_DIGITS;
        numberPrecisionRadix = NUM_PREC_RADIX;
        nullable = NULLABLE;
        remarks = REMARKS;
        defaultValue = COLUMN_DEF;
        characterOctetLength = CHAR_OCTET_LENGTH;
        ordinalPosition = ORDINAL_POSITION;
        isNullable = IS_NULLABLE;
        parentTable = table;
    }

    public String getTableCatalog() { return tableCatalog; }
    public String getTableSchema() { return tableSchema; }
    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    /** The java.sql.Types code reported by the source. */
    public int getDataType() { return dataType; }
    public String getDataTypeName() { return dataTypeName; }
    /** The column size (COLUMN_SIZE). */
    public int getByteSize() { return byteSize; }
    public int getDecimalDigits() { return decimalDigits; }
    public int getNumberPrecisionRadix() { return numberPrecisionRadix; }
    public int getNullable() { return nullable; }
    public String getRemarks() { return remarks; }
    /** The default value (COLUMN_DEF). */
    public String getDefaultValue() { return defaultValue; }
    public int getCharacterOctetLength() { return characterOctetLength; }
    public int getOrdinalPosition() { return ordinalPosition; }
    public String getIsNullable() { return isNullable; }
    public SourceTable getParentTable() { return parentTable; }
    /** The display size, which is the column size. */
    public int getColumnDisplaySize() { return byteSize; }

    public void setColumnName(String columnName) { this.columnName = columnName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public void setDataType(int dataType) { this.dataType = dataType; }
    public void setDataTypeName(String dataTypeName) { this.dataTypeName = dataTypeName; }
    public void setOrdinalPosition(int ordinalPosition) { this.ordinalPosition = ordinalPosition; }
    public void setParentTable(SourceTable parentTable) { this.parentTable = parentTable; }

    /**
     * Returns a property of the field, or null.
     */
    public Object getProperty(String name) {
        // Returns null both for a missing name and for a name stored with a null value.
        return properties.get(name);
    }

    /**
     * Returns the java.sql.Types code the engine uses for values of this field: the reported type,
     * with the long and national character types as VARCHAR, TINYINT as SMALLINT and FLOAT (which
     * JDBC reads as a double) as DOUBLE.
     */
    public int getJavaDataType() {
        // Example: a column reported as NVARCHAR yields VARCHAR and one reported as TINYINT yields
        // SMALLINT; INTEGER and any other code not listed come back unchanged.
        switch (dataType) {
            case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
                return Types.VARCHAR;
            case Types.TINYINT: return Types.SMALLINT;
            case Types.FLOAT: return Types.DOUBLE;
            default: return dataType;
        }
    }

    /**
     * Returns the column name as written in SQL: quoted if it is not a regular identifier.
     */
    public String getUnitySQLColumnName() {
        // Null and empty names are returned unchanged, so they never reach SourceTable.sqlName;
        // any other name is quoted there only when StringFunc.delimitedIdentifier says so.
        return columnName == null || columnName.equals("") ? columnName : SourceTable.sqlName(columnName);
    }

    /**
     * Returns the column name qualified by its table name, as table.column.
     */
    public String getFullSQLColumnName() {
        // Without a table name the result is just the column name; otherwise the table name is
        // used as stored, and only the column part goes through sqlName.
        if (tableName == null || tableName.equals("")) return getUnitySQLColumnName();
        return tableName + '.' + getUnitySQLColumnName();
    }

    /**
     * Sets the size values of a field from its data type. Character and binary types get maxSize.
     */
    public static void setSizeByType(SourceField f, int maxSize) {
        // Radix defaults to 10 and digits to 0; the default branch sets radix to 0, which later
        // selects the octet length.
        int size, radix = 10, digits = 0;
        switch (f.dataType) {
            case Types.BIT: case Types.BOOLEAN: size = 1; break;
            case Types.TINYINT: size = 3; break;
            case Types.SMALLINT: size = 5; break;
            case Types.INTEGER: size = 10; break;
            case Types.BIGINT: size = 19; break;
            case Types.REAL: size = 7; break;
            case Types.FLOAT: case Types.DOUBLE: size = 15; break;
            // Decimal types get a fixed precision of 38 with 10 fractional digits, whatever the
            // source reported.
            case Types.DECIMAL: case Types.NUMERIC: size = 38; digits = 10; break;
            case Types.DATE: size = 10; break;
            case Types.TIME: size = 8; break;
            case Types.TIMESTAMP: size = 23; digits = 3; break;
            // Any type not listed, such as VARCHAR or VARBINARY, takes maxSize as its size and
            // radix 0.
            default: size = maxSize; radix = 0;
        }
        f.byteSize = size;
        f.decimalDigits = digits;
        f.numberPrecisionRadix = radix;
        // Example: VARCHAR with maxSize 255 gives size 255, radix 0 and octet length 255; INTEGER
        // gives size 10, radix 10, digits 0 and octet length 0.
        f.characterOctetLength = radix == 0 ? maxSize : 0;
    }

    public String toString() {
        // Example: a field emp.id with type name INTEGER and size 10 prints as emp.id INTEGER(10)
        // when sqlName leaves id unchanged.
        return getFullSQLColumnName() + " " + dataTypeName + "(" + byteSize + ")";
    }

    /**
     * Returns the elements of this field for a schema file, without the enclosing FIELD element.
     */
    public String toXML() {
        // Each element is indented eight spaces, two levels below FIELD; properties are written
        // last, after the fixed elements.
        String in = "        ";
        return CommonMethods.element(in, "tableCatalog", tableCatalog) + CommonMethods.element(in, "tableSchema", tableSchema)
                + CommonMethods.element(in, "tableName", tableName) + CommonMethods.element(in, "columnName", columnName)
                + CommonMethods.element(in, "dataType", dataType) + CommonMethods.element(in, "dataTypeName", dataTypeName)
                + CommonMethods.element(in, "byteSize", byteSize) + CommonMethods.element(in, "decimalDigits", decimalDigits)
                + CommonMethods.element(in, "numberPrecisionRadix", numberPrecisionRadix) + CommonMethods.element(in, "nullable", nullable)
                + CommonMethods.element(in, "remarks", remarks) + CommonMethods.element(in, "defaultValue", defaultValue)
                + CommonMethods.element(in, "characterOctetLength", characterOctetLength) + CommonMethods.element(in, "ordinalPosition", ordinalPosition)
                + CommonMethods.element(in, "isNullable", isNullable) + CommonMethods.properties(in, properties);
    }
}
