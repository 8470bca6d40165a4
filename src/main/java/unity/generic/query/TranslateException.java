/*
 * An SQLException subtype that marks a query the web-source driver cannot translate into a server
 * request; it carries only a message.
 */
package unity.generic.query;

import java.sql.SQLException;

/**
 * A query that the web-source driver cannot translate into a request to its server, such as one
 * naming a table the server does not have.
 */
public class TranslateException extends SQLException {
	private static final long serialVersionUID = 1L;

	public TranslateException(String message) {
		super(message);
	}
}
