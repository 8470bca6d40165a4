/*
 * Parse-tree node for a comparison. The parser stores the operator text with setName after
 * creating the node, and toString prefixes it for tree dumps.
 */
package unity.parser;

/**
 * Implements a comparison: =, &lt;&gt;, !=, &lt;, &lt;=, &gt;, &gt;=, [NOT] LIKE, [NOT] IN,
 * [NOT] BETWEEN or IS. The children are the compared expressions in order.
 */
class ASTCop extends SimpleNode
{

	/**
	 * The operator as text; null until setName is called.
	 */
	private String	name;

	public ASTCop(int id)
	{
		super(id);
	}

	public ASTCop(uql p, int id)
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

	@Override
	public String toString()
	{
		return "Comparison_Op: " + name;
	}

}
