package bralazo.calltree;

/**
 * A loop folded by the SimpleLoopRule; the diagrams draw it in black.
 * @see bralazo.logcompactor.foldrule.SimpleLoopRule
 */
public class SimpleLoopNode extends LoopNode
{
	public SimpleLoopNode(CallTree tree)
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
		LoopNode node = new SimpleLoopNode(getCallTree());
		node.setRule(getRule());
		return node;
	}
}
