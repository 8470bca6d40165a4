/*
 * Parse-tree node for a function call. It holds the function's name and its optional star or
 * quantifier, both set after construction and null until then.
 */
package unity.parser;

/**
 * Implements a function call. The children are its arguments; the parameter holds "*" for
 * COUNT(*) (which has no child), or DISTINCT or ALL when written before the arguments.
 */
class ASTFunction extends SimpleNode
{

	private String	name;

	/**
	 * Tells COUNT(*) apart from a call with arguments, and DISTINCT apart from ALL; null when
	 * neither was written.
	 */
	private String	param;

	public ASTFunction(int id)
	{
		super(id);
	}

	public ASTFunction(uql p, int id)
	{
		super(p, id);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setParam(String param)
	{
		this.param = param;
	}

	/**
	 * Returns "*", DISTINCT or ALL as written, or null.
	 */
	public String getParam()
	{
		return param;
	}

	@Override
	public String toString()
	{
		return "Function: " + name;
	}

}
