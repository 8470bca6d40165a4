package unity.parser;

/**
 * Implements a boolean value (i.e. true or false).
 */
class ASTBoolean extends SimpleNode
{

	private String	name;

	public ASTBoolean(int id)
	{
		super(id);
	}

	public ASTBoolean(uql p, int id)
	{
		super(p, id);
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return "Boolean: " + name;
	}

	/**
	 * Returns true if the stored name starts with "t".
	 */
	public boolean getValue()
	{
		// Only names starting with lowercase "t" count as true. Null, "True" and anything else
		// give false.
		return name != null && name.startsWith("t");
	}

}
