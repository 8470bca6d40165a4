package splunk.query;

import java.sql.SQLException;

import splunk.conn.ServerConnection;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.generic.query.WebQuery;
import unity.operators.Operator;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

/**
 * Runs the built request through a ServerConnection and applies the query's projection to the
 * returned records.
 */
public class SplunkQuery extends WebQuery
{

	public SplunkQuery(String statement)
	{
		super(statement);
	}

	public Operator run(ServerConnection connection) throws SQLException
	{
		// The name property is set by SplunkBuilder.buildProjection.
		String tableName = StringFunc.undelimitName(relation
				.getProperty("name"), '"');
		// The columns take their types from the table in the schema, also when the query was
		// parsed without it.
		SourceTable table = connection.getDatabase().getTable(tableName);
		for (int i = 0; table != null && i < tableRelation.getNumAttributes(); i++)
		{
			SourceField field = table.getField(tableRelation.getAttribute(i).getName());
			if (field != null)
				tableRelation.getAttribute(i).setType(field.getDataType());
		}
		Operator ret = connection.getRecords(url, tableName, parameters,
				tableRelation, prop, this);

		// Projection is applied only for an explicit column list. With select-all or no
		// attributes, the records are returned unchanged.
		if (proj != null && !proj.isSelectAll()
				&& tableRelation.getNumAttributes() != 0)
		{
			// No results: return the records without projecting them
			if (tableRelation.getAttribute(0).getName().equals(
					"No_Search_Results_Returned"))
				return ret;

			// The projection is resolved against the columns actually returned, not the requested
			// ones.
			proj.getChild(0).setOutputRelation(ret.getOutputRelation());
			for (LQExprNode node : proj.getExpressions())
			{
				if (node.getType() == LQTreeConstants.Rename)
				{
					node = (LQExprNode) node.getChild(0);
				}
				if (node.getType() == LQTreeConstants.Expr)
				{
					GQFieldRef fieldRef = (GQFieldRef) node.getContent();
					// A name written delimited in a query parsed without the schema keeps its
					// quotes; the returned columns have none.
					String columnName = StringFunc.undelimitName(fieldRef.getField().getColumnName(), '"');
					// A column that is not in the relation (index below 0) keeps its old
					// reference.
					int attIndex = relation.getAttributeIndexByName(columnName);
					if (attIndex >= 0)
					{
						relation.getAttribute(attIndex).setReference(fieldRef);
					}
				}
			}
			Operator op = proj.buildOperator(new Operator[] { ret },
					new GlobalQuery(), null);
			// Update the relation to be what the project returns
			this.setRelation(proj.getOutputRelation());
			return op;
		}
		return ret;
	}

}
