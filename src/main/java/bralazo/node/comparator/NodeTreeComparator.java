package bralazo.node.comparator;

import bralazo.calltree.CallNode;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.TopRecursiveBlockNode;

import java.util.List;

/**
 * Compares two call trees node by node: the same kinds of node, the same methods and exits and
 * the same children. Object ids are compared only when asked for. A loop is compared by its core
 * and not by its repeat counts, and a folded recursion by its representative call.
 */
public class NodeTreeComparator
{
	/**
	 * With true, a call whose exit the log never reached is compared like the others and its exit
	 * is not looked at; with false, it equals no other node.
	 */
	public static boolean compareNotEndedNode = false;

	private final boolean compareId;

	public NodeTreeComparator(boolean compareId)
	{
		this.compareId = compareId;
	}

	public boolean isSameTree(Node a, Node b)
	{
		if (a.getClass() != b.getClass())
		{
			return false;
		}
		if (a instanceof CallNode)
		{
			return isSameCall((CallNode) a, (CallNode) b) && isSameList(a.getAllChildren(), b.getAllChildren());
		}
		if (a instanceof LoopNode)
		{
			return isSameList(((LoopNode) a).getCoreChildren(), ((LoopNode) b).getCoreChildren());
		}
		if (a instanceof TopRecursiveBlockNode)
		{
			return isSameTree(((TopRecursiveBlockNode) a).getRepresentChild(), ((TopRecursiveBlockNode) b)
					.getRepresentChild());
		}
		return isSameList(a.getAllChildren(), b.getAllChildren());
	}

	public boolean isSameList(List<Node> a, List<Node> b)
	{
		if (a.size() != b.size())
		{
			return false;
		}
		for (int i = 0; i < a.size(); i++)
		{
			if (!isSameTree(a.get(i), b.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	private boolean isSameCall(CallNode a, CallNode b)
	{
		if (!a.getMethod().equals(b.getMethod()) || a.isRecursive() != b.isRecursive())
		{
			return false;
		}
		if (compareId && !a.getId().equals(b.getId()))
		{
			return false;
		}
		if (!a.isEnded() || !b.isEnded())
		{
			return compareNotEndedNode;
		}
		if (a.getExitMode() != b.getExitMode())
		{
			return false;
		}
		return a.getExceptionName() == null ? b.getExceptionName() == null : a.getExceptionName().equals(
				b.getExceptionName());
	}
}
