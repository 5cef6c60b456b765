package bralazo.calltree;

/**
 * A loop folded by the MethodMissingLoopRule; the diagrams draw it in red.
 * @see bralazo.logcompactor.foldrule.MethodMissingLoopRule
 */
public class MethodMissingLoopNode extends LoopNode
{
	public MethodMissingLoopNode(CallTree tree)
	{
		super(tree);
	}

	@Override
	public void makeCoreChildren()
	{
		getRule().makeCoreChildren(this);
	}

	@Override
	public Node getNewInstance()
	{
		LoopNode node = new MethodMissingLoopNode(getCallTree());
		node.setRule(getRule());
		return node;
	}
}
