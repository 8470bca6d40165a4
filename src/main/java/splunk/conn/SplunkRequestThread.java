package splunk.conn;

import java.util.HashMap;

import splunk.jdbc.SplunkDriver;
import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;

/**
 * This Thread class is used to issue individual requests for tables in the database and
 * adding the tables with column descriptions to the SourceDatabase.  These threads
 * are used when building the global schema for a database.
 * 
 *
 */
public class SplunkRequestThread extends Thread{

    private HashMap<String,SourceField> fields;
    private String tableName;
    private SourceDatabase database;
    private ServerConnection conn;
    
    public SplunkRequestThread(SourceDatabase db,String tn, ServerConnection sc) {
        tableName=tn;
        database=db;
        conn = sc;
    }
    
    public void run() {
        // here is where we will run the code to perform the query
        try {
            if (UnityDriver.DEBUG) System.out.println("Extracting: "+tableName);
            // fields is never assigned here, so the table starts with null fields until a result
            // replaces them.
            SourceTable table=new AnnotatedSourceTable(null,null,tableName,null,fields,null);
            table.setSourceFields(fields);
            Relation rel= new Relation();
            
            HashMap<String, String> queryParams=new HashMap<String,String>();
            // Columns are inferred from a sample of at most 1000 rows. The "search" parameter is
            // only used for DynamicSearch, and the count adds "| head 1000" to every table's
            // search.
            queryParams.put("search", "search * | head 1000");
            queryParams.put("count", "1000");
            SplunkQuery sq = new SplunkQuery(tableName);
            sq.setParameters(queryParams);
            conn.getRecordsCSV("",tableName,queryParams,rel,null,sq);
            // Tables with no sample rows get the placeholder column and are left out of the
            // schema.
            if (!rel.getAttribute(0).getName().equals("No_Search_Results_Returned")) {
                HashMap<String,SourceField> sf=new HashMap<String,SourceField>();
                // copy the columns/types to the source database
                for (int i=0;i<rel.getNumAttributes();i++) {
                    Attribute a=rel.getAttribute(i);
                    SourceField f=new AnnotatedSourceField();
                    // The plain column name is the name and the map key.
                    String colname=a.getName();
                    f.setColumnName(colname);
                    f.setDataType(rel.getAttributeType(i));
                    f.setDataTypeName(Attribute.getTypeName(f.getDataType()));
                    f.setTableName(tableName);
                    f.setOrdinalPosition(i+1);
                    // Sizes are set by type with 10000000 as the size argument.
                    SourceField.setSizeByType(f,SplunkDriver.STRING_MAX_FIELD_SIZE);
                    sf.put(colname,f);
                }
                table.setSourceFields(sf);
                table.setParentDatabase(database);
                database.addTable(table);
            }
            if (UnityDriver.DEBUG) System.out.println("Done extract: "+tableName);
        } catch (Exception e) {
            System.out.println("WARNING. Unable to retrieve schema information for "+tableName+" Exception: "+e);
        }
    }
}
