package unity.annotation;

import com.unityjdbc.sourcebuilder.ExtractStatus;
import com.unityjdbc.sourcebuilder.ExtractThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.EncryptDecrypt;
import unity.util.StringFunc;

/**
 * The mapping from the user view of the global schema to multiple local sources.
 */
public class GlobalSchema {
	
	//list of annotated databases (sources and local schemas)
	protected ArrayList<SourceDatabase>  annotatedDatabases = new ArrayList<SourceDatabase> ();
	
	protected HashMap<String,String> catalogIdentifiers = new HashMap<String,String>();
	protected HashMap<String,String> schemaIdentifiers  = new HashMap<String,String> ();
	/**
	 * One identifier can name tables in several databases, so each key maps to a list. Keys are in
	 * idHashKey form.
	 */
	protected HashMap<String,ArrayList<AnnotatedSourceTable>> tableIdentifiers = new HashMap<String, ArrayList<AnnotatedSourceTable>>();
	/**
	 * Keys are unqualified field keys and "tableKey.fieldKey" forms. One key can match fields in
	 * many tables.
	 */
	protected HashMap<String,ArrayList<AnnotatedSourceField>> fieldIdentifiers = new HashMap<String,ArrayList<AnnotatedSourceField>>();
	
	protected String sourcesURL;
	protected Document doc;
	
	//indicates schema annotation file sources via schema annotation string
	protected boolean isVirtual = false;
	
	/**
	 * This returns the live list, so changes made by a caller affect this schema directly.
	 */
	public ArrayList<SourceDatabase> getAnnotatedDatabases() {
		return annotatedDatabases;
	}
	/**
	 * Return the annotated databases alphabetically by name.
	 * 
	 * @return ArrayList which contains all of the AnnotatedSourceDatabase information for
	 * all of the source databases in this global schema. 
	 */
	public ArrayList<SourceDatabase> getAnnotatedDatabasesByName() {
		// This sorts the shared list in place, so the order seen through getAnnotatedDatabases and
		// exportSources changes too.
		Collections.sort(annotatedDatabases, SourceDatabase.SourceDatabaseNameComparator);
		return annotatedDatabases;
	}
	
	/**
	 * Get an annotated database
	 * @param databaseName is the name of the database to load
	 * @return AnnotatedSourceDatabase corresponds to the annotated database information, or null if there is no database with that name
	 */
	public AnnotatedSourceDatabase getDB(String databaseName) {
		
		//remove any delimiters from the databaseName
		databaseName = StringFunc.undelimitName(databaseName, '"');
		// Both names go through the same undelimit and idHashKey steps, so a quoted and an
		// unquoted spelling match whenever idHashKey maps them to the same key.
		String databaseName_hash = StringFunc.idHashKey(new String[]{databaseName});
		for (int i=0;i<annotatedDatabases.size();i++) {
			// Every entry in annotatedDatabases must be an AnnotatedSourceDatabase, or this cast
			// throws ClassCastException. The same holds in linkForeignKeysAndJoinsAll.
			AnnotatedSourceDatabase source = (AnnotatedSourceDatabase)annotatedDatabases.get(i);
			String srcName = source.getDatabaseName();
			srcName = StringFunc.undelimitName(srcName, '"');
			String srcName_hash = StringFunc.idHashKey(new String[]{srcName});
			if (databaseName_hash.equals(srcName_hash)) {
				return source;
			}
		}
		
		// An unknown name returns null. updateSchemaFile, updateSource and the remove methods
		// treat null as a no-op.
		return null;
	}
	
	/**
	 * Update the schema file associated with a source database.
	 * This assumes that changes have been made to the AnnotatedSourceDatabase, and we want
	 * to export it to its associated schemaFile.
	 * 
	 * @param databaseName Name of the database we want to update
	 * @throws IOException
	 */
	public void updateSchemaFile(String databaseName) throws IOException {
		AnnotatedSourceDatabase db = getDB(databaseName);
		if (db == null)
			return;
		db.updateSchemaFile();
	}
	
