/*
 * Adds nothing to ResultSetMetaDataImpl; columns are described from the given Relation.
 */
package splunk.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.generic.jdbc.ResultSetMetaDataImpl;

public class SplunkResultSetMetaData extends ResultSetMetaDataImpl {
	
	public SplunkResultSetMetaData(Relation rel) throws SQLException
	{
		super(rel);
	}
}
