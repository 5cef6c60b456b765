package bralazo.calltree;

import java.util.ArrayList;

/**
 * The live, ordered list of one node's children (or of a tree's top nodes, with no owner).<br>
 * Adding a node does not set its parent: the callers do that.
 */
public class NodeList extends ArrayList<Node>
{
	private static final long serialVersionUID = 1L;

	private final Node owner;
	private final CallTree tree;

	public NodeList(Node owner, CallTree tree)
	{
		this.owner = owner;
		this.tree = tree;
	}

	/**
	 * The node whose children this list holds; null for the top list of a tree.
	 */
	public Node getOwner()
	{
		return owner;
	}

	public CallTree getCallTree()
	{
		return tree;
	}

	public CallTreeIterator nodeIterator()
	{
		return new CallTreeIterator(this);
	}
}
