package bralazo.logcompactor;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.logcompactor.foldrule.LoopFoldRule;
import bralazo.staticdata.MethodData;

/**
 * Folds each recursion of the whole tree into a TopRecursiveBlockNode: the outermost call of a
 * method that calls itself again below is kept as the unfolded form, and a copy of it in which
 * each inner call of that method is a childless recursive point is the folded form.
 */
public class RecursiveCallCompactorThread extends CompactorThread {

	public RecursiveCallCompactorThread(CallTree tree) {
		super(tree);
	}

	@Override
	protected int compact() {
		NodeList top = getCallTree().getTopNodeList();
		int max = top.size() + 1;
		int i = 0;
		for (CallTreeIterator it = top.nodeIterator(); it.hasNext();) {
			fireProgress(i++, max);
			fold(it, it.nextNode());
		}
		return max;
	}

	/**
	 * Replaces the node last returned by it when it begins a recursion, else looks below it.
	 */
	private void fold(CallTreeIterator it, Node node) {
		if (node instanceof TopRecursiveBlockNode) {
			return;
		}
		if (node instanceof CallNode && calls(node.getAllChildren(), ((CallNode) node).getMethod())) {
			CallNode call = (CallNode) node;
			CallNode represent = (CallNode) call.getNewInstance();
			represent.setRecursive(true);
			for (Node child : call.getAllChildren()) {
				represent.addChild(LoopFoldRule.copy(child));
			}
			markRecursivePoints(represent, represent.getAllChildren(), call.getMethod());
			it.set(new TopRecursiveBlockNode(represent, call));
			return;
		}
		if (node instanceof LoopNode) {
			foldAll(((LoopNode) node).getCoreChildren());
		}
		foldAll(node.getAllChildren());
	}

	private void foldAll(NodeList nodes) {
		for (CallTreeIterator it = nodes.nodeIterator(); it.hasNext();) {
			fold(it, it.nextNode());
		}
	}

	/**
	 * Whether a call of the method stands anywhere among the nodes or below them.
	 */
	private boolean calls(NodeList nodes, MethodData method) {
		for (Node node : nodes) {
			if (node instanceof CallNode && ((CallNode) node).getMethod().equals(method)) {
				return true;
			}
			if (calls(node.getAllChildren(), method)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces each outermost call of the method among the copied nodes by a childless recursive
	 * point of the representative call.
	 */
	private void markRecursivePoints(CallNode represent, NodeList nodes, MethodData method) {
		for (CallTreeIterator it = nodes.nodeIterator(); it.hasNext();) {
			Node node = it.nextNode();
			if (node instanceof CallNode && ((CallNode) node).getMethod().equals(method)) {
				CallNode point = (CallNode) node.getNewInstance();
				point.setRecursive(true);
				it.set(point);
				represent.addRecursivePoint(point);
			} else {
				if (node instanceof LoopNode) {
					markRecursivePoints(represent, ((LoopNode) node).getCoreChildren(), method);
				}
				markRecursivePoints(represent, node.getAllChildren(), method);
			}
		}
	}
}
