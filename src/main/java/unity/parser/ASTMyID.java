/*
 * Parse-tree node for an identifier, holding its full dotted text in name; toString shows it in
 * tree dumps.
 */
package unity.parser;

/**
 * Implements an identifier: a name with optional dot-separated prefixes, as written (e.g. db.t.c,
 * "My Table".c or t.*).
 */
class ASTMyID extends SimpleNode
{

	/**
	 * Null until setName is called; the prefixes are not split off.
	 */
	private String	name;

	public ASTMyID(int id)
	{
		super(id);
	}

	public ASTMyID(uql p, int id)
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
		return "Identifier: " + name;
	}

}
