package mongodb.jdbc;

import java.sql.SQLException;
import java.util.ResourceBundle;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;

public class MongoResultSet extends ResultSetImpl {
   /*
   Error messages are stored outside the code in a resource bundle
   and accessed by a key.
   */
   protected static ResourceBundle resources = ResourceBundle.getBundle(
                                              "resources/mongo/MongoResultSet", locale);
   /**
    * This is the constructor for this class
    *
    */
   public MongoResultSet(TableData rows, Relation relation, int resultSetType,
                         MongoStatement stmt) throws SQLException {
	  this.relation = relation;
      // Metadata is built first because the column headers below are read from it.
      meta = new MongoResultSetMetaData(relation);
      this.rows = rows;
      columnHeaders = meta.getColumnHeaders();
      this.stmt = stmt;
      cursor = 0;
      // The current row is built from the same relation, so its columns match the metadata.
      currentRow = new Tuple(relation);

      _resultSetType = resultSetType;
   }

}
