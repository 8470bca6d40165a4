/*
 * Holds static, shared lookup tables filled from an XML mapping document: Unity types, database
 * dialects, drivers, global functions and per-database function mappings. load must run before any
 * lookup, and every later call reads the same maps; loading again adds entries or replaces them by
 * key. Function translation resolves a name through getFunction (arity-qualified key first, then
 * the bare name), then getMapping and findDatabaseFunction, which climb a dialect's parent chain.
 * If no database form is found, the global expression text is used, and failing that the call is
 * written out as is. getDatabase picks a loaded dialect from a source's product name and version
 * string.
 */
package unity.mapping;

import java.io.BufferedReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.annotation.CommonMethods;
import unity.annotation.SourceDatabase;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.query.LQNode;

/**
This class stores how to map non-standard global functions to
local DBMSs.
*/

public class DatabaseMapping
{

    /**
     * Global functions keyed by GlobalFunction.getKey; getFunction probes both "NAME-arity" and
     * "NAME" in upper case, so keys must use that form to be found.
     */
    private static HashMap<String,GlobalFunction> functions = new HashMap<String,GlobalFunction>();
    /**
     * Dialects by database id; a dialect's parent id indexes back into this map, and a parent id
     * of 0 ends the chain.
     */
    private static HashMap<Integer,Database> databases = new HashMap<Integer,Database>();
    /**
     * A TreeMap, so getDrivers hands callers the drivers sorted by name.
     */
    private static TreeMap<String,Driver> drivers = new TreeMap<String,Driver>();
    /**
     * findDatabaseFunction probes this as databaseId + "-" + unityId, so a mapping is found only
     * if DatabaseFunction.getKey yields that same form.
     */
    private static HashMap<String,DatabaseFunction> dbfunctions = new HashMap<String,DatabaseFunction>();
    /**
     * Unity types by id; getDatabaseType falls back to these when no dialect defines the type.
     */
    private static HashMap<Integer,TypeInfo> types = new HashMap<Integer,TypeInfo>();

/**
* Read an XML file with the type and function names.
*/
    public static void load(BufferedReader fd)
        throws SQLException
    {
        Document doc=null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // The mapping file does not need external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // Any parser or I/O failure is rethrown as an SQLException holding the localized
            // message plus the original exception text, so callers see one exception type.
            doc = docBuilder.parse(new InputSource(fd));
        } catch (Exception ex) {
            throw new SQLException(UnityDriver.i18n.getString("DatabaseMapping.ReadFileError")+ex.toString());
        }

        // The root must hold five sections in this fixed order: types, databases, drivers,
        // functions, then database function mappings. Each section is reached by stepping to the
        // next sibling and skipping one text node, so only a single whitespace node may sit
        // between sections.
        Node rootNode = doc.getDocumentElement();
        Node section = rootNode.getFirstChild();
        if ( section.getNodeType() == Node.TEXT_NODE ) section = section.getNextSibling();
        for ( Node node = section.getFirstChild(); node != null; node=node.getNextSibling() ) {
            // Whitespace text and elements with other names inside the section are passed over.
            if ( !node.getNodeName().equals("UnityType") ) continue;
            TypeInfo ti = new TypeInfo();
            ti.importXML(node);
            // A later type with the same id replaces the earlier one.
            types.put(ti.getUnityId(), ti);
        }

        section = section.getNextSibling();
        if ( section.getNodeType() == Node.TEXT_NODE ) section = section.getNextSibling();
        for ( Node node = section.getFirstChild(); node != null; node=node.getNextSibling() ) {
            if ( !node.getNodeName().equals("Database") ) continue;
            Database db = new Database();
            db.importXML(node);
            // Databases must be loaded before the fifth section, because the mapping entries are
            // attached to the Database objects found here.
            databases.put(db.getDatabaseId(), db);
        }
        
