/*
 * Fetches one table's WSDL from a URL, parses it with WSDLParser, and builds an
 * AnnotatedSourceTable from the columns it lists. Before the table is published, the primary key's
 * first field and every foreign key field are swapped for the parsed field objects with the same
 * column name, and each key is pointed at the new table. Many instances run at once, sharing one
 * table map, and all writes to it happen under a lock on that map. Any failure only prints a
 * warning, so that table never enters the map.
 */
package snow.conn;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;

/** Simple class for processing SOAP WSDL requests to retrieve schema information.
 * Used to process SOAP requests in parallel.
 */
public class RequestThread extends Thread
{
  private String url;
  private HashMap<String, SourceField> fields;
  private LinkedHashMap<String, SourceTable> tables;
  /**
   * May be null; only its first field is rebound to the parsed column.
   */
  private SourceKey pkey;
  private ArrayList<SourceForeignKey> fkeys;
  private String tableName;
  private SourceDatabase database;
  
  public RequestThread(SourceDatabase database, String tableName, String url,
      HashMap<String, SourceField> fields, LinkedHashMap<String, SourceTable> tables,
      SourceKey pkey, ArrayList<SourceForeignKey> fkeys)
  {
    super();
    
    this.url = url;
    this.fields = fields;
    this.tables = tables;
    this.pkey = pkey;
    this.fkeys = fkeys;
    this.tableName = tableName;
    this.database = database;
  }
  
  /** Executes the SOAP request.  Processes the result with WSDLParser to extract fields.
   */
  public void run()
  {
    try
    {
      if ( UnityDriver.DEBUG )
      {
        System.out.println("Extracting: " + url);
      }
      
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Disabling both external entity features keeps the parser from loading entity content from
      // outside the WSDL document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      WSDLParser parser = new WSDLParser(tableName);
      URLConnection connection = new URL(url).openConnection();
      
      connection.connect();
      saxParser.parse(connection.getInputStream(), parser);
      
      // The WSDL column list replaces the map given to the constructor, so the table's columns
      // come from the server's WSDL rather than from the caller.
      fields = parser.getFields();
      
      SourceTable table = new AnnotatedSourceTable(null, null, tableName, null, fields, pkey);
      table.setSourceFields(fields);
      
      if ( pkey != null )
      {
        ArrayList<SourceField> pfields = pkey.getFields();
      
        // If the WSDL has no column of that name, the map lookup gives null and that key slot
        // becomes null.
        pfields.set(0, fields.get(pfields.get(0).getColumnName()));
        pkey.setTable(table);
      }
      
      for ( int ii = 0; ii < fkeys.size(); ii++ )
      {
        SourceForeignKey fkey = fkeys.get(ii);
        ArrayList<SourceField> ffields = fkey.getFields();
        
        for ( int jj = 0; jj < ffields.size(); jj++ )
        {
          // Each foreign key field is replaced in place by position, so a key on columns [a, b]
          // ends up holding the parsed fields for a and b.
          ffields.set(jj, fields.get(ffields.get(jj).getColumnName()));
        }
        
        fkey.setTable(table);
      }
      
      table.setParentDatabase(database);
      table.setForeignKeys(fkeys);
      
      // The table map is shared by all request threads
      synchronized ( tables )
      {
        tables.put(tableName, table);
      }
      
      if ( UnityDriver.DEBUG )
      {
        System.out.println("Done extract: " + url);
      }
    }
    catch (Exception ex)
    {
      // The exception is swallowed, so the caller learns of the failure only because this table is
      // absent from the shared map.
      System.out.println("WARNING. Unable to retrieve schema information for " + tableName + " using URL: " + url + " Exception: " + ex);
    }
  }

}
