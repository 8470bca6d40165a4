/*
 * Parse-tree node for AS that holds no data of its own; toString gives the label shown when the
 * tree is printed.
 */
package unity.parser;

/**
 * Implements a renaming with AS. As parsed its only child is the new name; the validator and the
 * tree builder later move the renamed expression or table in front of it.
 */
class ASTAs extends SimpleNode
{

	public ASTAs(int id)
	{
		super(id);
	}

	public ASTAs(uql p, int id)
	{
		super(p, id);
	}

	@Override
	public String toString()
	{
		return "As";
	}

}
