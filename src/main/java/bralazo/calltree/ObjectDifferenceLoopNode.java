package bralazo.calltree;

/**
 * A loop folded by the ObjectDifferenceLoopRule; the diagrams draw it in blue.
 * @see bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule
 */
public class ObjectDifferenceLoopNode extends LoopNode
{
	public ObjectDifferenceLoopNode(CallTree tree)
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
		LoopNode node = new ObjectDifferenceLoopNode(getCallTree());
		node.setRule(getRule());
		return node;
	}
}
