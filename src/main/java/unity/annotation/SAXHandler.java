/*
 * Builds a database from a schema file as a SAX parse runs, keeping the element under construction
 * in fields. startElement opens a table, field or key, characters collects text, and endElement
 * routes each closing tag by whichever of field, keyElement and table is open, innermost first. So
 * the same tag, such as tableName, sets a field's or a table's value depending on context. Closing
 * FIELD, a key element or TABLE attaches the built object and resets its holder. startDocument
 * creates a fresh database, so getDatabase gives the result of the last parse.
 */
package unity.annotation;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import unity.mapping.DatabaseMapping;

/**
 * Reads a schema file (the text AnnotatedSourceDatabase.exportXML writes) into an
 * AnnotatedSourceDatabase. The root element holds the database settings and TABLE elements; a
 * TABLE holds its settings, FIELDS/FIELD elements, then PRIMARYKEY, CANDIDATEKEY, FOREIGNKEY (with
 * toTableName) and JOIN elements. Each key names its fields by column name in fieldName elements.
 * A database without a databaseId gets the id of its product in DatabaseMapping.
 */
public class SAXHandler extends DefaultHandler {

    protected GlobalSchema globalSchema;
    protected AnnotatedSourceDatabase db;
    protected AnnotatedSourceTable table;
    protected AnnotatedSourceField field;
    /** The key or join element being read, or null. */
    protected String keyElement;
    /**
     * Values of the open key or join element; all are reset when one starts, so nothing carries
     * over from the previous key.
     */
    protected String keyName, keyType, toTableName, fromTableName, fromKeyName, toKeyName;
    /**
     * Column names from fieldName elements, in file order; this order becomes the order of the
     * key's fields.
     */
    protected ArrayList<String> keyFields = new ArrayList<String>();
    protected String propertyName;
    /**
     * Holds only the current element's text: it is cleared at every start and end tag. So a
     * parent's text around its child elements is dropped and only a leaf's text is kept.
     */
    protected StringBuilder text = new StringBuilder();

    /**
     * Creates a handler for a schema file of the given global schema.
     */
    public SAXHandler(GlobalSchema globalSchema) {
        this.globalSchema = globalSchema;
    }

    /** Returns the database read. */
    public AnnotatedSourceDatabase getDatabase() {
        return db;
    }