        section = section.getNextSibling();
        if ( section.getNodeType() == Node.TEXT_NODE ) section = section.getNextSibling();
        for ( Node node = section.getFirstChild(); node != null; node=node.getNextSibling() ) {
            if ( !node.getNodeName().equals("Driver") ) continue;
            Driver driver = new Driver();
            driver.importXML(node);
            drivers.put(driver.getName(), driver);
        }
       
        section = section.getNextSibling();
        if ( section.getNodeType() == Node.TEXT_NODE ) section = section.getNextSibling();
        for ( Node node = section.getFirstChild(); node != null; node=node.getNextSibling() ) {
            if ( !node.getNodeName().equals("Function") ) continue;
            GlobalFunction gf = new GlobalFunction();
            gf.importXML(node);
            functions.put(gf.getKey(), gf);
        }

        // In the mapping section, each Database element's first element child carries the database
        // id, and the next element holds the Function entries for that database.
        section = section.getNextSibling();
        if ( section.getNodeType() == Node.TEXT_NODE ) section = section.getNextSibling();
        Node subnode;
        String databaseId;
        for ( Node node = section.getFirstChild(); node != null; node=node.getNextSibling() ) {
            if ( !node.getNodeName().equals("Database") ) continue;

            subnode = node.getFirstChild();
            if ( subnode.getNodeType()==Node.TEXT_NODE ) subnode = subnode.getNextSibling();
            databaseId = CommonMethods.getName(subnode);
            // The id is parsed with Integer.parseInt, so a non-numeric id throws
            // NumberFormatException, which is not turned into an SQLException.
            Database db = databases.get(Integer.parseInt(databaseId));
            // Mappings for a database id that was not loaded are skipped.
            if ( db == null ) continue;
            subnode = subnode.getNextSibling();
            if ( subnode.getNodeType()==Node.TEXT_NODE ) subnode = subnode.getNextSibling();
            for ( subnode = subnode.getFirstChild(); subnode != null; subnode = subnode.getNextSibling() ) {
                if ( !subnode.getNodeName().equals("Function") ) continue;
                // Each mapping keeps a reference to its owning dialect.
                DatabaseFunction df = new DatabaseFunction(db);
                df.importXML(subnode);
                dbfunctions.put(df.getKey(), df);
            }
        }
    }

/**
* Convert a non-standard function to a string form for this SQL.
* <b>node</b> Represents the function in the global expression.
* @return The string representation of the function in the SQL.
*/
    public static String convert(LQExprNode node)
    {
        // Resolution runs in three steps: a mapping specific to the node's database, then the
        // global expression text with the arguments filled in, and otherwise the call written out
        // verbatim. For example, content "foo" with argument SQL "a" and "b" and no mapping gives
        // "foo(a,b)". The lookup key is upper-cased, but the output keeps the original case.
        StringBuffer ret = new StringBuffer(100);
        GQDatabaseRef dr = node.getDatabase();
        String key = node.getContent().toString().toUpperCase();
        DatabaseFunction df = getMapping(key, dr, node);
        if ( df != null )
            return df.generate(node);
        GlobalFunction gf = getFunction(key, node);
        if ( gf != null ) {
            // The argument SQL is built before the global template is filled, so the nested
            // functions have already been converted.
            ArrayList<String> children = DatabaseFunction.generateChildren(node);
            return DatabaseFunction.generate(gf.getExprText(), node, children);
        }
        ret.append(node.getContent()+"(");
        if ( node.getNumChildren() > 0 ) {
            ret.append(((LQExprNode)node.getChild(0)).generateSQL());
        }
        // Every argument after the first is preceded by a comma, so no trailing separator appears,
        // and a call with no arguments prints "foo()".
        for ( int i=1; i < node.getNumChildren(); ++i ) {
            ret.append(','+((LQExprNode)node.getChild(i)).generateSQL());
        }
        ret.append(')');
        return ret.toString();
    }

    /**
     * Follows the same three steps as convert, but renders arguments with generatePig against the
     * given relation. The database-specific path calls df.generate(node), which does not receive
     * the relation.
     */
    public static String convertPig(LQExprNode node, Relation table)
    {
        StringBuffer ret = new StringBuffer(100);
        GQDatabaseRef dr = node.getDatabase();
        String key = node.getContent().toString().toUpperCase();
        DatabaseFunction df = getMapping(key, dr, node);
        if ( df != null )
            return df.generate(node);
        GlobalFunction gf = getFunction(key, node);
        if ( gf != null ) {
            ArrayList<String> children = DatabaseFunction.generateChildrenPig(node, table);
            return DatabaseFunction.generate(gf.getExprText(), node, children);
        }
        ret.append(node.getContent()+"(");
        if ( node.getNumChildren() > 0 ) {
            ret.append(((LQExprNode)node.getChild(0)).generatePig(table));
        }
        for ( int i=1; i < node.getNumChildren(); ++i ) {
            ret.append(','+((LQExprNode)node.getChild(i)).generatePig(table));
        }
        ret.append(')');
        return ret.toString();
    }

