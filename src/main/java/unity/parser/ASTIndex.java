/*
 * Parse-tree node for an index in CREATE or DROP INDEX, recording only whether the index is
 * unique.
 */
package unity.parser;

/**
 * Implements the index of CREATE INDEX and DROP INDEX.
 */
class ASTIndex extends SimpleNode
{

	/**
	 * Starts empty rather than null, so an index that was never given a type reads as an empty
	 * string.
	 */
	private String	type	= "";

	public ASTIndex(int id)
	{
		super(id);
	}

	public ASTIndex(uql p, int id)
	{
		super(p, id);
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Returns "UNIQUE" for a unique index, otherwise an empty string.
	 */
	public String getType()
	{
		return type;
	}

}
