package mongodb.jdbc;

import java.sql.SQLException;
import java.util.ResourceBundle;

import unity.engine.Relation;
import unity.generic.jdbc.ResultSetMetaDataImpl;

/**
 * This class is the implementation of ResultSetMetaData for the MongoDB JDBC
 * capability.
 */

public class MongoResultSetMetaData extends ResultSetMetaDataImpl {
   /*
   Error messages are stored outside the code in a resource bundle
   and accessed by a key.
   */
   protected static ResourceBundle resources = ResourceBundle.getBundle(
                                              "resources/mongo/MongoResultSetMetaData", locale);
   /**
    * This is the constructor for this class
    *
    */
   public MongoResultSetMetaData(Relation relation) throws SQLException {
	  // All column information comes from the relation. This class adds only its own resource
	  // bundle for messages.
	  super(relation);		   
   }

   /**
    * A document may lack any field, so every column may be null.
    */
   public int isNullable(int column) throws SQLException {
	  return columnNullable;
   }
}
