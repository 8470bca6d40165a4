/*
 * Runs SQL queries against a MongoDB database, treating each collection as a table. connect opens
 * the client and calls buildSchema, which samples documents to infer fields and types; parseQuery
 * resolves names against that schema, so connect must come first. executePreparedQuery builds
 * engine operators from the logical query tree, and their leaf scans load whole collections into
 * memory as tuples. The root operator is kept under the statement id until closeStatement, and the
 * result set pulls rows through next(id, t). Queries with a subquery go to a virtual Unity
 * connection instead.
 */
package mongodb.conn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import mongodb.jdbc.MongoResultSet;
import mongodb.jdbc.MongoStatement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQNode;
import unity.query.Optimizer;
import unity.query.SubQuery;
import unity.util.StringFunc;

/** Represents an actual connection to a MongoDB server through the MongoDB Java driver. The
 * collections of the database are the tables; a query is parsed and planned over the schema and
 * run by the engine's operators over the documents of the collections as tuples.  A query with a
 * subquery is run by the virtual-database engine over this connection.
 */
public class ServerConnection implements IServerConnection
{
  /**
   * Number of documents of each collection read to find its fields and their types.
   */
  private static int SAMPLE_SIZE = 1000;

  /**
   * hosts and ports are parallel lists: the port at an index belongs to the host at the same
   * index.
   */
  private ArrayList<String> hosts;
  private ArrayList<Integer> ports;
  private String dbName;
  private String url;
  private Properties properties;
  /**
   * Null until connect succeeds.
   */
  private MongoClient client;
  private DB db;
  /**
   * database and schema are replaced together, at the end of buildSchema.
   */
  private SourceDatabase database;
  private GlobalSchema schema;
  // Operators of the statements' queries; the engine runs its local queries on threads of their own.
  private ConcurrentHashMap<Long, Operator> operators = new ConcurrentHashMap<Long, Operator>();
  /**
   * The parsed query of each statement, kept beside its operator for getCommand and removed
   * together with it.
   */
  private ConcurrentHashMap<Long, GlobalQuery> queries = new ConcurrentHashMap<Long, GlobalQuery>();
  /**
   * The JDBC connection handed to the virtual connection as the source for this database.
   */
  private Connection connection;
  /**
   * Created on the first query with a subquery and reused after that.
   */
  private UnityConnection uconn;

  public ServerConnection(ArrayList<String> hosts, ArrayList<Integer> ports, String dbName, String url, Connection connection)
  {
    this.hosts = hosts;
    this.ports = ports;
    this.dbName = dbName;
    this.url = url;
    this.connection = connection;
  }

  /** Connects to the servers and builds the schema from the collections.  Credentials are sent
   * only when a user is given.
   */
  public void connect(Properties properties) throws SQLException
  {
    this.properties = properties;
    ArrayList<ServerAddress> addresses = new ArrayList<ServerAddress>();
    for (int i = 0; i < hosts.size(); i++)
    {
      // ports.get(i) needs ports to have at least as many entries as hosts.
      addresses.add(new ServerAddress(hosts.get(i), ports.get(i)));
    }
    String user = properties.getProperty("user");
    try
    {
      if (user == null || user.equals(""))
      {
        client = new MongoClient(addresses);
      }
      else
      {
        // A user with no password property authenticates with an empty password; the credential is
        // given dbName, the database taken from the URL.
        String password = properties.getProperty("password", "");
        client = new MongoClient(addresses, MongoCredential.createCredential(user, dbName, password.toCharArray()),
            MongoClientOptions.builder().build());
      }
      db = client.getDB(dbName);
    }
    catch (MongoException ex)
    {
      // The MongoDB exception is kept as the cause.
      throw new SQLException(ex);
    }
    // The schema is built at once, so connect returns only after every collection has been
    // sampled.
    buildSchema();
  }

  /** Parse a query into a GlobalQuery object.
   */
  public GlobalQuery parseQuery(String sql) throws SQLException
  {
    GlobalParser gp = new GlobalParser(false, true);
    // The terminator check applies only to the text that is parsed; the next line stores the
    // caller's unaltered text.
    GlobalQuery gquery = gp.parse(StringFunc.verifyTerminator(sql), schema);
    gquery.setQueryString(sql);
    return gquery;
  }

  /** Parses and executes a query.
   */
  public ResultSet executeQuery(String sql, int resultSetType, MongoStatement stmt) throws SQLException
  {
    return executePreparedQuery(parseQuery(sql), resultSetType, stmt);
  }

