package unity.annotation;

import java.io.Serializable;

/**
 * This object stores a source field together with its semantic name.
 */
public class AnnotatedSourceField extends SourceField implements Serializable
{
	
	/**
	 * The unique ID for this object.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The semantic name for this field.
	 */
	private String semanticFieldName = "";	

	// Constructors
	/**
	 * Creates an annotation field based upon the given field.
	 */
	public AnnotatedSourceField(SourceField sourceField)
	{
		// Copies every SourceField value, including the parent table. A semantic name on an
		// annotated source is not copied: it is reset to the full SQL column name.
		this(sourceField.getTableCatalog(), sourceField.getTableSchema(), sourceField.getTableName(), sourceField.getColumnName(), sourceField.getDataType(), sourceField.getDataTypeName(), sourceField.getByteSize(), sourceField.getDecimalDigits(),
				sourceField.getNumberPrecisionRadix(), sourceField.getNullable(), sourceField.getRemarks(), sourceField.getDefaultValue(), sourceField.getCharacterOctetLength(), sourceField.getOrdinalPosition(), sourceField.getIsNullable(),
				sourceField.getParentTable());
	}

	/**
	 * Creates an annotation field.
	 */
	public AnnotatedSourceField(String TABLE_CAT, String TABLE_SCHEM, String TABLE_NAME, String COLUMN_NAME, int DATA_TYPE, String TYPE_NAME, int COLUMN_SIZE, int DECIMAL_DIGITS, int NUM_PREC_RADIX, int NULLABLE, String REMARKS, String COLUMN_DEF,
			int CHAR_OCTET_LENGTH, int ORDINAL_POSITION, String IS_NULLABLE)
	{
		// No parent table is attached.
		this(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, null);
	}

	/**
	 * Creates an annotation field with an attached table.
	 */
	public AnnotatedSourceField(String TABLE_CAT, String TABLE_SCHEM, String TABLE_NAME, String COLUMN_NAME, int DATA_TYPE, String TYPE_NAME, int COLUMN_SIZE, int DECIMAL_DIGITS, int NUM_PREC_RADIX, int NULLABLE, String REMARKS, String COLUMN_DEF,
			int CHAR_OCTET_LENGTH, int ORDINAL_POSITION, String IS_NULLABLE, SourceTable table)
	{
		super(TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, table);
		// Set after the super call, so the default semantic name is built from the values just
		// stored.
		this.semanticFieldName=getFullSQLColumnName();
	}

	/**
	 * Creates an annotation field with an attached table.
	 */
	public AnnotatedSourceField(String COLUMN_NAME, String TABLE_NAME, SourceTable table)
	{
		// Only the names and parent table are set; all other SourceField values keep their
		// defaults. The semantic name is computed only after these assignments.
		this.columnName = COLUMN_NAME;
		this.tableName = TABLE_NAME;
		this.parentTable = table;
		this.semanticFieldName=getFullSQLColumnName();
	}

	/**
	 * Creates an empty annotation field.
	 */
	public AnnotatedSourceField()
	{
		// All strings are empty, all numbers 0 and there is no parent table.
		this("", "", "", "", 0, "", 0, 0, 0, 0, "", "", 0, 0, "");
	}

	/**
	 * Sets the semantic name for this field.
	 */
	public void setSemanticFieldName(String semanticFieldName)
	{
		// No check is made; the value is written as is by toXML.
		this.semanticFieldName=semanticFieldName;
	}

	/**
	 * Gets the semantic name for this field.
	 */
	public String getSemanticFieldName()
	{
		return semanticFieldName;
	}

	/**
	 * Returns the string form of this field.
	 */
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Exports this object as a XML block.
	 */
	public String toXML()
	{
		// 2000 is only an initial capacity; the buffer grows as needed.
		StringBuffer str = new StringBuffer(2000);
		// The semantic name element is written before the inherited elements, and its value goes
		// through exportString.
		str.append("        <semanticFieldName>" + CommonMethods.exportString(semanticFieldName) + "</semanticFieldName>\n");
		str.append(super.toXML());
		return str.toString();
	}

}
