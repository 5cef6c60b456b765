package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Folds runs of iterations that begin with the same call and are equal except that some calls are
 * missing from some of them: each iteration stands in the fullest one.
 */
public class MethodMissingLoopRule extends LoopFoldRule
{
	public MethodMissingLoopRule(int maxBodySize)
	{
		super(maxBodySize, true);
	}

	@Override
	protected LoopNode createLoopNode(CallTree tree)
	{
		return new MethodMissingLoopNode(tree);
	}

	/**
	 * Iterations may differ in length, so one pass with the largest body finds them.
	 */
	@Override
	public void fold(NodeList list)
	{
		fold(list, getMaxBodySize());
	}

	/**
	 * Each iteration runs from a node equal to the first one to the next such node. The last one
	 * ends where its nodes no longer stand in the fullest iteration.
	 */
	@Override
	protected List<List<Node>> findIterations(List<Node> list, int start, int bodySize)
	{
		List<List<Node>> iterations = new ArrayList<List<Node>>();
		List<Node> body = null;
		Node head = list.get(start);
		int i = start;
		while (i < list.size() && isSame(head, list.get(i)))
		{
			int end = i + 1;
			while (end < list.size() && end - i < bodySize && !isSame(head, list.get(end)))
			{
				end++;
			}
			List<Node> iteration = list.subList(i, end);
			if (end < list.size() && isSame(head, list.get(end)))
			{
				if (body != null && !isSubsequence(iteration, body) && !isSubsequence(body, iteration))
				{
					break;
				}
			}
			else
			{
				if (body == null)
				{
					break;
				}
				while (!isSubsequence(iteration, body))
				{
					iteration = iteration.subList(0, iteration.size() - 1);
				}
			}
			if (body == null || iteration.size() > body.size())
			{
				body = iteration;
			}
			iterations.add(iteration);
			i += iteration.size();
			if (end != i)
			{
				break;
			}
		}
		return iterations.size() >= 2 ? iterations : null;
	}

	/**
	 * A new iteration begins at each node equal to the first one.
	 */
	@Override
	protected List<List<Node>> splitIterations(LoopNode loop)
	{
		List<Node> hidden = loop.getHiddenChildren();
		List<List<Node>> iterations = new ArrayList<List<Node>>();
		int begin = 0;
		for (int i = 1; i <= hidden.size(); i++)
		{
			if (i == hidden.size() || isSame(hidden.get(0), hidden.get(i)))
			{
				iterations.add(hidden.subList(begin, i));
				begin = i;
			}
		}
		return iterations;
	}
}
