/*
 * Parse-tree node for a SELECT clause, holding two flags set by the parser: whether all fields are
 * projected and whether DISTINCT was written.
 */
package unity.parser;

/**
 * Implements the SELECT clause. Its children are the select items, each optionally followed by an
 * As node; SELECT * has no children.
 */
class ASTSelect extends SimpleNode
{

	/**
	 * Means SELECT *, not the ALL keyword; false unless setAll sets it.
	 */
	private boolean	all;

	private boolean	distinct;

	public ASTSelect(int id)
	{
		super(id);
	}

	public ASTSelect(uql p, int id)
	{
		super(p, id);
	}

	public void setAll(boolean all)
	{
		this.all = all;
	}

	/**
	 * Returns true for SELECT *, which projects all fields (not for the ALL quantifier).
	 */
	public boolean getAll()
	{
		return all;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	public boolean getDistinct()
	{
		return distinct;
	}

}
