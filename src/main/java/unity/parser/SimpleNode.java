/*
 * Parse tree node that keeps its children in an array sized to the highest index used, so the
 * child count is the array length and can include null slots that jjtAddChild leaves behind. The
 * editing methods build a new array on every change and never set parent links, so callers that
 * move nodes must call jjtSetParent themselves. Children are found by identity, not by equals.
 */
package unity.parser;

/**
 * Base class of the parse tree nodes. Besides the JJTree node machinery, a node can be edited in
 * place (children inserted, removed and replaced) and carries a reference that the validator sets
 * to the table, field or parameter the node stands for.
 */
public class SimpleNode implements Node
{

	protected Node		parent;

	protected Node[]	children;

	protected int		id;

	/**
	 * Token value set through jjtSetValue; toString prints it after the node name.
	 */
	protected Object	value;

	protected uql		parser;

	/**
	 * Kept apart from value: the validator sets it and later stages read it back through
	 * getReference.
	 */
	private Object		reference;

	public SimpleNode(int i)
	{
		id = i;
	}

	public SimpleNode(uql p, int i)
	{
		this(i);
		parser = p;
	}

	public void jjtOpen()
	{
	}

	public void jjtClose()
	{
	}

	public void jjtSetParent(Node n)
	{
		parent = n;
	}

	public Node jjtGetParent()
	{
		return parent;
	}

	/**
	 * Sets child i, growing the child array as needed. The child's parent is not set.
	 */
	public void jjtAddChild(Node n, int i)
	{
		if (children == null)
		{
			// The array is sized i + 1, so adding at index 3 to an empty node leaves slots 0 to 2
			// null.
			children = new Node[i + 1];
		}
		else if (i >= children.length)
		{
			// The array grows only to i + 1: with 2 children, adding at index 4 gives length 5,
			// with slots 2 and 3 null.
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	public Node jjtGetChild(int i)
	{
		return children[i];
	}

	public int jjtGetNumChildren()
	{
		// Counts array slots, null ones included.
		return (children == null) ? 0 : children.length;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Removes child i; the children after it move one place to the left.
	 */
	public void jjtRemoveChild(int i)
	{
		// Requires existing children and 0 <= i < length; removing the only child leaves an empty
		// array, so the count becomes 0.
		Node c[] = new Node[children.length - 1];
		System.arraycopy(children, 0, c, 0, i);
		System.arraycopy(children, i + 1, c, i, children.length - i - 1);
		children = c;
	}

	/**
	 * Inserts n as child i; the children from i on move one place to the right. i may equal the
	 * number of children, which appends n. The child's parent is not set.
	 */
	public void InsertChild(int i, Node n)
	{
		int num = jjtGetNumChildren();
		Node c[] = new Node[num + 1];
		// With no children the copies are skipped, so then only i = 0 is valid.
		if (num > 0)
		{
			// Example: [a, b, c] with n at 1 copies a, moves b and c one place right, and gives
			// [a, n, b, c].
			System.arraycopy(children, 0, c, 0, i);
			System.arraycopy(children, i, c, i + 1, num - i);
		}
		c[i] = n;
		children = c;
	}

	/**
	 * Returns the index of the child n (the same object), or -1 if n is not a child.
	 */
	public int findChild(Node n)
	{
		for (int i = 0; i < jjtGetNumChildren(); i++)
		{
			if (children[i] == n)
				return i;
		}
		return -1;
	}

	/**
	 * Puts newNode in the place of the child oldNode (the same object).
	 */
	public void replaceChild(Node oldNode, Node newNode)
	{
		int i = findChild(oldNode);
		if (i >= 0)
			children[i] = newNode;
	}

	public void jjtSetValue(Object value)
	{
		this.value = value;
	}

	public Object getReference()
	{
		return reference;
	}

	public void setReference(Object reference)
	{
		this.reference = reference;
	}

	/**
	 * The node name, followed by ": " and the value when the node has one (e.g. "Integer: 5").
	 */
	@Override
	public String toString()
	{
		// id indexes the node name table, so it must be a valid JJTree node id.
		if (value == null)
			return uqlTreeConstants.jjtNodeName[id];
		return uqlTreeConstants.jjtNodeName[id] + ": " + value;
	}

}
