package mongodb.jdbc;

import com.mongodb.DB;

import java.sql.Array;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import mongodb.conn.ServerConnection;

import unity.annotation.GlobalSchema;
import unity.engine.Attribute;
import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * Connection for MongoDB servers. Statements and metadata it creates share one ServerConnection,
 * which this constructor opens.
 */
public class MongoConnection extends ConnectionImpl
{
  /*
   Error messages are stored outside the code in a resource bundle
   and accessed by a key.
   */
   protected static ResourceBundle resources = ResourceBundle.getBundle(
                                                   "resources/mongo/MongoConnection", locale);
   /**
    * Constructor for this class. It will establish the connection.
    *
    */
   public MongoConnection(String url, ArrayList<String> hosts, ArrayList<Integer> ports, String database, Properties clientInfo) throws SQLException {
	  this.url = url;
	  this.clientInfo = clientInfo;
	  // A null client info is replaced by empty Properties so the lookup and the connect call
	  // below never see null.
	  if (this.clientInfo == null) {
		  this.clientInfo = new Properties();
	  }
	  String dbName = database;
	  // A "dbname" entry in the client info takes precedence over the database argument.
	  if (this.clientInfo.containsKey("dbname")) {
		  dbName = this.clientInfo.getProperty("dbname");
	  }
	  
	  UnityDriver.debug("Database to connect to:.  URL:  " + url);
	  // hosts and ports are parallel lists, so ports needs at least as many entries as hosts.
	  for (int i=0; i<hosts.size(); i++) {
		  UnityDriver.debug("  Server:  " + hosts.get(i) + ":" + ports.get(i));
	  }
	  // The ServerConnection also receives this connection, and connect is given the client info
	  // after the null default above.
	  connection = new ServerConnection(hosts, ports, dbName, this.url, this);
	  connection.connect(this.clientInfo);
   }

   /**
    * This creates a MongoStatement object that is used to make queries to the
    * database.
    * @param resultSetType          This is the result set type parameter.
    * @param resultSetConcurrency   This is the result set concurrency
    parameter.
    * This method returns a MongoStatement object up the chain back to JDBC.
    */
   @Override
   public Statement createStatement(int resultSetType,
                                    int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      // Scroll-sensitive is checked first, so a request for both unsupported options reports that
      // one. Holdability is not passed to the statement.
      if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
         throw new SQLException(resources.getString("nosupportScrollSensitive"));
      } else if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
         throw new SQLException(resources.getString("nosupportConcurUpdatable"));
      }
      return new MongoStatement(this, connection, resultSetType,
                               resultSetConcurrency);
   }

   /**
    * This method returns all the details about the database in which we will
    * query on.
    * This method returns the MongoDatabaseMetaData for the database.
    */
   @Override
   public DatabaseMetaData getMetaData() throws SQLException {
      return new MongoDatabaseMetaData(this, connection);
   }

 
   @Override
   public PreparedStatement prepareStatement(String sql, int resultSetType,
                                             int resultSetConcurrency) throws SQLException {
      return new MongoPreparedStatement(this, connection, resultSetType,
                                    resultSetConcurrency, sql);
   }

   @Override
   public PreparedStatement prepareStatement(String sql, int resultSetType,
                                             int resultSetConcurrency,
                                             int resultSetHoldability) throws SQLException {
      // Holdability is accepted here but not passed to the statement.
      return new MongoPreparedStatement(this, connection,
                                    resultSetType, resultSetConcurrency, sql);
   }
   
   @Override
   public Array createArrayOf(String typeName, Object[] elements)
		   throws SQLException {
	 
	   MongoArray array;
	   if (Attribute.getType(typeName) == Types.ARRAY) {
		   array = new MongoArray<Object>(elements);
	   } else if (Attribute.getType(typeName) == Types.LONGVARCHAR) {
		   array = new MongoArray<Object>(elements);
	   } else if ( Attribute.getType(typeName) == Types.VARCHAR ) {
		   array = new MongoArray<Object>(elements);
	   } else {
		   array = new MongoArray<Object>(elements);
	   }
	   return array;
   }
   
   public void rebuildSchema() throws SQLException {
	   ((ServerConnection)connection).buildSchema();
   }
   
   /**
    * Returns null when there is no server connection. Otherwise the connection is cast to the
    * ServerConnection set by the constructor.
    */
   public DB getDB() {
	   if (connection == null) return null;
	   return ((ServerConnection)connection).getDB();
   }
   
   /**
    * Returns null when there is no server connection, like getDB.
    */
   public GlobalSchema getGlobalSchema() {
	   if (connection == null) return null;
	   return ((ServerConnection)connection).getSchema();
   }
}