  /** Executes a parsed query: the engine's operators of its logical query tree run over the
   * documents of the collections.  The rows are read through next(id, t).
   */
  public ResultSet executePreparedQuery(GlobalQuery gquery, int resultSetType, MongoStatement stmt) throws SQLException
  {
    long id = stmt.getStatementId();
    // Any earlier query of the same statement is closed first, so a statement has at most one open
    // operator.
    closeStatement(id);
    // A subquery is read through local queries, which only the engine sets up; this comes before
    // basicOptimization, which evaluates a condition without fields, such as EXISTS, at once.
    for (LQExprNode expr : LQNode.getAllExprNodes(gquery.getLogicalQueryTree().getRoot()))
    {
      if (expr.getContent() instanceof SubQuery)
        return processQueryWithUnity(gquery);
    }
    Optimizer.basicOptimization(gquery);
    if (UnityDriver.DEBUG)
    {
      System.out.println("Logical query tree: \n");
      gquery.getLogicalQueryTree().print();
    }
    // Operators are built recursively from the root, and init must run before any row is pulled.
    Operator op = buildOperator(gquery.getLogicalQueryTree().getRoot(), gquery);
    op.init();
    // Registered under the statement id only after init succeeds, so next never reaches an
    // operator that was not initialised.
    operators.put(id, op);
    queries.put(id, gquery);

    Relation relation = op.getOutputRelation();
    // The flag is true for every result set type other than TYPE_FORWARD_ONLY; the id is how
    // TableData pulls this statement's rows through next.
    TableData data = new TableData(this, resultSetType != ResultSet.TYPE_FORWARD_ONLY, id);
    data.setRelation(relation);
    return new MongoResultSet(data, relation, resultSetType, stmt);
  }

  /** Processes a query in the engine with local execution: each collection's part of the query
   * comes back to this connection as a query of its own, and the engine does the rest.
   */
  private ResultSet processQueryWithUnity(GlobalQuery gquery) throws SQLException
  {
    // The virtual connection is created once, but the schema and source connection are set again
    // on every call.
    if (uconn == null)
      uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", new Properties());
    uconn.setGlobalSchema(schema);
    uconn.setConnection(database.getDatabaseName(), connection);
    UnityStatement stmt = (UnityStatement) uconn.createStatement();
    // Set before the Optimizer is constructed from gquery.
    gquery.setLocalProcessing(true);
    return stmt.executeQuery(new Optimizer(gquery, true, stmt).optimize());
  }

  /** Builds the operator of a node over the operators of its children.  A table is scanned from
   * its collection.
   */
  private Operator buildOperator(LQNode node, GlobalQuery gquery) throws SQLException
  {
    // A table reference is a leaf; any other node has its children's operators built first,
    // recursively, and then combined.
    if (node instanceof LQExprNode && node.getContent() instanceof GQTableRef)
    {
      return scan((GQTableRef) node.getContent());
    }
    Operator[] inputs = new Operator[node.getNumChildren()];
    for (int i = 0; i < inputs.length; i++)
    {
      inputs[i] = buildOperator(node.getChild(i), gquery);
    }
    return node.buildOperator(inputs, gquery, null);
  }

  /** Reads the documents of the collection of a table as tuples.  The fields of the table, in
   * schema order, are the attributes; a document without a field has null there.
   */
  private Operator scan(GQTableRef tableRef) throws SQLException
  {
    AnnotatedSourceTable table = tableRef.getTable();
    ArrayList<Attribute> attrs = new ArrayList<Attribute>();
    // Attribute order follows the table's field order, which is the order the fields were first
    // seen in buildSchema's sample.
    for (Iterator<AnnotatedSourceField> it = table.fieldIterator(); it.hasNext();)
    {
      AnnotatedSourceField field = it.next();
      Attribute attr = new Attribute(field.getColumnName(), field.getDataType(), field.getColumnDisplaySize());
      // Expressions find their column by the field reference of this table.
      for (GQFieldRef ref : tableRef.getFieldRefs())
      {
        // Identity comparison: the reference must point at this exact field object from the
        // schema.
        if (ref.getField() == field)
          attr.setReference(ref);
      }
      attrs.add(attr);
    }
    Relation relation = new Relation(attrs.toArray(new Attribute[attrs.size()]));
    ArrayList<Tuple> rows = new ArrayList<Tuple>();
    try
    {
      // find with no filter reads the whole collection into memory before the scan operator is
      // returned, so conditions are applied by the operators above, not by MongoDB.
      DBCursor cursor = db.getCollection(table.getTableName()).find();
      while (cursor.hasNext())
      {
        DBObject doc = cursor.next();
        Object[] values = new Object[attrs.size()];
        for (int i = 0; i < values.length; i++)
        {
          // Top-level lookup by name only: a field missing from the document stays null, and a
          // field not in the sampled schema has no attribute and is dropped.
          values[i] = doc.get(attrs.get(i).getName());
          // Values of text columns, such as ids or fields of mixed types, are given as text.
          if (values[i] != null && attrs.get(i).getType() == Types.VARCHAR)
            values[i] = values[i].toString();
        }
        rows.add(new Tuple(values, relation));
      }
      cursor.close();
    }
    catch (MongoException ex)
    {
      throw new SQLException(ex);
    }
    return new ArrayListScan(rows, relation);
  }

