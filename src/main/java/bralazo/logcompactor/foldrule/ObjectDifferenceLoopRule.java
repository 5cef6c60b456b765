package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.ObjectDifferenceLoopNode;

/**
 * Folds runs of iterations that make the same calls, maybe on other objects. The core calls hold
 * the ids of all the objects and are branches when there are several.
 */
public class ObjectDifferenceLoopRule extends SimpleLoopRule
{
	public ObjectDifferenceLoopRule(int maxBodySize)
	{
		super(maxBodySize, false);
	}

	@Override
	protected LoopNode createLoopNode(CallTree tree)
	{
		return new ObjectDifferenceLoopNode(tree);
	}
}