/**
* returns converted text.
*/
    public static String convert(String key, LQNode node, ArrayList<String> args, LQExprNode fnode)
    {
        // Only a database-specific mapping is used. Without one, the node content is returned
        // unchanged and args are ignored, and the global expression text is never consulted.
        StringBuffer ret = new StringBuffer(100);
        GQDatabaseRef dr = node.getDatabase();
        DatabaseFunction df = getMapping(key, dr, fnode);
        if ( df == null ) {
            ret.append(node.getContent());
            return ret.toString();
        }
        return DatabaseFunction.generate(df.getExprText(), node, args);
    }
    
/**
* Converts a unity function into native SQL based on available mappings
* 
* @param key function name
* @param node ref to database information
* @param args arguments, if any
* @param fnode function node, used for its arity
* @return mapping text
*/
	public static String convertUnity(String key, LQNode node, ArrayList<String> args, LQExprNode fnode) {
		// Unlike the four-argument convert, this falls back through getMappingText to the global
		// expression text, or to "" for an unknown key, and fills that template with args.
		return DatabaseFunction.generate(getMappingText(key, node.getDatabase(), fnode), node, args);
	}
    
/**
* @return 0 if the function is not supported.
* @return 1 if the function is supported by this database.
* @return 2 if the function is supported by the map.
*/
    public static int isSupported(String key, GQDatabaseRef dr, LQExprNode node)
    {
        // Returns 1 only when the source's dialect, or one of its ancestors, has a mapping marked
        // supported. A known function whose database information is missing, or whose first
        // mapping found is unsupported, gives 2. For example, a function known globally but mapped
        // by no dialect yields 2.
        GlobalFunction gf = getFunction(key, node);
        if ( gf == null ) return 0;
        if ( dr == null ) return 2;
        SourceDatabase sdb = dr.getDatabase();
        if ( sdb == null ) return 2;
        Database db = databases.get(sdb.getDatabaseId());
        if ( db == null ) return 2;
        if ( findDatabaseFunction(db, gf.getUnityId()) != null ) return 1;
        return 2;
    }

/**
* @return df for this database, or it's super set.
*/
    public static DatabaseFunction findDatabaseFunction(Database db, int unityId)
    {
        // Walks from the given dialect up through its parents, and the first mapping found decides
        // the result. For example, db 5 with parent 3: key "5-12" is absent, "3-12" exists and is
        // supported, so it is returned. If "5-12" exists but is unsupported, null is returned
        // without checking 3.
        Database dialect = db;
        while(true) {
            String key = dialect.getDatabaseId()+"-"+unityId;
            DatabaseFunction df = dbfunctions.get(key);
            if ( df != null ) {
                if ( df.isSupported() ) return df;
                else
                    return null;
            }
            if ( dialect.getParentDialect() == 0 )
                return null;
            // Each non-zero parent id is expected to name a loaded database, since the next pass
            // reads the id from the dialect fetched here.
            dialect = databases.get(dialect.getParentDialect());
        }
    }

