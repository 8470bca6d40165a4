/*
 * Holds the pieces of a web-source request as a builder fills them in through setters: the URL,
 * named parameters, connection properties, the projection still to apply, and the relations of the
 * raw and final rows. Nothing is validated when it is set. run is where a subclass turns this
 * state into an operator, and the base version always fails.
 */
package unity.generic.query;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.query.LQProjNode;

/**
 * A request to a web source built by a QueryBuilder: the URL, the request parameters, the
 * relation of the table as requested, the relation of the result and the projection still to be
 * applied to the rows.
 */
public class WebQuery {
	/** URL of the request. */
	protected String url;

	/** Parameters of the request. */
	protected HashMap<String, String> parameters = new HashMap<String, String>();

	/** Connection properties. */
	protected Properties prop;

	/** Projection applied to the rows returned. */
	protected LQProjNode proj;

	/** Relation of the rows returned by the server. */
	protected Relation tableRelation;

	/** Relation of the result. */
	protected Relation relation;

	/**
	 * Creates a query with the given URL.
	 */
	public WebQuery(String url) {
		this.url = url;
	}

	/**
	 * Runs the request. A subclass that runs it without a server connection overrides this.
	 *
	 * @return the operator that delivers the rows
	 * @throws SQLException always, here
	 */
	public Operator run() throws SQLException {
		// Without an override, every query on this class ends in SQLFeatureNotSupportedException.
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setProperties(Properties prop) {
		this.prop = prop;
	}

	public void setProjection(LQProjNode proj) {
		this.proj = proj;
	}

	public void setTableRelation(Relation tableRelation) {
		this.tableRelation = tableRelation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setParameter(String name, String value) {
		// Setting a name again replaces its earlier value.
		parameters.put(name, value);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameters(HashMap<String, String> parameters) {
		// The map given replaces the current one by reference, dropping earlier parameters; later
		// setParameter calls write into it.
		this.parameters = parameters;
	}

	/**
	 * Returns the URL and the parameters of the request.
	 */
	@Override
	public String toString() {
		// Parameters print in HashMap order, not in the order they were set.
		return url + " " + parameters;
	}
}
