/*
 * Parse tree node for a UNION, recording whether the union keeps duplicates.
 */
package unity.parser;

/**
 * Implements UNION with the query block that follows it.
 */
class ASTUnion extends SimpleNode
{

	/**
	 * Starts empty, so a plain UNION needs no setType call and getType never starts as null.
	 */
	private String	type	= "";

	public ASTUnion(int id)
	{
		super(id);
	}

	public ASTUnion(uql p, int id)
	{
		super(p, id);
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Returns "ALL" for UNION ALL, otherwise an empty string.
	 */
	public String getType()
	{
		return type;
	}

}