/**
* @return df which this db uses for the given key function.
*/
    public static DatabaseFunction getMapping(String key, GQDatabaseRef dr, LQExprNode node)
    {
        // Each missing link (unknown function, no database reference, no source database, unloaded
        // dialect) returns null. The lookup goes through the global function's unity id, so
        // arity-specific variants can map to different database functions.
        GlobalFunction gf = getFunction(key, node);
        if ( gf == null ) return null;
        if ( dr == null ) return null;
        SourceDatabase sdb = dr.getDatabase();
        if ( sdb == null ) return null;
        Database db = databases.get(sdb.getDatabaseId());
        if ( db == null ) return null;
        return findDatabaseFunction(db, gf.getUnityId());
    }

    public static TypeInfo getUnityType(int unityId)
    {
        return types.get(unityId);
    }
    public static TypeInfo getDatabaseType(int unityId, int dbId)
    {
        // An unknown dbId, or a dialect chain that never defines the type, falls back to the plain
        // Unity type, which may itself be null.
        Database db = databases.get(dbId);
        if ( db != null ) {
            TypeInfo t = findDatabaseType(unityId, db);
            if ( t != null ) return t;
        }
        return types.get(unityId);
    }
    public static TypeInfo findDatabaseType(int unityId, Database db)
    {
        // Climbs the parent chain as findDatabaseFunction does, but with no supported flag: the
        // first dialect that defines the type wins.
        Database dialect = db;
        while(true) {
            TypeInfo type = dialect.getType(unityId);
            if ( type != null ) {
                return type;
            }
            if ( dialect.getParentDialect() == 0 )
                return null;
            dialect = databases.get(dialect.getParentDialect());
        }
    }

    public static String getMappingText(String key, GQDatabaseRef dr, LQExprNode node)
    {
        DatabaseFunction df;
        // Without a database reference only the global text can apply; either branch returns ""
        // when the key names no global function.
        if ( dr == null ) {
            GlobalFunction gf = getFunction(key, node);
            if ( gf == null ) return "";
            return gf.getExprText();
        }
        df = DatabaseMapping.getMapping(key, dr, node);
        if ( df == null ) {
            GlobalFunction gf = getFunction(key, node);
            if ( gf == null ) return "";
            return gf.getExprText();
        }
        return df.getExprText();
    }

    /**
     * Search for a unity function evaluation
     * 
     * @param key function to search
     * @param node for accessing arity
     * @return unity function or null 
     */
    public static GlobalFunction getFunction(String key, LQExprNode node) {
    	// Upper-cased here as well, so callers may pass any case. For example, "substr" with three
    	// children tries "SUBSTR-3" first and then "SUBSTR". A null node skips the arity probe.
    	key = key.toUpperCase();
        if(node!=null) {
            String keyArity = key+'-'+node.getNumChildren();
            GlobalFunction gf = functions.get(keyArity);
            if(gf!=null) return gf;
        }
        GlobalFunction gf = functions.get(key);
        if(gf!=null) return gf;
    	
        return null;
    }
