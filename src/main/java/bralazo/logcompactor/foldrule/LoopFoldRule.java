package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.node.comparator.NodeTreeComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * A way to find loops among sibling nodes: which runs of siblings count as iterations of one
 * loop, which kind of loop node folds them, and how its core children are made.
 * @see bralazo.calltree.LoopNode
 */
public abstract class LoopFoldRule
{
	private final int maxBodySize;
	private final NodeTreeComparator comparator;

	/**
	 * @param maxBodySize the largest number of sibling nodes in one iteration
	 * @param compareId whether iterations must call the same objects
	 */
	protected LoopFoldRule(int maxBodySize, boolean compareId)
	{
		this.maxBodySize = maxBodySize;
		this.comparator = new NodeTreeComparator(compareId);
	}

	public int getMaxBodySize()
	{
		return maxBodySize;
	}

	public boolean isSame(Node a, Node b)
	{
		return comparator.isSameTree(a, b);
	}

	public boolean isSame(List<Node> a, List<Node> b)
	{
		return comparator.isSameList(a, b);
	}

	/**
	 * A new, empty loop node of this rule's kind.
	 */
	protected abstract LoopNode createLoopNode(CallTree tree);

	/**
	 * The iterations of a loop that begins at start, none longer than bodySize, or null when no
	 * loop of at least two iterations begins there.
	 */
	protected abstract List<List<Node>> findIterations(List<Node> list, int start, int bodySize);

	/**
	 * Splits the hidden children of a loop made by this rule into its iterations.
	 */
	protected abstract List<List<Node>> splitIterations(LoopNode loop);

	/**
	 * Folds the loops among the nodes of one list, shorter bodies first, so that inner loops are
	 * folded before the loops that hold them.
	 */
	public void fold(NodeList list)
	{
		for (int size = 1; size <= maxBodySize; size++)
		{
			fold(list, size);
		}
	}

	/**
	 * Replaces each loop of bodies up to bodySize nodes by a loop node that holds its nodes.
	 */
	protected void fold(NodeList list, int bodySize)
	{
		for (int i = 0; i < list.size(); i++)
		{
			List<List<Node>> iterations = findIterations(list, i, bodySize);
			if (iterations == null)
			{
				continue;
			}
			LoopNode loop = createLoopNode(list.getCallTree());
			loop.setRule(this);
			List<Node> run = new ArrayList<Node>();
			for (List<Node> iteration : iterations)
			{
				run.addAll(iteration);
			}
			for (Node node : run)
			{
				loop.addHiddenChild(node);
			}
			loop.addLoopNum(iterations.size());
			loop.makeCoreChildren();
			list.subList(i, i + run.size()).clear();
			list.add(i, loop);
			loop.setParent(list.getOwner());
		}
	}

	/**
	 * Makes the core children of a loop: copies of its longest iteration, which take the object
	 * ids and the repeat counts of the nodes they stand for in the other iterations.
	 */
	public void makeCoreChildren(LoopNode loop)
	{
		loop.removeCoreChildren();
		List<List<Node>> iterations = splitIterations(loop);
		List<Node> body = iterations.get(0);
		for (List<Node> iteration : iterations)
		{
			if (iteration.size() > body.size())
			{
				body = iteration;
			}
		}
		List<Node> core = new ArrayList<Node>();
		for (Node node : body)
		{
			Node copy = copy(node);
			core.add(copy);
			loop.addCoreChild(copy);
		}
		for (List<Node> iteration : iterations)
		{
			int j = 0;
			for (Node node : iteration)
			{
				while (!isSame(body.get(j), node))
				{
					j++;
				}
				merge(core.get(j++), node);
			}
		}
	}

	/**
	 * Whether the nodes of small stand in big in the same order, maybe with others between them.
	 */
	protected boolean isSubsequence(List<Node> small, List<Node> big)
	{
		int j = 0;
		for (Node node : small)
		{
			while (j < big.size() && !isSame(big.get(j), node))
			{
				j++;
			}
			if (j++ >= big.size())
			{
				return false;
			}
		}
		return true;
	}

	public static Node copy(Node node)
	{
		try
		{
			return (Node) node.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void merge(Node core, Node other)
	{
		if (core instanceof CallNode)
		{
			CallNode call = (CallNode) core;
			call.addId(((CallNode) other).getId());
			if (call.getId().size() > 1)
			{
				call.setBranch(true);
			}
		}
		List<Node> coreChildren = core.getAllChildren();
		List<Node> otherChildren = other.getAllChildren();
		if (core instanceof LoopNode)
		{
			((LoopNode) core).getLoopNums().addAll(((LoopNode) other).getLoopNums());
			coreChildren = ((LoopNode) core).getCoreChildren();
			otherChildren = ((LoopNode) other).getCoreChildren();
		}
		for (int i = 0; i < coreChildren.size() && i < otherChildren.size(); i++)
		{
			merge(coreChildren.get(i), otherChildren.get(i));
		}
	}
}
