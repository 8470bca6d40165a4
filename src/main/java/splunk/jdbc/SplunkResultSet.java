package splunk.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.jdbc.UnityDriver;

public class SplunkResultSet extends ResultSetImpl {

	public SplunkResultSet(
			TableData rows,
			Relation relation,
			int resultSetType,
			SplunkStatement stmt)
		throws SQLException
{
	// meta must be built before columnHeaders, which are read from it. currentRow starts as an
	// empty Tuple laid out by relation.
	this.relation = relation;
	meta = new SplunkResultSetMetaData(relation);
	this.rows = rows;
	columnHeaders = meta.getColumnHeaders();
	this.stmt = stmt;
	cursor = 0 ;
	currentRow = new Tuple(relation);

	_resultSetType = resultSetType;
}

    /**
	 * Overrides next() implementation, based upon this is a trial.
	 * 
	 */
	public boolean next() throws SQLException{

		// In trial mode, once lastIndex reaches getMaxResults(), every further call prints the
		// limit message and returns false without advancing.
		if(UnityDriver.isTrial() && (lastIndex >= UnityDriver.getMaxResults())){
			//check if this is a trial version.  If so, only allow limited results to be shown.
			System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults() + UnityDriver.i18n.getString("ResultSet.TrialVersion"));
			return false;
		} else {
			return super.next();
		}
	}
}