/**
* Get the SQLDialect associated with the database product.
*/
    public static Database getDatabase(SourceDatabase sdb)
    {
        Database db = null;
        // The product name is lower-cased for substring tests, but the version string is used as
        // given and must be non-null for most branches. The branches are tested in order and the
        // first substring that matches decides. The result is null when no branch matches or the
        // chosen product name was not loaded.
        String pn = sdb.getDatabaseProductName().toLowerCase();
        String version = sdb.getDatabaseProductVersion();

        if ( pn.contains("microsoft sql") ) {
            // The version is split on dots. For example, "10.00.1600" gives maj "10" and min "00",
            // which selects the 2008 entry. "10.50.1600" matches no case and takes the default
            // below.
            StringTokenizer st = new StringTokenizer(version, ".");
            String maj = st.hasMoreTokens() ? st.nextToken() : null;
            String min = st.hasMoreTokens() ? st.nextToken() : null;
            if ( maj == null || min == null ) {
                db = findDatabase("Microsoft SQL Server 2008");
            } else {
                if ( maj.equals("6") ) {
                    db = findDatabase("Microsoft SQL Server 6.5");
                } else if ( maj.equals("7") ) {
                    db = findDatabase("Microsoft SQL Server 7.0");
                } else if ( maj.equals("8") ) {
                    db = findDatabase("Microsoft SQL Server 2000");
                } else if ( maj.equals("9") ) {
                    db = findDatabase("Microsoft SQL Server 2005");
                } else if ( maj.equals("10") && min.equals("00") ) {
                    db = findDatabase("Microsoft SQL Server 2008");
                } else if ( maj.equals("11") && min.equals("00") ) {
                    db = findDatabase("Microsoft SQL Server 2010");
                }
            }
            if ( db == null )
                db = findDatabase("Microsoft SQL Server 2008");

        } else if( pn.contains("access") ) {
            // The 2007 entry is the default, used when no version substring below matches.
            db = findDatabase("Microsoft Access 2007");
            if ( version.contains("5.0") ) {
                db = findDatabase("Microsoft Access 2010");
            } else if ( version.contains("4.0") ) {
                db = findDatabase("Microsoft Access 2007");
            } else if ( version.contains("2003") ) {
                db = findDatabase("Microsoft Access 2003");
            } else if( version.contains("2002") ) {
                db = findDatabase("Microsoft Access 2002");
            } else if ( version.contains("2000") ) {
                db = findDatabase("Microsoft Access 2000");
            } else if ( version.contains("3.5") ) {
                db = findDatabase("Microsoft Access 97");
            }

        } else if( pn.contains("excel") ) {
            db = findDatabase("Microsoft Excel 2010");
            if ( version.contains("12") ) {
                db = findDatabase("Microsoft Excel 2010");
            }

        } else if( pn.contains("mysql") ) {
            // Substring tests, so a version such as "5.5.28" selects 5.5, and any version
            // containing neither "5.5" nor "5.1" falls to 5.0.
            if ( version.contains("5.5") ) {
                db = findDatabase("MySQL 5.5");
            } else if ( version.contains("5.1") ) {
                db = findDatabase("MySQL 5.1");
            } else {
                db = findDatabase("MySQL 5.0");
            }

        } else if( pn.contains("postgres") ) {
            // Only the first character is examined. For example, "10.4" starts with '1' and
            // matches none of these cases, so it takes the PostgreSQL 8 default.
            if ( version.length() > 0 && version.charAt(0) == '9' ) {
                db = findDatabase("PostgreSQL 9");
            } else if ( version.length() > 0 && version.charAt(0) == '8' ) {
                db = findDatabase("PostgreSQL 8");
            } else if ( version.length() > 0 && version.charAt(0) == '7' ) {
                db = findDatabase("PostgreSQL 7");
            } else if ( version.length() > 0 && version.charAt(0) == '6' ) {
                db = findDatabase("PostgreSQL 6");
            } else
                db = findDatabase("PostgreSQL 8");

        } else if( pn.contains("hsql") ) {
            if ( version.contains("2.2") ) {
                db = findDatabase("HSQLDB 2.2");
            } else if ( version.contains("2.1") ) {
                db = findDatabase("HSQLDB 2.1");
            } else {
                db = findDatabase("HSQLDB 1.8");
            }

        } else if( pn.contains("teradata") ) {
            if ( version.contains("13") ) {
                db = findDatabase("Teradata 13");
            } else if( version.contains("12") ) {
                db = findDatabase("Teradata 12");
            } else {
                db = findDatabase("Teradata 13");
            }

        } else if( pn.contains("anywhere") ) {
            // Tests run from the highest number down, and the first substring found in the version
            // wins.
            if ( version.contains("12") ) {
                db = findDatabase("Sybase SQL Anywhere 12");
            } else if( version.contains("11") ) {
                db = findDatabase("Sybase SQL Anywhere 11");
            } else if( version.contains("10") ) {
                db = findDatabase("Sybase SQL Anywhere 10");
            } else if( version.contains("9") ) {
                db = findDatabase("Sybase SQL Anywhere 9");
            } else if( version.contains("8") ) {
                db = findDatabase("Sybase SQL Anywhere 8");
            } else if( version.contains("7") ) {
                db = findDatabase("Sybase SQL Anywhere 7");
            } else {
                db = findDatabase("Sybase SQL Anywhere 12");
            }

        } else if( pn.contains("adaptive") ) {
            db = findDatabase("Sybase Adaptive Enterprise Server 15.5");

        } else if( pn.contains("oracle") ) {
            if ( version.contains("11g") ) {
                db = findDatabase("Oracle11g");
            } else if ( version.contains("10g") ) {
                db = findDatabase("Oracle10g");
            } else if ( version.contains("9i") ) {
                db = findDatabase("Oracle9i");
            } else if ( version.contains("8i") ) {
                db = findDatabase("Oracle8i");
            } else {
                db = findDatabase("Oracle11g");
            }

        } else if( pn.contains("pervasive") ) {
            if ( version.contains("11") ) {
                db = findDatabase("Pervasive PSQL v11");
            } else if ( version.contains("10") ) {
                db = findDatabase("Pervasive PSQL v10");
            } else if ( version.contains("9") ) {
                db = findDatabase("Pervasive PSQL v9");
            } else if ( version.contains("8") ) {
                db = findDatabase("Pervasive.SQL v8");
            } else if ( version.contains("7") ) {
                db = findDatabase("Pervasive.SQL 7");
            } else {
                db = findDatabase("Pervasive PSQL v11");
            }

        } else if( pn.contains("db2") ) {
            if ( version.contains("10") ) {
                db = findDatabase("IBM DB2 10");
            } else if ( version.contains("9") ) {
                db = findDatabase("IBM DB2 9");
            } else {
                db = findDatabase("IBM DB2 10");
            }

        } else if( pn.contains("sqlite") ) {
            // A version containing "3" anywhere selects v3 before "2" or "1" are tested.
            if ( version.contains("3") ) {
                db = findDatabase("SQLite v3");
            } else if ( version.contains("2") ) {
                db = findDatabase("SQLite v2");
            } else if ( version.contains("1") ) {
                db = findDatabase("SQLite v1");
            } else {
                db = findDatabase("SQLite v3");
            }
		} else if( pn.contains("firebird") ) {
			db = findDatabase("Firebird v2");
		} else if( pn.contains("service") ) {
			db = findDatabase("ServiceNow");
		} else if( pn.contains("mongo") ) {
			db = findDatabase("MongoDB 2.2");
		} else if( pn.contains("parstream") ) {
			db = findDatabase("ParStream");
		} else if( pn.contains("cassandra") ) {
			db = findDatabase("Cassandra");
		} else if( pn.contains("splunk") ) {
			db = findDatabase("Splunk");    
        }

        return db;
    }

    /**
     * Returns the fixed id 1000 when no loaded dialect matches the source.
     */
    public static int getDatabaseId(SourceDatabase sdb)
    {
        Database db = getDatabase(sdb);
        if ( db != null ) return db.getDatabaseId();
        return 1000;
    }
    public static Database findDatabase(String pn)
    {
        // Linear scan that compares product names case-insensitively. If two dialects share a
        // name, which one is returned depends on the HashMap's iteration order.
        for ( Map.Entry<Integer,Database> entry: databases.entrySet() ) {
            Database db = entry.getValue();
            if ( db.getProductName().equalsIgnoreCase(pn) )
                return db;
        }
        return null;
    }

	public static Database getDatabase(int databaseId) {
		return databases.get(databaseId);
	}
	
	/**
	 * Returns the shared static map itself, so any change a caller makes is seen by every other
	 * user.
	 */
	public static Map<String, Driver> getDrivers() {
		return drivers;
	}
}
