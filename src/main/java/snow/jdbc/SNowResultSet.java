/*
 * Wraps a table of rows and its relation as a JDBC result set, starting with the cursor at 0 and
 * an empty tuple shaped by the relation. Iteration stops early when the driver's isTrial flag is
 * set and its result cap is reached.
 */
package snow.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.jdbc.UnityDriver;

public class SNowResultSet extends ResultSetImpl {

	public SNowResultSet(TableData res, Relation relR, int resultSetType, SNowStatement stmt)
			throws SQLException {
		relation = relR;
		meta = new SNowResultSetMetaData(relation);
		rows = res;
		columnHeaders = meta.getColumnHeaders();
		this.stmt = stmt;
		cursor = 0;
		currentRow = new Tuple(relation);
		_resultSetType = resultSetType;
	}

	public boolean next() throws SQLException {
		// When UnityDriver.isTrial() is true and lastIndex has reached getMaxResults(), a message
		// is printed and next returns false without advancing.
		if (UnityDriver.isTrial() && lastIndex >= UnityDriver.getMaxResults()) {
			System.out.println(UnityDriver.i18n.getString("ResultSet.MaxRows") + UnityDriver.getMaxResults()
					+ UnityDriver.i18n.getString("ResultSet.TrialVersion"));
			return false;
		}
		return super.next();
	}

}
