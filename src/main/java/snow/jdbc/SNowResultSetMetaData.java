package snow.jdbc;

import java.sql.SQLException;
import java.util.ResourceBundle;

import unity.engine.Relation;
import unity.generic.jdbc.ResultSetMetaDataImpl;

/**
 * Adds only its own resource bundle. Column information comes from ResultSetMetaDataImpl over the
 * relation.
 */
public class SNowResultSetMetaData extends ResultSetMetaDataImpl {
	/**
	 * Resource bundle for locale specific strings.
	 */
	protected static ResourceBundle resources =
			ResourceBundle.getBundle("resources/snow/SNowResultSetMetaData", locale);

	/**
	 * Construct a result set meta data object over the provided relation.
	 * @param relR The relation to present.
	 */
	public SNowResultSetMetaData(Relation relR) throws SQLException {
		super(relR);
	}

}
