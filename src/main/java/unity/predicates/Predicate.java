package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unity.util.StringFunc;

public abstract class Predicate implements Serializable
{
	private static final long serialVersionUID = 1L;
	public abstract boolean evaluate(Object op1, Object op2)
			throws SQLException;

	/**
	 * Coerces the pair to comparable types. Two dates stay as they are, and a date paired with
	 * another value is either matched by parsing or turned into text. Otherwise a String on either
	 * side turns the other operand into its toString form, and any other pair is returned
	 * unchanged.
	 */
	public static Object[] convertTypes(Object op1, Object op2)
			throws SQLException
	{
		if (op1 instanceof Date && op2 instanceof Date)
		{
			return new Object[] { op1, op2 };
		} // end of if (op1 instanceof Date && op2 instanceof Date)
		if (op1 instanceof Date || op2 instanceof Date)
		{
			if (op1 instanceof Date)
			{
				// When the other side parses as a date, both sides compare as dates. Otherwise the
				// date is rendered as "yyyy-MM-dd HH:mm:ss" text.
				Date d = StringFunc.convertStringToDate(op2.toString());
				if (d != null)
				{
					op2 = d;
				} // end of if (d != null)
				else
				{
					// Convert date to string then everything can be
					// compared using strings
					op1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(op1);
				}
			} // end of if (op1 instanceof Date)
			else if (op2 instanceof Date)
			{
				Date d = StringFunc.convertStringToDate(op1.toString());
				if (d != null)
				{
					op1 = d;
				} // end of if (d != null)
				else
				{
					// Convert date to string then everything can be
					// compared using strings
					op2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(op2);
				}
			}
		} // end of if (op1 instanceof Date || op2 instanceof Date)
		else if (op1 instanceof String || op2 instanceof String)
		{
			if (op1 instanceof String)
			{
				op2 = op2.toString();
			}
			else
			{
				op1 = op1.toString();
			}
		}
		return new Object[] { op1, op2 };
	}
}
