/*
 * Acts as a SAX handler that collects the columns of one table from its WSDL. It starts when it
 * meets the xsd:element named getResponse, records each later named xsd:element as a field, and
 * stops when the first xsd:complexType closes. Fields keep document order, take their SQL type
 * from the XSD type attribute, and are numbered from 1.
 */
package snow.conn;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import snow.jdbc.SNowDriver;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceField;
import unity.engine.Attribute;

/** Simple class for parsing WSDL XML to extract columns from a table
 */
public class WSDLParser extends DefaultHandler
{
  /**
   * Starts at 0, is 1 while columns are collected, and is 2 after the first complexType closes.
   */
  private int status;
  private LinkedHashMap<String, SourceField> fields;
  private String tableName;
  
  public WSDLParser(String tableName)
  {
    this.tableName = tableName;
    fields = new LinkedHashMap<String, SourceField>();
  }
  
  public LinkedHashMap<String, SourceField> getFields()
  {
    return fields;
  }
  
  // definitions/types/xsd:schema/xsd:element name=getResponse/xsd:complexType/
  public void startElement(String uri, String localName, String qName, 
      Attributes attributes) throws SAXException
  {
    // Each named xsd:element met while status is 1 becomes a column of the table; one without a
    // name (a ref) is none.
    if ( qName.equals("xsd:element") && "getResponse".equals(attributes.getValue("name")) )
    {
      status = 1;
    }
    else if ( status == 1 && qName.equals("xsd:element") && attributes.getValue("name") != null )
    {
      SourceField field = new AnnotatedSourceField();

      String fname = attributes.getValue("name");
      int dataType = Attribute.getTypeByXSDType(attributes.getValue("type"));
      
      field.setColumnName(fname);
      field.setDataTypeName(Attribute.getTypeName(dataType));
      field.setDataType(dataType);
      field.setTableName(tableName);
      // The ordinal is the map size plus one, so the first column is 1. A repeated name replaces
      // the earlier entry but takes the next number: after a and b, a second a gets 3.
      field.setOrdinalPosition(fields.size() + 1);

      SourceField.setSizeByType(field, SNowDriver.STRING_MAX_FIELD_SIZE);
      
      fields.put(field.getColumnName(), field);
    }
  }
  
  public void endElement(String uri, String localName, String qName) 
      throws SAXException
  {
    if ( status == 1 && qName.equals("xsd:complexType") )
    {
      // Ends collection, so elements of any later types are not taken as columns.
      status = 2;
    }
  }
}
