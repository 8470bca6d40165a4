/*
 * Turns the body of a SOAP getRecords response into typed tuples of a relation. getRows walks
 * sibling elements with element(), which skips text nodes. It matches each value element to an
 * attribute by the unprefixed name that localName gives, and converts the text with Convert. A
 * Fault element becomes an SQLException carrying its faultstring.
 */
package snow.conn;

import java.sql.SQLException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/** Reads the rows of a getRecords response.  Each getRecordsResult element is one row, and each
 * of its child elements the value of the attribute of the same local name, converted to the
 * attribute's type.  Values of attributes the row does not hold are null.
 */
public class SoapResultParser
{
  private Node node;
  private Relation relation;

  /**
   * @param node The first child of the SOAP body (getRecordsResponse, or text before it).
   * @param relation The relation the rows are typed by.
   */
  public SoapResultParser(Node node, Relation relation)
  {
    this.node = node;
    this.relation = relation;
  }

  /** Returns the rows of the response, an empty list if it has none.
   *  @throws SQLException If the response is a SOAP fault or a value does not fit its type.
   */
  public ArrayList<Tuple> getRows() throws SQLException
  {
    ArrayList<Tuple> rows = new ArrayList<Tuple>();
    Node response = element(node);

    // A body with no element at all means no rows, not an error.
    if ( response == null )
    {
      return rows;
    }
    if ( localName(response).equals("Fault") )
    {
      throw new SQLException(((Element) response).getElementsByTagName("faultstring").item(0).getTextContent());
    }
    // Each child element of the response is one row; calling element() on the next sibling steps
    // over whitespace text between rows.
    for ( Node row = element(response.getFirstChild()); row != null; row = element(row.getNextSibling()) )
    {
      // A fresh array for each row, sized to the relation, so attributes that the row does not
      // hold stay null.
      Object[] values = new Object[relation.getNumAttributes()];

      for ( Node col = element(row.getFirstChild()); col != null; col = element(col.getNextSibling()) )
      {
        // Elements not in the relation, such as extra dictionary columns, are ignored.
        int index = relation.getAttributeIndexByName(localName(col));
        String text = col.getTextContent();

        // Empty text is left null rather than converted, so an empty element reads as null
        // whatever the attribute's type.
        if ( index >= 0 && text != null && !text.equals("") )
        {
          values[index] = Convert.convertObject(text, relation.getAttributeType(index));
        }
      }
      rows.add(new Tuple(values, relation));
    }
    return rows;
  }

  /** Returns the node itself or its first following sibling that is an element, skipping text
   * such as whitespace between elements.
   */
  private static Node element(Node n)
  {
    while ( n != null && n.getNodeType() != Node.ELEMENT_NODE )
    {
      n = n.getNextSibling();
    }
    return n;
  }

  /** Returns the element name without its namespace prefix.
   */
  private static String localName(Node n)
  {
    String name = n.getNodeName();
    // Example: "ns:Fault" gives "Fault"; with no colon indexOf returns -1, and the substring from
    // 0 keeps the whole name.
    return name.substring(name.indexOf(':') + 1);
  }
}
