package bralazo.calltree;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Walks the nodes of one NodeList, one level only; callers descend through nextIterator().<br>
 * set and add work as in ListIterator and make the list's owner the parent of the node they put in.
 */
public class CallTreeIterator implements Iterator<Node>
{
	private final NodeList list;
	private final ListIterator<Node> it;
	private Node last = null;

	public CallTreeIterator(NodeList list)
	{
		this.list = list;
		this.it = list.listIterator();
	}

	public boolean hasNext()
	{
		return it.hasNext();
	}

	public Node next()
	{
		last = it.next();
		return last;
	}

	public Node nextNode()
	{
		return next();
	}

	public void set(Node node)
	{
		it.set(node);
		node.setParent(list.getOwner());
		last = node;
	}

	public void add(Node node)
	{
		it.add(node);
		node.setParent(list.getOwner());
	}

	/**
	 * Whether the node last returned has visible children.
	 */
	public boolean hasChildren()
	{
		return last.hasChildren();
	}

	/**
	 * An iterator over the visible children of the node last returned; empty for a leaf. This
	 * iterator does not move.
	 */
	public CallTreeIterator nextIterator()
	{
		return last.nodeIterator();
	}
}
