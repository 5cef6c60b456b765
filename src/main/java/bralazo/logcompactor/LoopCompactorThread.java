package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.logcompactor.foldrule.LoopFoldRule;

/**
 * Folds runs of repeated sibling calls into loop nodes of the rule's kind, inner loops first: the
 * target node's children, else the target list, else the whole tree, and all below them.
 */
public class LoopCompactorThread extends CompactorThread {
	private final LoopFoldRule rule;
	private final NodeList target;

	public LoopCompactorThread(LoopFoldRule rule, CallTree tree, Node targetNode, NodeList targetNodeList) {
		super(tree);
		this.rule = rule;
		if (targetNode != null) {
			target = targetNode.getChildren();
		} else if (targetNodeList != null) {
			target = targetNodeList;
		} else {
			target = tree.getTopNodeList();
		}
	}

	@Override
	protected int compact() {
		int max = target.size() + 1;
		for (int i = 0; i < target.size(); i++) {
			fireProgress(i, max);
			foldBelow(target.get(i));
		}
		rule.fold(target);
		return max;
	}

	/**
	 * Folds the loops in every child list of the node, deepest first.
	 */
	private void foldBelow(Node node) {
		if (node instanceof LoopNode) {
			fold(((LoopNode) node).getCoreChildren());
			fold(((LoopNode) node).getHiddenChildren());
		} else if (node instanceof TopRecursiveBlockNode) {
			fold(((TopRecursiveBlockNode) node).getRepresentChild().getAllChildren());
			fold(((TopRecursiveBlockNode) node).getHiddenChild().getAllChildren());
		} else {
			fold(node.getAllChildren());
		}
	}

	private void fold(NodeList list) {
		for (Node node : list) {
			foldBelow(node);
		}
		rule.fold(list);
	}
}
