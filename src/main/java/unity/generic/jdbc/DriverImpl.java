/*
 * Supplies the shared java.sql.Driver answers for the web-source drivers: version numbers come
 * from two int fields that subclasses assign, compliance is always reported as false, and a parent
 * logger is refused.
 */
package unity.generic.jdbc;

import java.sql.Driver;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import unity.jdbc.UnityDriver;

/**
 * Base of the web-source drivers. Each subclass parses its own URL, builds its own connection and
 * registers itself in its static block; this class holds the version numbers and the bundle.
 */
public abstract class DriverImpl implements Driver {
	/**
	 * Messages of the driver. Assigned by the subclass's static block.
	 */
	protected static ResourceBundle resources;

	/**
	 * Locale of the messages.
	 */
	protected static Locale locale = Locale.getDefault();

	/** Major version of the driver, set by the subclass. */
	protected int _MAJORVERSION;

	/** Minor version of the driver, set by the subclass. */
	protected int _MINORVERSION;

	/**
	 * Returns the major version of the driver.
	 */
	public int getMajorVersion() {
		// Both versions stay 0 until a subclass assigns the fields, since nothing in this class
		// sets them.
		return _MAJORVERSION;
	}

	/**
	 * Returns the minor version of the driver.
	 */
	public int getMinorVersion() {
		return _MINORVERSION;
	}

	/**
	 * The drivers are read-only and not fully compliant.
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always fails, with its message taken from the i18n bundle of UnityDriver rather than
		// from the protected resources bundle of this class.
		throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("UnityDriver.NoLogging"));
	}
}