	/** 
	 * Set a new annotation file for this global schema
	 * that was passed directly as a string
	 * 
	 * @param sourcesText
	 * @param properties Contains any properties for the file.
	 * @throws SQLException Thrown if the source file could not be parsed.
	 */
	public void parseSources(String sourcesText, Properties properties) throws SQLException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Null text returns without touching doc, isVirtual or the database list.
			if (sourcesText == null) return;
			this.doc = builder.parse(new InputSource(new StringReader(sourcesText)));
			// isVirtual must be set before createAnnotatedSources, which then reads schema text
			// from properties instead of files. The flag stays set until a sources file is parsed.
			this.isVirtual = true;
			createAnnotatedSources(null, properties);
		}
		catch (Exception e) {
			// Every failure, including a SQLException from createAnnotatedSources, is rewrapped
			// with the original's toString appended.
			throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.parseErrorSourceFile")+e.toString());
		}
	}
	
	/** 
	 * Set a new annotation file for this global schema.
	 * 
	 * @param br
	 * @param newURL
	 * @param properties Contains any properties for the file.
	 * @throws SQLException 
	 */
	public void parseSourcesFile(BufferedReader br, String newURL, Properties properties) throws SQLException {
		// sourcesURL is updated even if parsing fails below.
		sourcesURL = newURL;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// The previous doc is replaced, but databases already in annotatedDatabases are kept.
			// New ones are appended.
			this.doc = builder.parse(new InputSource(br));
			this.isVirtual = false;
			//strip the URL prefix to get the path
			createAnnotatedSources(newURL.substring(13), properties);
		} 
		catch (Exception e) { 
			//attempt to provide more useful diagnostic information to a user-hint on what may be wrong
			if (e.toString().contains("Content is not allowed in prolog")) {
				String charsetMessage = UnityDriver.i18n.getString("GlobalSchema.parseErrorSourceFileFormat"); 
				Charset defaultCharset = Charset.defaultCharset();
				charsetMessage += " System default character encoding: " + defaultCharset;
				throw new SQLException(charsetMessage);
			}
			throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.parseErrorSourceFile")+e.toString());
		}
	}


		
	/** 
	 * Create the sources list of AnnotatedSourceDatabase objects from the doc parameter.
	 * Assumes that the global variable 'doc' contains a Document representing the XML file.
	 * @param path Path from which local schema files will be retrieved. If set to null then
	 * the local schema files will be retrieved as a given relative to their absolute path.
	 * @param properties Contains either the schema files or properties pertaining
	 * to the schema files
	 * @throws SQLException Thrown if a schema file could not be found.
	 */
	private void createAnnotatedSources(String path, Properties properties) throws SQLException {
		// Only user and pass are reset after each DATABASE element. url, driver, dbName,
		// schemaPassword and systemName keep their last values, so an element that omits one of those
		// tags inherits it from the element before it.
		String url        = "";
		String driver     = "";
		String dbName     = "";
		String schemaPassword = null;
		String systemName = null;
		String user = "";
		String pass = "";
		
		// Leading non-DATABASE children, such as whitespace text nodes, are skipped.
		Node n = this.doc.getDocumentElement().getFirstChild();
		//ignore whitespace
		while ((n != null) && !n.getNodeName().equals("DATABASE")) 
			n = n.getNextSibling();
		
		//loop through nodes and build annotated database
		while (n != null) {
			if (n.getNodeName().equals("DATABASE")) {
				//find the nested nodes
				Node a = n.getFirstChild();
				while (a != null) {
					if (a.getNodeName().equals("URL"))
						url = CommonMethods.getName(a);
					else if (a.getNodeName().equals("DRIVER"))
						driver = CommonMethods.getName(a);
					else if (a.getNodeName().equals("XSPEC")||a.getNodeName().equals("SCHEMA"))
						dbName = CommonMethods.getName(a); 
					else if (a.getNodeName().equals("SCHEMAPASSWORD"))
						schemaPassword = CommonMethods.getName(a);
					else if (a.getNodeName().equals("SYSTEM_SCHEMA"))
						systemName = CommonMethods.getName(a);
					else if (a.getNodeName().equals("USER"))
						user = CommonMethods.getName(a);
					else if (a.getNodeName().equals("PASSWORD"))
						pass = CommonMethods.getName(a);
					
					a = a.getNextSibling();
				}//end nested-node while
				
				//determine file name and import schema annotation file
				//should override password from properties
				if (properties.containsKey("password")) {
					// A "password" property overrides SCHEMAPASSWORD for every database in the
					// file.
					schemaPassword = properties.getProperty("password");
				}
				
				AnnotatedSourceDatabase db;
				// This path needs a non-null path, since importXML calls path.contains.
				if (!this.isVirtual) { //not a virtual database, i.e. not created dynamically from connection properties
					//load schema files 
					db = importXML(path, dbName, schemaPassword, properties);
				} else { //virtual 
					// In virtual mode, the properties hold the annotation XML text keyed by the
					// SCHEMA or XSPEC name.
					String schemaText = properties.getProperty(dbName);
					if (schemaText == null) {
						//if we don't find the database from properties file then
						//ignore it rather than throwing an exception
						System.out.println("WARNING: Did not find schema information for database " + dbName + " in properties passed as connection information.");
						n = n.getNextSibling();
						// continue bypasses the user and pass reset below.
						continue;
					}
					// getBytes() uses the platform default charset.
					db = importSchema(new ByteArrayInputStream(schemaText.getBytes()));
					db.setSchemaFile(dbName);
				}
				db.setURL(url);
				db.setJavaDriverClassName(driver);
				db.setSchema(systemName);
				// An empty value means the tag was absent, so the value set by importSchema is
				// kept.
				if (!user.equals(""))
			       db.setUserId(user);
				if (!pass.equals(""))
				   db.setPassword(pass);
				
				//contains the annotated source database
				addDatabase(db);
			}
			
			//reset the flags
			user = "";
			pass = "";
						
			//keep going through databases
			n = n.getNextSibling();
		}//end while loop
		//link the fromKeys and toKeys for the local view
		linkForeignKeysAndJoinsAll();
	}//end createAnnotatedSources
	
	/** 
	 * Export the sources list to a file or stream.
	 * 
	 * @param output the output stream for the sources XML doc
	 * @param encrypt Use encryption, else don't encrypt if null
	 */
	public void export(OutputStream output, String encrypt) throws IOException {
		String sourcesText = exportSources();
		
		if (encrypt != null) {
			//enable encryption
			try {
				EncryptDecrypt cipher = new EncryptDecrypt(encrypt);
				// From here on, all writes go through the encrypting wrapper.
				output = cipher.getEncryptStream(output);
			} catch (Exception e) {
				// The cause's message is not carried into this IOException.
				throw new IOException("Failed to encrypt sources file.");
			}
		}
		
		// The text is always written as UTF-8, whether or not it is encrypted.
		output.write(sourcesText.getBytes(Charset.forName("UTF-8")));
		output.close();
	}
	
	public void exportSources(String fileName) throws IOException {
        // FileWriter uses the platform default charset, unlike export, which writes UTF-8.
        try (FileWriter fw = new FileWriter(fileName)) {
            String sourcesText = exportSources();
            fw.write(sourcesText); 
        }
	}
	
	/**
	 * Updates a specific database from source and returns the annotated source database for it.
	 * @param databaseName The name of the database to update.
	 * @return The updated annotated source database, or null if there was no database was that name in the global schema.
	 * @throws SQLException
	 */
	public AnnotatedSourceDatabase updateSource(String databaseName) throws SQLException {
		AnnotatedSourceDatabase db = getDB(databaseName);
		if (db == null) {
			return null;
		} else {
			//extract the database metadata in a separate thread
			ExtractStatus status = new ExtractStatus();
			ExtractThread thread = new ExtractThread(status, db.getJavaDriverClassName(), db.getURL(), db.getUserId(), db.getPassword(), databaseName, db.getSchema(), db.getTableInclude(), db.getTableExclude(), db.getCatalogInclude(), 1);
			thread.start();
			//probably should replace busy loop with async callback
			while (!status.isComplete()) {
				Thread.yield();
			}
			
			//then updated add the database to the global schem,
			//removing the existing db
			AnnotatedSourceDatabase newdb = thread.getDatabase();
			//reset the old schema file internally so included in the sources
			//file
			newdb.setSchemaFile(db.getSchemaFile());
			// Remove before add so only one database with this name stays in the list.
			// removeDatabase also drops the old tables' identifiers before addDatabase registers
			// the new ones.
			removeDatabase(databaseName);
			addDatabase(newdb);
			return newdb;
		}		
	}
	

	/** 
	 * Export the sources list.
	 * 
	 * @return The sources XML text.
	 */
	public String exportSources() {
		StringBuffer str = new StringBuffer(2000);
		str.append("<SOURCES>\n");
		for (int i=0; i<annotatedDatabases.size(); i++) {
			str.append(annotatedDatabases.get(i).exportSourceXML());
		}
		str.append("</SOURCES>\n");
		return str.toString();
	}

	/** 
	 * Export the source list for a specific database
	 * 
	 * @param databaseName Database we want to export
	 */
	public String exportSource(String databaseName) {
		StringBuffer str = new StringBuffer(2000);
		str.append("<SOURCES>\n");
		AnnotatedSourceDatabase db = getDB(databaseName);
		// An unknown name yields an empty SOURCES element rather than an error.
		if (db != null) {
			str.append(db.exportSourceXML());
		}
		str.append("</SOURCES>\n");
		return str.toString();
	}

	
	/**
	 * Export a Schema Annotation file.
	 * @param databaseName Name of the database to export
	 */
	public String exportSchema(String databaseName) throws SQLException {
		AnnotatedSourceDatabase source = getDB(databaseName);
		// Unlike exportSource, an unknown name is an error here.
		if (source == null)
			throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.DBNotFound")+databaseName);
		
		return source.exportXML();
	}
	
	/**
	 * Add an identifier to the hashtable of tableIdentifiers.
	 * @param identifier The string to index against (usually a tablename)
	 * @param sm An annotated source table object to add to the hashtable.
	 */
	private void addTableIdentifier(String identifier, AnnotatedSourceTable sm) {
		// The same table is never listed twice under one identifier.
		if (tableIdentifiers.containsKey(identifier)) {
			ArrayList<AnnotatedSourceTable> tables = tableIdentifiers.get(identifier);
			if (!tables.contains(sm)) {
				tables.add(sm);
			}
		} else {
			ArrayList<AnnotatedSourceTable> tables = new ArrayList<AnnotatedSourceTable>();
			tables.add(sm);
			tableIdentifiers.put(identifier, tables);
		}
	}
	
	/**
	 * Remove a table from the table identifiers hash map.
	 * @param identifier The table identifier to remove from the hash map.
	 * @param sm The object to remove from the hashMap
	 */
	public void removeTableIdentifier(String identifier, SourceTable sm) {
		if (tableIdentifiers.containsKey(identifier)) {
			// Removing by object can leave an empty list under the key. After that,
			// findTable(String) returns an empty list rather than null, which is why tableExists
			// also checks the size.
			tableIdentifiers.get(identifier).remove(sm);
		}
	}
	
	/**
	 * Remove a field from the field identifiers hash map
	 * @param identifier Field identifier. This should be a module name or
	 * a full SQL name for the field
	 * @param af The field to remove.
	 */
	public void removeFieldIdentifier(String identifier, SourceField af) {
		if (fieldIdentifiers.containsKey(identifier)) {
			fieldIdentifiers.get(identifier).remove(af);
		}
	}
	
	/**
	 * Add an identifierto the hashtable of fieldIdentifiers.
	 * @param identifier The string to index against. In this method
	 * this is usually a semantic field name.
	 * @param af An annotated source field to add to the hashtable.
	 */
	private void addFieldIdentifier(String identifier, AnnotatedSourceField af) {
		if (fieldIdentifiers.containsKey(identifier)) {
			ArrayList<AnnotatedSourceField> fields = fieldIdentifiers.get(identifier);
			if (!fields.contains(af)) {
				fields.add(af);
			}
		} else {
			ArrayList<AnnotatedSourceField> fields = new ArrayList<AnnotatedSourceField>();
			fields.add(af);
			fieldIdentifiers.put(identifier,fields);
		}
	}
	
	/**
	 * Match a table to the hash of identifiers that correspond to that table.
	 * The identifier should be pre-normalized to conform to Unity's identifier
	 * standards.
	 * @param identifier The identifier for which you are trying to match a table.
	 * This will usually be a table name but may be an alternative table identifier
	 * (e.g. a semantic table name).
	 * @return An ArrayList<AnnotatedSourceTable> containing all the matching tables,
	 * or null if no match was found
	 */
	public ArrayList<AnnotatedSourceTable> findTable(String identifier) {
		return tableIdentifiers.get(identifier);
	}
	
	/**
	 * Check whether a table in the global schema exists.
	 * 
	 * @param schemaOrDatabase Database name (or schema name) in which
	 * the table name is located.
	 * @param table Name of the table to find.
	 * @return true if we found at least one table, otherwise false.
	 */
	public boolean tableExists(String schemaOrDatabase, String table) {
		ArrayList<AnnotatedSourceTable> matchList = findTable(schemaOrDatabase, table);
		if (matchList == null || matchList.size() < 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Match a table to the hash of identifiers that correspond to that table.
	 * This method is optimized more than findTable(String identifier).
	 * @param identifier A qualified or unqualified identifier for a table.
	 * Unqualified identifier must be just a table name, whereas qualified
	 * identifiers can have up to four identifiers-
	 * [[[databaseName].catalogName].schemaName].tableName describing a table.
	 * Short identifiers must be included in the TableName but start at
	 * databaseName.
	 * @return An ArrayList<AnnotatedSourceTable> containing all the matches, or null if there is no
	 * match.
	 */
	public ArrayList<AnnotatedSourceTable> findTable(String[] identifier) {
		// identifier must have at least one element, or the next line throws
		// ArrayIndexOutOfBoundsException.
		int size = identifier.length;
		boolean preFiltered = false;
		
		//case 0: look up the full identifier
		String lastId = identifier[size - 1];
		ArrayList<AnnotatedSourceTable> returnList = tableIdentifiers.get(StringFunc.idHashKey(identifier));
		// Several hits under the full key are not returned directly. The delimited last name is
		// tried first as a narrower key.
		if (returnList != null && returnList.size() > 1) {
			preFiltered = true;
		}
		
		// Exactly one hit under the full key wins at once.
		if (returnList != null && returnList.size() == 1) {
			return returnList;
		}
		
		//on multiple matches, try looking for the delimited last id
		if (preFiltered) {
			returnList = tableIdentifiers.get(StringFunc.idHashKey(new String[]{StringFunc.delimitName(lastId)}));
			if (returnList != null) {
				return returnList;
			}
		}
		
		//case 1: last element is delimited by quotation marks
		//classic case of this would be ["tableName"]
		//check list with and without delimiters and with and without filter
		if (StringFunc.isDelimited(lastId, '"')) {
			returnList = tableIdentifiers.get(StringFunc.idHashKey(new String[]{lastId}));
			if (returnList != null) {
				if (size == 1) {
					return returnList;
				}
				ArrayList<AnnotatedSourceTable> filteredList = filterTables(identifier, returnList);
				// An empty filter result falls through to the next form instead of being returned.
				if (filteredList.size() > 0) {
					return filteredList;
				}
			}
			lastId = StringFunc.undelimitName(lastId, '"');
			returnList = tableIdentifiers.get(StringFunc.idHashKey(new String[]{lastId}));
			if (returnList != null) {
				if (size == 1) {
					return returnList;
				}
				ArrayList<AnnotatedSourceTable> filteredList = filterTables(identifier, returnList);
				if (filteredList.size() > 0) {
					return filteredList;
				}
			}
		}
		//case 2: last element is not delimited
		//check list with and without delimiters and with and without filter.
		else {
			// The plain form is tried before the delimited form, the reverse of case 1.
			returnList = tableIdentifiers.get(StringFunc.idHashKey(new String[]{lastId}));
			if (returnList != null) {
				if (size == 1) {
					return returnList;
				}
				ArrayList<AnnotatedSourceTable> filteredList = filterTables(identifier, returnList);
				if (filteredList.size() > 0) {
					return filteredList;
				}
			}
			lastId = StringFunc.delimitName(lastId);
			returnList = tableIdentifiers.get(StringFunc.idHashKey(new String[]{lastId}));
			if (returnList != null) {
				if (size == 1) {
					return returnList;
				}
				ArrayList<AnnotatedSourceTable> filteredList = filterTables(identifier, returnList);
				if (filteredList.size() > 0) {
					return filteredList;
				}
			}
		}
		
		// null means no form gave a usable result.
		return null;
	
	}
	
	//This code filters results from a list given an identifier that is a multi-part (legal!)
	//table identifier
	protected ArrayList<AnnotatedSourceTable> filterTables(String[] identifier,
			ArrayList<AnnotatedSourceTable> returnList) {
		ArrayList<AnnotatedSourceTable> filteredList = new ArrayList<AnnotatedSourceTable>(returnList.size());
		Iterator<AnnotatedSourceTable> listIter = returnList.iterator();
		while (listIter.hasNext()) {
			AnnotatedSourceTable st = listIter.next();
			String dbName = st.getParentDatabase().getDatabaseName();
			String schemaName = st.getSchemaName();
			String catName = st.getCatalogName();
			// Lengths 1 and over 4 match nothing, so callers with one element never reach this.
			int size = identifier.length;
			//case 1: only two elements, check catalog/schema alone
			//Two cases:
			//		- It's catalog/schema
			//		- It's database/catalog or database/schema (ambiguous)
			if (size == 2) {
				String element1 = identifier[0];
				if (StringFunc.equalIds(dbName, element1) || //check database name
					StringFunc.equalIds(catName, element1) || //check catalog name
					StringFunc.equalIds(schemaName, element1)) { // check schema name
					filteredList.add(st);
				}
			}
			//case 2: three elements, check combinations
			//Following are possibilities:
			//		- It's database/catalog(optional)/schema(optional).
			//Also need to check ambiguous combinations:
			//		- catalog/schema
			//		- database/schema
			else if (size == 3) {
				String element1 = identifier[0];
				String element2 = identifier[1];
				if (StringFunc.equalIds(dbName, element1) &&
					StringFunc.equalIds(catName, element2)) { //db and cat
					filteredList.add(st);
				} else if (StringFunc.equalIds(catName, element1) &&
						   StringFunc.equalIds(schemaName, element2)) { //cat and schema
					filteredList.add(st);
				} else if (StringFunc.equalIds(dbName, element1) && //db and schema
						   StringFunc.equalIds(schemaName, element2)) {
					filteredList.add(st);
				}
			}
			//case 3: four elements, check all
			//This is database/catalog/schema
			//It's just the obvious one
			else if (size == 4) {
				String element1 = identifier[0];
				String element2 = identifier[1];
				String element3 = identifier[2];
				if (StringFunc.equalIds(dbName, element1) &&
					StringFunc.equalIds(catName, element2) &&
					StringFunc.equalIds(schemaName, element3)) {
					filteredList.add(st);
				}
			}
		}
		
		return filteredList;
	}

	/**
	 * Find a table in the federation. 
	 * @param schemaOrDatabase The name of a schema (or database).
	 * @param tableName The table name to find in the schema.
	 * @return a list of AnnotatedSourceTables which match these
	 * parameters, null if none were found.
	 */
	public ArrayList<AnnotatedSourceTable> findTable(String schemaOrDatabase, String tableName) {
		String[] identifier;
		// A null or empty schema means an unqualified one-element lookup.
		boolean hasSchemaDB = schemaOrDatabase != null && !schemaOrDatabase.equals("");
		if (hasSchemaDB) {
			identifier = new String[2];
			identifier[0] = schemaOrDatabase;
			identifier[1] = tableName;
		} else {
			identifier = new String[1];
			identifier[0] = tableName;
		}
		//try case sensitive match
		ArrayList<AnnotatedSourceTable> resultTables = tableIdentifiers.get(StringFunc.idHashKey(identifier));
		if (resultTables != null) {
			return resultTables;
		}
		//if unsuccessful, try optimum order of default mechanisms
		String[] ids = StringFunc.generateDelimitedNames(identifier, 0, identifier.length);
		for (int i = 0; i < ids.length ; i++) {
			resultTables = tableIdentifiers.get(ids[i]);
			if (resultTables != null) {
				return resultTables;
			}
		}
		//return nothing
		return null;
	}
	
	/**
	 * Find the corresponding field for a module name.
	 * Pass in the unquoted usual module name that you want to look up. A ArrayList<AnnotatedSourceField> is returned.
	 * @param fieldIdentifier The field identifier to look up.
	 * @return The list of AnnotatedSourceFields that match this identifier. If there were no matches, null is returned rather than an empty ArrayList.
	 */
	public ArrayList<AnnotatedSourceField> findField(String fieldIdentifier) {
		// Lookup order: the exact key, then the undelimited name, then its idHashKey, then a name
		// with its trailing number stripped.
		ArrayList<AnnotatedSourceField> output = fieldIdentifiers.get(fieldIdentifier);
		if (output == null) {
			String undelimitedIdentifier = fieldIdentifier;
			if (StringFunc.isDelimited(fieldIdentifier, '"')) {
				undelimitedIdentifier = StringFunc.undelimitName(fieldIdentifier, '"');
				output = fieldIdentifiers.get(undelimitedIdentifier);
			}
			if (output == null) {
				String identifierHashKey = StringFunc.idHashKey(new String[]{undelimitedIdentifier});
				
				output = fieldIdentifiers.get(identifierHashKey);
				
				if (output == null) {
					//finally, try to handle the system catalog weirdness -- first, take the number out and check for a match
					int number=StringFunc.extractNumber(undelimitedIdentifier); // returns -1 in case of error
					if (number >= 0) {
						// The base term is looked up recursively, and each hit's parent table is
						// then matched against the full identifier.
						String baseTerm = StringFunc.delimitName(undelimitedIdentifier.substring(0, number));
						output = findField(baseTerm);
						
						if (output == null) {
							return output;
						}
						
						// These are new AnnotatedSourceField wrappers renamed to the full
						// requested identifier, not the registered objects. The result can be an
						// empty list rather than null when no parent table matches the pattern.
						ArrayList<AnnotatedSourceField> extractNumOutput = new ArrayList<AnnotatedSourceField>();
						for (AnnotatedSourceField annoField : output) {
							SourceField field = annoField.getParentTable().getFieldByPattern(fieldIdentifier);
							if (field != null) {
								AnnotatedSourceField annoFieldToAdd = new AnnotatedSourceField(field);
								annoFieldToAdd.setColumnName(fieldIdentifier);
								extractNumOutput.add(annoFieldToAdd);
							}
						}
						return extractNumOutput;
					}//end if
				}
				
			}
		}
		return output;
	}
	
	/**
	 * Get the URL for the source file
	 * @return The URL for the source file associated with this schema
	 */
	public String getSourcesURL() {
		return sourcesURL;
	}
	
	/**
	 * Parse and create a new AnnotatedSourceDatabase based on the file path,
	 * filename and schemaFile password
	 * @param path The path to retrieve the schema file from. If null then just
	 * get it from the location stored in the schema file.
	 * @param filename The name of the schema file.
	 * @param schemaPassword The encrypted password file that may be required).
	 * @param properties Properties that  may contain credentials or decryption details
	 */
	private AnnotatedSourceDatabase importXML(String path, String filename, String schemaPassword, Properties properties) throws SQLException {
		
		InputStream input = null;
		String actualFilename = ""; //the actual location of the annotation file as opposed to filename refered to in the sources XML file
		
		//special case when Unity is unzipped (i.e. exploded)
		//from the distribution JAR archive.
		if (path.contains("unityjdbc.jar")) {
			
			try {
				//get the path to the exploded jar
				String jarPath = FileManager.getPathNoCorrect(path);
				
				//filename must be one of the demo options
				String tempName;
				// Only these two names are served from an exploded JAR. Any other name maps to
				// UnityDemoOrder.xml.
				if (filename.contains("UnityDemoPart.xml"))
					tempName = jarPath + "/" + "UnityDemoPart.xml";
				else //try to find the UnityDemoOrder.xml
					tempName = jarPath + "/" + "UnityDemoOrder.xml";
				
				input = FileManager.getStream(tempName);
	         } 
			 catch (Exception t) { } //ignore, because not importing from an unzipped JAR
		} 
		
		//if not found then attempt to read relative to the sources path
		if (input == null) {
			File sourcesFile = new File(filename);
			// A relative name is tried against the sources path first. An absolute name goes
			// straight to the last attempt.
			if (!sourcesFile.isAbsolute()) {
			    path = FileManager.getPath(path);
			    //concatenate path and file names
				String tempName = path + File.separator + filename;
				actualFilename = filename; //remember the relative name of the file
				if (UnityDriver.DEBUG) System.out.println("Trying source file location: " + tempName);
				try {
					//get the stream -- mapping, in cases of debug and unit testing when invoked from CVS repos
					if (schemaPassword == null ||
						schemaPassword.equals("")) {
						input = FileManager.getStream(tempName);
					} else {
						input = FileManager.getDecryptedStream(tempName, schemaPassword, properties);
					}//end if
				}//end try
				//ignore caught exceptions, b/c will try alternative path in next step
		        catch (Exception t) { }//end catch
		    }
		}//end if
		
		//otherwise use the default way to locate annotation file
		if (input == null) {
			actualFilename = filename; //remember the relative name of the file
		
			if (UnityDriver.DEBUG) System.out.println("Trying source file location: " + filename);
			try {
				//get the stream -- mapping, in cases of debug and unit testing when invoked from CVS repos			
				if (schemaPassword == null || schemaPassword.equals("")) {
					input = FileManager.getStream(filename);
				} else {
					input = FileManager.getDecryptedStream(filename, schemaPassword, properties);
				}//end if
			}//end try
			catch (FileNotFoundException fne) {
				throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.parseErrorSchemaFile")+fne.toString());
			}//end catch 1
			//catch standard io exceptions
			catch (IOException ioe) {
				throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.parseErrorSchemaFile")+ioe.toString());
	        }//end catch 2
		}//end if
	     
	    //construct the annoted source database
	    AnnotatedSourceDatabase db;
	    try {
	    	db = importSchema(input);
	    } finally {
	    	FileManager.closeStream(input);
	    }
	    //reset the schema file to be the actual filename used instead of the absolute path
	    db.setSchemaFile(actualFilename);
	    return db;
	}
	
	//Parses an Unity Schema Annotations XML document and creates AnnotatedSourceDatabase
	public AnnotatedSourceDatabase importSchema(InputStream input) throws SQLException {
		try {
			SAXParserFactory saxfactory = SAXParserFactory.newInstance();
			//do not resolve external entities
			saxfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//SAX handler builds the database for the global schema
			SAXParser saxparser = saxfactory.newSAXParser();
			SAXHandler parserHandler = new SAXHandler(this);
			//parse the database schema
			saxparser.parse(input, parserHandler);
			return parserHandler.getDatabase();
		}
		catch (Exception e) {
			// The full stack trace is put into the message.
			throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.parseErrorSourceFile")+StringFunc.stackTrace(e));
		}
	}
	
	
	/**
	 * Add a new database to the existing global schema.
	 * @param fileName The name of the file that the database is stored in
	 * @return A reference to the newly added AnnotatedSourceDatabase.
	 */
	public AnnotatedSourceDatabase loadDatabaseIntoSchema(String fileName) {
		BufferedInputStream bis = null;
		AnnotatedSourceDatabase output = null;
		// Any failure is swallowed, so null means the file could not be opened or parsed. The
		// stream is closed either way.
		try {
			bis = FileManager.openInputFile(fileName);
			output = importSchema(bis);
			addDatabase(output);
		}catch (Exception e) {
			//do nothing
		} finally {
			FileManager.closeStream(bis);
		}
		return output;
	}
	
	/** 
	 * Determine all the identifiers that would be used to identify the table.
	 * Includes the table name and any semantic tables. 
	 * After this method is run only a filter needs to be added by each DB
	 * for use with the hashTables
	 * @param table The table for which the table identifiers need to be generated.
	 * @return A HashSet containing all the elements to this table.
	 */
	public HashSet<String> generateTableIdentifiers(SourceTable table) {
		// This local set shadows the tableIdentifiers map. Only unqualified keys in idHashKey form
		// are produced.
		HashSet<String> tableIdentifiers = new HashSet<String>();
		
		String tableName = table.getTableName();
		//include tables with their plain name
		tableIdentifiers.add(StringFunc.idHashKey(new String[]{tableName}));
		
		//if this is an Annotated table, also includes semantic tables
		if(table instanceof AnnotatedSourceTable) {
			String semantic = ((AnnotatedSourceTable) table).getSemanticTableName();
			if (semantic != null && !semantic.equals("")) {
			    tableIdentifiers.add(StringFunc.idHashKey(new String[]{semantic}));
			}
		} 

		return tableIdentifiers;
	}
	
	/**
	 * Add identifiers for a new table to the global tableIdentifiers list.
	 * This should be run before a table is added to the global schma in
	 * order to ensure that all of the necessary identifiers has been
	 * registered.
	 */
	public HashSet<String> addTableIdentifier(AnnotatedSourceTable sourceMember) {
		
        //add the various unqualified identifiers:  table name, semantic table name
		HashSet<String> tables = generateTableIdentifiers(sourceMember);
        
        //Add the unqualified identifiers for this table to the globalSchema.
        Iterator<String> tableIterator = tables.iterator();
        while (tableIterator.hasNext()) {
        	String tableIdentifier = tableIterator.next();
        	addTableIdentifier(tableIdentifier, sourceMember);
        }
		return tables;
	}

	/**
	 * Add a identifier for a new field to the global fieldIdentifiers list.
	 * This should be run before a field is added to the global schema in 
     * order to ensure that all of the identifiers for this field are registered.
     * Requires that tableIdentifiers already contains the required table
     * identifiers for this field.
     * 
     * @param af    The field to be added.
     * @param tableIdentifiers  Fully qualified table identifiers for this table.
     * This prevents identifiers for this field not applying to the current table.
     */
    public void addFieldIdentifier(AnnotatedSourceField af, HashSet<String> tableIdentifiers) {
    	
        String columnName_orig = af.getUnitySQLColumnName();
        String columnName_hash = StringFunc.idHashKey(new String[]{columnName_orig});
        String semanticName = af.getSemanticFieldName();
        // Blank semantic names are skipped, judged by their hash key.
        String semanticName_hash = StringFunc.idHashKey(new String[]{semanticName});
        
        addFieldIdentifier(columnName_hash,af);
        //add semantic name if non-blank
        if (semanticName_hash != null && !semanticName_hash.equals("")) {
            addFieldIdentifier(semanticName_hash,af);  	
        }
        
        //Add the various fully qualified identifiers for this table
        //to the globalSchema.
        //Iterate over tableIdentifiers and create a fully qualified identifier
        //using db+table+field for each table+field
        Iterator<String> tableIterator = tableIdentifiers.iterator();
        while (tableIterator.hasNext()) {
            String tableIdentifier = tableIterator.next();
            // With table keys T and S and field keys c and s, the field is registered under c, s,
            // T.c, T.s, S.c and S.s, six keys in all.
            addFieldIdentifier(tableIdentifier + '.' + columnName_hash,af);
            if (semanticName_hash != null && !semanticName_hash.equals("")) {
                addFieldIdentifier(tableIdentifier + '.' + semanticName_hash,af);
            }
        }
    }

    /**
     * Add identifiers for a new table and its fields to the global tableIdentifiers 
     * and fieldIdentifiers lists. This should be run before a table is added to 
     * the global schema in order to ensure that all the required identifiers have been 
     * registered.
     * 
     * @param sourceMember  The table to be added
     */
    public void addTableIdentifiers(AnnotatedSourceTable sourceMember) {
    	HashSet<String> tableIdentifiers = addTableIdentifier(sourceMember);
        
        //add fields for this table to global fieldIdentifiers list
        HashMap<String,SourceField> fields = sourceMember.getSourceFields();
        Iterator<Map.Entry<String,SourceField>> i = fields.entrySet().iterator();
        while (i.hasNext()) {
        	Map.Entry<String,SourceField> entry = i.next();
        	// Every field in the table must be an AnnotatedSourceField.
        	AnnotatedSourceField af = (AnnotatedSourceField)entry.getValue();
        	addFieldIdentifier(af,tableIdentifiers);
        }
    }
	
	/** 
	 * Link the joins and foreign keys of the tables of all databases
	 * */
	public void linkForeignKeysAndJoinsAll() {
		ArrayList<SourceDatabase> annotatedDBs = getAnnotatedDatabases();
		for (int i = 0; i < annotatedDBs.size(); i++) {
			AnnotatedSourceDatabase sourceDB = (AnnotatedSourceDatabase)annotatedDBs.get(i);
			HashMap<String,SourceTable> sourceTables = sourceDB.getSourceTables();
			linkForeignKeysAndJoins(sourceTables);	
		}
	}
	
	/**
	 * Link the joins and foreign keys for a hashmap of SourceMember's.
	 * @param sourceTables The hashMap of SourceMemebers to be joined. Normally this will be the hashmap from a
	 * SourceDatabase.
	 */
	private void linkForeignKeysAndJoins(HashMap<String,SourceTable> sourceTables) {			
		Iterator<SourceTable> i = sourceTables.values().iterator();
		while(i.hasNext()) {
			//get the key information for this database and
			//link the fromKeys and toKeys to each other
			AnnotatedSourceTable table = (AnnotatedSourceTable)i.next();
			ArrayList<AnnotatedSourceForeignKey> foreignKeys = table.getForeignKeys();
			for (int j = 0; j < foreignKeys.size(); j++) {
				AnnotatedSourceForeignKey fromKey = foreignKeys.get(j);
				String toTable = fromKey.getToTableName();
				if (toTable != null) {
					// The exact key is looked up within the same database first.
					AnnotatedSourceTable toSourceMember = (AnnotatedSourceTable)sourceTables.get(StringFunc.idHashKey(new String[]{toTable}));
					if (toSourceMember != null) {
					    fromKey.setToSourceTable(toSourceMember);
					    fromKey.setToKey(toSourceMember.getPrimaryKey());
					}
					else {
						//fall back to more invasive search of delimiters, ids
						ArrayList<AnnotatedSourceTable> candidates = findTable(new String[]{toTable});
						if (candidates != null && candidates.size()==1) {
							toSourceMember = candidates.get(0);
							fromKey.setToSourceTable(toSourceMember);
							fromKey.setToKey(toSourceMember.getPrimaryKey());
						}
					}//end else
				}//end if
			}//end for loop
			
			//Now link the joins together to the foreign keys
			//It is important to first link the FK's so that any newly
			//added joins can be linked to the FKs
			ArrayList<AnnotatedSourceJoin> currentJoins = table.getJoins();	
	        String fromTableName = table.getTableName();
	        for (int k = 0; k < currentJoins.size(); k++) {
	        	AnnotatedSourceJoin thisJoin = currentJoins.get(k);
	        	// The join starts at another table, so this table is the target. Its primary key
	        	// becomes the to-key, and the from-key is looked up by name among the from-table's
	        	// foreign keys. That from-table must exist in the same database.
	        	if (!thisJoin.getFromTableName().equals(fromTableName)) {
	        		thisJoin.setToKey(table.getPrimaryKey());
	        		AnnotatedSourceTable fromSourceMember = (AnnotatedSourceTable)sourceTables.get(StringFunc.idHashKey(new String[]{thisJoin.getFromTableName()}));
	        		String fromKeyName = thisJoin.getFromKeyName();
	        		
	        		ArrayList<AnnotatedSourceForeignKey> fromKeyList = fromSourceMember.getForeignKeys();
	        		for (int l = 0; l < fromKeyList.size(); l++) {
	        			AnnotatedSourceForeignKey fromKey = fromKeyList.get(l);
	        			if (fromKey.getName().equals(fromKeyName)) {
	        				thisJoin.setFromKey(fromKey);
	        				break;
	        			}
	        		}
	        		
	        	} else { //in this case, fromTable is the current table; name is not null as we'll check if primary is not null
	        		
	        		//handle the case when the table has no primary key
	        		if (table.getPrimaryKey() == null) {
	        			continue;
	        		}
	        		
	        		//join does not start at the primary key: link from this table's foreign key
	        		if (!thisJoin.getFromKeyName().equals(table.getPrimaryKey().getName())) {
	        			String fromKeyName = thisJoin.getFromKeyName();
	        			AnnotatedSourceTable toSourceMember = (AnnotatedSourceTable)sourceTables.get(StringFunc.idHashKey(new String[]{thisJoin.getToTableName()}));
	        			for (int l = 0; l < foreignKeys.size(); l++) {
	        				AnnotatedSourceForeignKey fromKey = foreignKeys.get(l);
	        				if(fromKey.getName().equals(fromKeyName)) {
	        					thisJoin.setFromKey(fromKey);
	        					break;
	        				}
	        			}
	        			if (toSourceMember != null) {
	        				thisJoin.setToKey(toSourceMember.getPrimaryKey());
	        			}
	        		} else {
	        			//compute from primary key to fk
	        			thisJoin.setFromKey(table.getPrimaryKey());
	        			String toKeyName = thisJoin.getToKeyName();
	        			AnnotatedSourceTable toSourceMember = (AnnotatedSourceTable)sourceTables.get(StringFunc.idHashKey(new String[]{thisJoin.getToTableName()}));
	        			if (toSourceMember != null) {
		        			ArrayList<AnnotatedSourceForeignKey> toKeyList = toSourceMember.getForeignKeys();
		        			for (int l = 0; l < toKeyList.size(); l++) {
		        				AnnotatedSourceForeignKey toKey = toKeyList.get(l);
		        				if(toKey.getName().equals(toKeyName)) {
		        					    thisJoin.setToKey(toKey);
		        					    break;
		        				}
		        			}
	        			}
	        		}//end else
	        	}//end else
	        }//end for loop
			
		}//end while loop
	}
	
	
	
	/**
	 * Remove a database from the Global Schema.
	 * @param szDatabaseName The database to be removed
	 */
	public void removeDatabase(String szDatabaseName) {
		SourceDatabase database = getDB(szDatabaseName);
		if (database != null) {
			// The database leaves the list before its tables are dropped. Tables are removed
			// through the iterator to avoid ConcurrentModificationException.
			annotatedDatabases.remove(database);
			Iterator<Map.Entry<String,SourceTable>> it = database.getSourceTables().entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String,SourceTable> entry = it.next();
				SourceTable table = entry.getValue();
				String tableName = entry.getKey();
				it.remove();
				removeTable(tableName, szDatabaseName, database, table);
			}
		}
	}
	
	/**
	 * Remove a table from the Global Schema.
	 * @param szDatabaseName Database the table is being removed from.
	 * @param szTableName Table being removed.
	 */
	public void removeTable(String szDatabaseName, String szTableName) {
		SourceDatabase database = getDB(szDatabaseName);
		if (database != null) {
			SourceTable table = database.getTable(szTableName);
			if (table != null) {
				// The public overload takes the database name first, while this private one takes
				// the table name first.
				removeTable(szTableName, szDatabaseName, database, table);
			}
		}
	}
	
	/**
	 * Remove the table from the global schema.
	 * @param szTableName The name of the table.
	 * @param szDatabaseName The name of the database the table belongs to.
	 * @param sourceDB The database that contains this table.
	 * @param sm The table object.
	 */
	private void removeTable(String szTableName, String szDatabaseName, SourceDatabase sourceDB, SourceTable sm) {
		//remove from database
		sourceDB.removeTable(szTableName);
		//remove stored join and fk info relating to this table.
		HashMap<String,SourceTable> sourceTables = sourceDB.getSourceTables();
		Iterator it2 = sourceTables.entrySet().iterator();
		while(it2.hasNext()) {
			Map.Entry entry2 = (Map.Entry)it2.next();
			SourceTable sm2 = (SourceTable)entry2.getValue();
			// remove any fks in other tables referencing this one
			ArrayList foreignKeys = sm2.getForeignKeys();
			for(int j = 0; j < foreignKeys.size(); j++) {
				SourceForeignKey afk = (SourceForeignKey)foreignKeys.get(j);
				if (afk.getToSourceTable() == sm) {
					// Step the index back after a removal so the element that shifted into slot j
					// is not skipped.
					foreignKeys.remove(j);
					j--;
				}
			}
			//remove any joins in other tables referencing this one
			ArrayList joins = sm2.getJoins();
			for(int j = 0; j < joins.size(); j++) {
				SourceJoin aj = (SourceJoin)joins.get(j);
				// Joins are matched by target table name ignoring case, whereas foreign keys are
				// matched by object identity.
				if (aj.getToTableName().equalsIgnoreCase(szTableName)) {
					joins.remove(j);
					j--;
				}
			}	
		}//end while
		//remove the table identifiers
		HashSet<String> tableIdentifiers = generateTableIdentifiers(sm);
		Iterator<String> it2a = tableIdentifiers.iterator();
		while (it2a.hasNext()) {
			String tableIdentifier = it2a.next();
			removeTableIdentifier(tableIdentifier,sm);
		}
		//remove the fields from the hashtable
		Iterator<Map.Entry<String,SourceField>> it3 = sm.getSourceFields().entrySet().iterator();
		while(it3.hasNext()) {
			Map.Entry<String,SourceField> entry3 = it3.next();
			SourceField af = entry3.getValue();
			String fieldID = entry3.getKey();
			String semanticID = StringFunc.idHashKey(new String[]{((AnnotatedSourceField) af).getSemanticFieldName()});
			it3.remove();
			removeFieldIdentifier(fieldID, af);
			removeFieldIdentifier(semanticID, af);
			Iterator<String> it5 = tableIdentifiers.iterator();
			while (it5.hasNext()) {
				String tableIdentifier = it5.next();
				removeFieldIdentifier(tableIdentifier + '.' + fieldID,af);
				removeFieldIdentifier(tableIdentifier + '.' + semanticID,af);
			}
		}		
	}
	
	/**
	 * Remove a field from a table in the global schema.
	 * @param database The database the field belongs to.
	 * @param table The table the field being removed belongs to.
	 * @param field The field name to be removed from the global schema.
	 */
	public void removeField(String database, String table, String field) {
		SourceDatabase sourceDB = getDB(database);
		if (sourceDB != null) {
			SourceTable sm = sourceDB.getTable(table);
			if (sm != null) {
				SourceField af = sm.getField(field);
				if (af != null) {
					removeField(database, table, field, sourceDB, sm, af);
				}
			}
		}
	}
	
	/**
	 * Remove a field from a table in the global schema.
	 * @param sourceDBName The name of the database the field belongs to.
	 * @param tableName The name of the table that contains the field.
	 * @param fieldName The name of the field to be removed.
	 * @param sourceDB The SourceDatabase object representing the database.
	 * @param sm The SourceTable representing the table. 
	 * @param fieldObject The SourceField representing the field to be removed.
	 */
	private void removeField(String sourceDBName, String tableName, String fieldName, 
			SourceDatabase sourceDB, SourceTable sm, SourceField fieldObject) {
		sm.removeField(fieldName);
		//remove the primary key and all columned fks containing the field
		SourceKey pk = sm.getPrimaryKey();
		boolean removePK = false;
		// If the field is part of the primary key, the key is dropped, and all foreign keys and
		// joins in other tables that point at this table are removed as well.
		if (pk != null && pk.containsField(fieldObject)) {
			sm.setPrimaryKey(null);
			removePK = true;
		}
		//remove candidate keys containing this field
		Iterator it0 = sm.getCandidateKeys().iterator();
		while(it0.hasNext()) {
			SourceKey ck = (SourceKey)it0.next();
			if (ck.containsField(fieldObject)) {
				it0.remove();
			}
		}
		if (removePK) {
			//remove the fks to this table (since the primary key has been removed)
			HashMap<String,SourceTable> sourceTables = sourceDB.getSourceTables();
			Iterator it2 = sourceTables.entrySet().iterator();
			while(it2.hasNext()) {
				Map.Entry entry2 = (Map.Entry)it2.next();
				SourceTable sm2 = (SourceTable)entry2.getValue();
				// remove any fks in other tables referencing this one
				ArrayList foreignKeys = sm2.getForeignKeys();
				for(int j = 0; j < foreignKeys.size(); j++) {
					SourceForeignKey afk = (SourceForeignKey)foreignKeys.get(j);
					if (afk.getToSourceTable() == sm) {
						foreignKeys.remove(j);
						j--;
					}
				}
				//remove any joins in other tables referencing this one
				ArrayList joins = sm2.getJoins();
				for(int j = 0; j < joins.size(); j++) {
					SourceJoin aj = (SourceJoin)joins.get(j);
					if (aj.getToTableName().equalsIgnoreCase(tableName)) {
						joins.remove(j);
						j--;
					}
				}	
			}
		}
		//remove ForeignKeys
		Iterator it3 = sm.getForeignKeys().iterator();
		// Foreign keys that use the field are removed together with the joins built on them.
		while(it3.hasNext()) {
			SourceForeignKey afk = (SourceForeignKey)it3.next();
			if (afk.containsField(fieldObject)) {
				it3.remove();
				sm.removeJoins(afk);
			}
		}
		//remove field from hashtable
		//we can't assume proper capitalization so assume that the user enters the same capitalization
		String fullTableName = sm.getSQLTableNameWithSchema();
		// Undelimited names are lowercased before building keys. Quoted names keep their case.
		if (fullTableName.indexOf("\"") < 0) {
			fullTableName = fullTableName.toLowerCase(); //if non-delimited tablename then it's OK to lowercase
		}

		String noSourceTableName = sm.getFullSQLTableName();
		if (noSourceTableName.indexOf("\"") < 0) {
			noSourceTableName = noSourceTableName.toLowerCase(); //if non-delimited tablename then it's OK to lowercase
		}
		
		//remove different variations
		removeFieldIdentifier(fieldName, fieldObject); //remove plain column name
		removeFieldIdentifier(tableName + '.' + fieldName, fieldObject); // table name + field name
		removeFieldIdentifier(sourceDBName + '.' + tableName + '.' + fieldName, fieldObject); // source db + table + field
		removeFieldIdentifier(fullTableName + '.' + fieldName, fieldObject); //table (+ schema) + field name
		removeFieldIdentifier(noSourceTableName + '.' + fieldName, fieldObject); //full SQL table + field name
		
		String unitySQLColumnName = fieldObject.getFullSQLColumnName();
		if (unitySQLColumnName.indexOf("\"") < 0) {
			unitySQLColumnName = unitySQLColumnName.toLowerCase(); //if non-delimited columnname then it's OK to lowercase
		}
		removeFieldIdentifier(unitySQLColumnName, fieldObject); //full SQL column name
		// The cast requires an AnnotatedSourceField, and the semantic name must be non-null here.
		removeFieldIdentifier(((AnnotatedSourceField)fieldObject).getSemanticFieldName().toLowerCase(), fieldObject); //semantic column name
		//the keys the field was registered under, whatever the case of the names given
		String columnID = StringFunc.idHashKey(new String[]{fieldObject.getUnitySQLColumnName()});
		String semanticID = StringFunc.idHashKey(new String[]{((AnnotatedSourceField)fieldObject).getSemanticFieldName()});
		removeFieldIdentifier(columnID, fieldObject);
		removeFieldIdentifier(semanticID, fieldObject);
		for (String tableIdentifier : generateTableIdentifiers(sm)) {
			removeFieldIdentifier(tableIdentifier + '.' + columnID, fieldObject);
			removeFieldIdentifier(tableIdentifier + '.' + semanticID, fieldObject);
		}
	}
	
	/**
	 * Add a database to the current globalSchema.
	 * This method can be called programmatically (e.g. from JUnit test cases) when
	 * database objects are defined by the parties (includes schema file and
	 * sources information).
	 * @param szSchemaFileName The name of the annotation file as it appears in the sources.txt file.
	 * @param szSourcesFile The sources txt.
	 * @param szAnnotationFile The schema annotation text to add to the global schema.
     * @throws SQLException 
	 */
	public void addDatabase(String szSchemaFileName, String szSourcesFile, String szAnnotationFile) throws SQLException {
		Properties properties = new Properties();
		// The key must equal the SCHEMA or XSPEC name in szSourcesFile, since parseSources looks
		// the annotation text up by that name.
		properties.put(szSchemaFileName, szAnnotationFile);
		parseSources(szSourcesFile, properties);
	}
	
	/**
	 * Add a database to the current global schema.
	 * This method could be invoked from GUIs -- note that aserialized version of a database
	 * already exists, constructed from the JDBC connection information and the schema annotation files.
	 *  
	 * @param o a database object to add to the global schema
	 */
	public void addDatabase(AnnotatedSourceDatabase o) {
		
		addDatabase((SourceDatabase) o);
		
	}
	
	/**
	 * Add a database to the current global schema.
	 * This method could be invoked from GUIs -- note that a serialized version of a database
	 * already exists, constructed from the JDBC connection information and the schema annotation files.
	 *  
	 * @param o a database object to add to the global schema
	 */
	public void addDatabase(SourceDatabase o) {
		//add the database object to the annotated database object list
		annotatedDatabases.add(o);
				
		//add to hash tables
		HashMap<String,SourceTable> sourceTables = o.getSourceTables();
		Iterator<Map.Entry<String,SourceTable>> i1 = sourceTables.entrySet().iterator();
		while (i1.hasNext()) {
			Map.Entry<String,SourceTable> entry1 = i1.next();
			// Every table must be an AnnotatedSourceTable, and every field an
			// AnnotatedSourceField.
			AnnotatedSourceTable sm = (AnnotatedSourceTable)entry1.getValue();
			HashSet<String> tableIdentifiers = addTableIdentifier(sm);

			HashMap<String,SourceField> sourceFields = sm.getSourceFields();
			Iterator<Map.Entry<String,SourceField>> i2 = sourceFields.entrySet().iterator();
			while (i2.hasNext()) {
				Map.Entry<String,SourceField> entry2 = i2.next();
				AnnotatedSourceField af = (AnnotatedSourceField) entry2.getValue();
				addFieldIdentifier(af, tableIdentifiers);
			}
		}
		linkForeignKeysAndJoins(sourceTables);
	}

	/**
	 * Add a database to the current global schema.
	 * Create the AnnotatedSourceDatabase from the parameters.
	 * This method could be invoked from GUIs -- note that a serialized version of a database
	 * already exists, constructed from the JDBC connection information and the schema annotation files.
	 * @param szUser user name login(s) needed to access the database
	 * @param szPassword password authentication(s) needed to access the database
	 * @param szDriverName driver classname(s) for this database
	 * @param szURLs JDBC url address of the database
	 * @param szAnnotationFile The schema annotation text in XML format to add to the global schema.
	 * @param szSchemaFileName name of the schema annotation file, e.g. <code>unity.xml</code>
     * @throws SQLException 
	 */
	public void addDatabase(String szSchemaFileName, String szUser, String szPassword,
			                 String szDriverName, String szURLs, String szAnnotationFile) throws SQLException {
		Properties properties = new Properties();
		if (szAnnotationFile == null) {
				throw new SQLException(UnityDriver.i18n.getString("GlobalSchema.AddDatabaseError"));
		}

		properties.put(szSchemaFileName, szAnnotationFile); //see also UnityDriver.addDatabases() for how file name and annotation text is passed along
		AnnotatedSourceDatabase db = importSchema(new ByteArrayInputStream(szAnnotationFile.getBytes()));
		db.setURL(szURLs);
		db.setJavaDriverClassName(szDriverName);
		db.setSchemaFile(szSchemaFileName);
		// Only an empty string leaves the user unset. null is passed on to setUserId.
		if (szUser == null || !szUser.equals(""))
			db.setUserId(szUser);
		if (szPassword == null || !szPassword.equals(""))
	        db.setPassword(szPassword);
		// The tables of this database are registered in the identifier maps.
		addDatabase(db);
	}

	@Override
	public String toString() {
		// The capacity is only an estimate of about 1000 characters per database.
		StringBuilder output = new StringBuilder((1+annotatedDatabases.size())*1000);
		output.append("Global Schema - Databases: " + annotatedDatabases.size() + "\n");
		for (int i=0;i<annotatedDatabases.size();i++) {
			output.append(annotatedDatabases.get(i).toString());
			output.append("\n\n");
		}
		return output.toString();
	}
	
	public void removeAllDatabases() {
		if (annotatedDatabases != null) {
			// Each call removes one database, so walking from the end keeps i inside the shrinking
			// list.
			for (int i = annotatedDatabases.size()-1; i >= 0; i--) {
				removeDatabase(annotatedDatabases.get(i).getDatabaseName());
			}
		}
	}
}