  /** Pass off next call to the operator for this statement Id.
   */
  public boolean next(long id, Tuple t) throws SQLException
  {
    Operator op = operators.get(id);
    // An unknown or already closed statement id reports no more rows instead of failing.
    return op != null && op.next(t);
  }

  /** Not supported by server.
   */
  public boolean get(long id, int index, Tuple t) throws SQLException
  {
    return false;
  }

  public int getLast(long id) throws SQLException
  {
    return 0;
  }

  public void close() throws SQLException
  {
    // Does nothing before connect, while client is still null.
    if (client != null)
      client.close();
  }

  /** Close the query operator for the statement Id.
   */
  public void closeStatement(long statementId) throws SQLException
  {
    // An unknown id removes nothing, which is why executePreparedQuery can call this before every
    // new query.
    Operator op = operators.remove(statementId);
    queries.remove(statementId);
    if (op != null)
      op.close();
  }

  /** Get the user name for this connection.
   */
  public String getUserName()
  {
    // Valid only after connect has stored the properties.
    return properties.getProperty("user");
  }

  public Properties getProperties()
  {
    return properties;
  }

  /** Get the source database for this connection.
   */
  public SourceDatabase getDatabase()
  {
    return database;
  }

  /** Get the global schema holding the source database.
   */
  public GlobalSchema getSchema()
  {
    return schema;
  }

  /** Get the MongoDB database of this connection.
   */
  public DB getDB()
  {
    return db;
  }

  /** Builds the database and schema: each collection is a table, whose fields and types are those
   * of its sampled documents.  A field holding values of several types is text.
   */
  public void buildSchema() throws SQLException
  {
    if (UnityDriver.DEBUG)
    {
      System.out.println("Building schema");
    }
    // Catalog and name are both dbName, the URL is rebuilt from the driver prefix and the URL text
    // passed to the constructor, and identifiers are quoted with a double quote.
    SourceDatabase sdb = new AnnotatedSourceDatabase(dbName, dbName, "MongoDB", "", "jdbc:mongodb://" + url, "mongodb.jdbc.MongoDriver", '"');
    try
    {
      for (String name : db.getCollectionNames())
      {
        LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
        // Only the first SAMPLE_SIZE documents (1000) define the fields; a field that appears only
        // in later documents gets no column.
        DBCursor cursor = db.getCollection(name).find().limit(SAMPLE_SIZE);
        while (cursor.hasNext())
        {
          DBObject doc = cursor.next();
          for (String key : doc.keySet())
          {
            Object value = doc.get(key);
            int type = value == null ? Types.NULL : Attribute.getType(value);
            Integer known = types.get(key);
            // The first non-null type seen for a key is kept, and a null never overwrites it. A
            // different non-null type turns the field into VARCHAR. An integer followed by a
            // string gives VARCHAR, while a string followed only by nulls keeps the string's type.
            if (known == null || known == Types.NULL)
              types.put(key, type);
            else if (type != Types.NULL && type != known)
              types.put(key, Types.VARCHAR);
          }
        }
        cursor.close();

        AnnotatedSourceTable table = new AnnotatedSourceTable(null, null, name, null, null, null);
        int position = 1;
        for (String key : types.keySet())
        {
          // A field seen only with null values becomes VARCHAR.
          int type = types.get(key) == Types.NULL ? Types.VARCHAR : types.get(key);
          // A document may lack the field, so every field is nullable.
          SourceField field = new AnnotatedSourceField(null, null, name, key, type, Attribute.getTypeName(type), 0, 0, 0,
              DatabaseMetaData.columnNullable, null, null, 0, position++, "YES");
          SourceField.setSizeByType(field, 10000000);
          table.addField(field);
        }
        table.setParentDatabase(sdb);
        sdb.addTable(table);
      }
    }
    catch (MongoException ex)
    {
      throw new SQLException(ex);
    }
    // Assigned only after every collection was read, so a MongoException leaves the previous
    // database and schema in place.
    database = sdb;
    // A fresh schema holding only this database, against which parseQuery resolves table names.
    schema = new GlobalSchema();
    schema.addDatabase(database);
  }

  /**
   * Rows come from in-memory lists, so fetch hints have nothing to change.
   */
  public void setFetchSize(int rows, int direction)
  {
    // No implementation
  }

  public GlobalCommand getCommand(long id) throws SQLException
  {
    // Null when the statement has no open query.
    return queries.get(id);
  }
}