    public void startDocument() {
        // Blank names and a '"' delimiter are the defaults; url and driver stay null and
        // databaseId stays 0 unless the file sets them.
        db = new AnnotatedSourceDatabase("", "", "", "", null, null, '"');
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("TABLE")) {
            // The table name starts as "" until the table's tableName element replaces it.
            table = new AnnotatedSourceTable(null, null, "", null, null, null);
        } else if (qName.equals("FIELD")) {
            field = new AnnotatedSourceField(null, null, null, null, 0, null, 0, 0, 0, 0, null, null, 0, 0, null);
            // The semantic name starts blank, and a semanticFieldName element replaces it.
            field.setSemanticFieldName("");
        } else if (qName.equals("PRIMARYKEY") || qName.equals("CANDIDATEKEY") || qName.equals("FOREIGNKEY") || qName.equals("JOIN")) {
            keyElement = qName;
            keyName = keyType = toTableName = fromTableName = fromKeyName = toKeyName = null;
            keyFields.clear();
        } else if (qName.equals("property")) {
            // The name attribute is kept until the property's end tag, where the value is stored
            // under it.
            propertyName = attributes.getValue("name");
        }
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        // Values are trimmed, so leading and trailing spaces in the file are lost.
        String value = text.toString().trim();
        text.setLength(0);
        // A property belongs to the open field if there is one, otherwise to the database; so a
        // property inside a TABLE but outside any FIELD goes to the database.
        if (qName.equals("property")) {
            (field != null ? field.properties : db.properties).put(propertyName, value);
        } else if (field != null) {
            // Field elements are checked before keys and tables, because a field lies inside a
            // table and shares tag names such as tableName with it.
            endFieldElement(qName, value);
        } else if (keyElement != null) {
            endKeyElement(qName, value);
        } else if (table != null) {
            endTableElement(qName, value);
        } else {
            endDatabaseElement(qName, value);
        }
    }

    public void endDocument() {
        // A databaseId of 0, whether absent or written as 0, counts as unset and is looked up from
        // the product in DatabaseMapping.
        if (db.getDatabaseId() == 0) db.setDatabaseId(DatabaseMapping.getDatabaseId(db));
    }

    private void endDatabaseElement(String name, String value) {
        switch (name) {
            case "databaseName": db.databaseName = value; break;
            case "databaseProductName": db.databaseProductName = value; break;
            case "databaseProductVersion": db.databaseProductVersion = value; break;
            // parseInt throws NumberFormatException on a blank or non-numeric value, and the
            // exception propagates out of the handler.
            case "databaseId": db.databaseId = Integer.parseInt(value); break;
            // An empty element keeps the default '"'; only the first character of a longer value
            // is used.
            case "delimitChar": db.delimitChar = value.length() > 0 ? value.charAt(0) : '"'; break;
            case "url": db.url = value; break;
            case "javaDriverClassName": db.javaDriverClassName = value; break;
            case "userId": db.userId = value; break;
            case "password": db.password = value; break;
            case "tableInclude": db.tableInclude = value; break;
            case "tableExclude": db.tableExclude = value; break;
            case "catalogInclude": db.catalogInclude = value; break;
            // Tags not listed, such as the root XSPEC, are ignored.
            default:
        }
    }

    private void endTableElement(String name, String value) {
        switch (name) {
            case "tableName": table.tableName = value; break;
            case "catalogName": table.catalogName = value; break;
            case "schemaName": table.schemaName = value; break;
            case "tableType": table.tableType = value; break;
            case "semanticTableName": table.semanticTableName = value; break;
            case "numTuples": table.numTuples = Integer.parseInt(value); break;
            case "tupleSize": table.tupleSize = Integer.parseInt(value); break;
            // The table is added under the idHashKey of its name, so tableName must be read before
            // the closing tag. Resetting table makes later tags route to the database again.
            case "TABLE":
                table.setParentDatabase(db);
                db.addTable(table);
                table = null;
                break;
            default:
        }
    }

    private void endFieldElement(String name, String value) {
        AnnotatedSourceField f = field;
        switch (name) {
            case "semanticFieldName": f.setSemanticFieldName(value); break;
            case "tableCatalog": f.tableCatalog = value; break;
            case "tableSchema": f.tableSchema = value; break;
            case "tableName": f.tableName = value; break;
            case "columnName": f.columnName = value; break;
            case "dataType": f.dataType = Integer.parseInt(value); break;
            case "dataTypeName": f.dataTypeName = value; break;
            case "byteSize": f.byteSize = Integer.parseInt(value); break;
            case "decimalDigits": f.decimalDigits = Integer.parseInt(value); break;
            case "numberPrecisionRadix": f.numberPrecisionRadix = Integer.parseInt(value); break;
            case "nullable": f.nullable = Integer.parseInt(value); break;
            case "remarks": f.remarks = value; break;
            case "defaultValue": f.defaultValue = value; break;
            case "characterOctetLength": f.characterOctetLength = Integer.parseInt(value); break;
            case "ordinalPosition": f.ordinalPosition = Integer.parseInt(value); break;
            case "isNullable": f.isNullable = value; break;
            case "FIELD":
                // Falls back to the table's name as read so far, which is "" if the table's
                // tableName element comes later in the file.
                if (f.tableName == null) f.tableName = table.tableName;
                f.parentTable = table;
                table.addField(f);
                field = null;
                break;
            default:
        }
    }

    private void endKeyElement(String name, String value) {
        switch (name) {
            case "keyName": keyName = value; break;
            case "keyType": keyType = value; break;
            case "fieldName": keyFields.add(value); break;
            case "toTableName": toTableName = value; break;
            case "fromTableName": fromTableName = value; break;
            case "fromKeyName": fromKeyName = value; break;
            case "toKeyName": toKeyName = value; break;
            default:
                // Any other closing tag inside a key, such as an unknown child, is ignored; only
                // the key's own end tag builds the key.
                if (!name.equals(keyElement)) return;
                ArrayList<SourceField> fields = new ArrayList<SourceField>();
                // Field names are resolved against fields already added to the table, so the
                // table's FIELDS must come before its keys.
                for (String f : keyFields) fields.add(table.getField(f));
                if (name.equals("PRIMARYKEY")) {
                    table.setPrimaryKey(newKey(fields, SourceKey.PRIMARY_KEY));
                } else if (name.equals("CANDIDATEKEY")) {
                    table.getCandidateKeys().add(newKey(fields, SourceKey.CANDIDATE_KEY));
                } else if (name.equals("FOREIGNKEY")) {
                    // A copy of keyFields is passed because the list is cleared and refilled when
                    // the next key element starts.
                    table.getForeignKeys().add(new AnnotatedSourceForeignKey(table, fields, new ArrayList<String>(keyFields), keyName, toTableName));
                } else {
                    // A JOIN uses names only; any fieldName elements read inside it are discarded.
                    table.getJoins().add(new AnnotatedSourceJoin(fromTableName, fromKeyName, toTableName, toKeyName));
                }
                // Clearing keyElement sends later tags back to the table.
                keyElement = null;
        }
    }

    private AnnotatedSourceKey newKey(ArrayList<SourceField> fields, int defaultType) {
        // keyType, when present, must be an integer; when absent, the element's default type
        // applies.
        AnnotatedSourceKey key = new AnnotatedSourceKey(fields, keyType == null ? defaultType : Integer.parseInt(keyType), keyName);
        key.setTable(table);
        return key;
    }
}
