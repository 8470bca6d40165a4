/*
 * Evaluates its single numeric argument against a tuple and returns twice the value, keeping the
 * Double, Float or Integer type and widening other Number types to Double.
 */
import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.Function;

public class F_Double extends Function{

  private static final long serialVersionUID= 1l;
  private Expression expr;

  public F_Double(Expression expr){
    this.expr= expr;
    this.returnType= this.expr.getReturnType();
  }

	public Object evaluate(Tuple tupel) throws SQLException
	{
      Object o= expr.evaluate(tupel);
      if (o != null)
		{
		   if (o instanceof Double) return new Double(((Double)o).doubleValue() * 2);
		   if (o instanceof Float) return new Float(((Float)o).floatValue() * 2);
		   // Integer doubling wraps on overflow, so 2000000000 gives -294967296.
		   if (o instanceof Integer) return new Integer(((Integer)o).intValue() * 2);
		   if (o instanceof Number) return new Double(((Number)o).doubleValue() * 2);
		}
      // A null result or a non-numeric result from the argument gives null.
      return null;
	}

	public int getReturnType(){
		return this.returnType; 
	}

	public static int[] getParamListTypes(){
		return new int[] { Attribute.TYPE_NUMBER };
	}

	public static String getFunctionName(){
		return "DOUBLE";
	}

	public String toString(Relation relation){
		return "DOUBLE(" + expr.toString(relation) + ")";
	}
}
