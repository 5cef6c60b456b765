/*
 * Builds a call tree from a stream of call and exit events, using a stack of open calls: each call
 * becomes a child of the stack top, or a root when the stack is empty, and each exit marks and
 * pops the top. When an exit arrives with nothing open, pushNewCaller builds the missing caller
 * from the return target recorded by the previous exit and gathers the matching roots under it.
 * Listeners are notified through fireDataChange, for example after compressed nodes are expanded
 * again.
 */
package bralazo.calltree;

import bralazo.logloader.MethodCallEntry;
import bralazo.staticdata.ClassData;
import bralazo.staticdata.MethodData;
import bralazo.utility.DataChangeListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

/**
 * メソッドの呼び出し履歴を表現するクラス。
 *
 */
public class CallTree
{
	private NodeList topNodeList;
	private List<DataChangeListener> dataChangeListeners;

	private final CallTreeGroup group;//グループ

	/**
	 * Open calls; the top is the call that the next call or exit belongs to.
	 */
	private Stack<CallNode> callStack;
	private String name = "";

	private int methodCallNum;

	int callDepth = 0;
	/**
	 * For each root call, the return target passed when it exited; pushNewCaller matches roots to
	 * a missing caller through it.
	 */
	private Map<CallNode, MethodCallEntry> returnToMap;
	/**
	 * Return target of the most recent exit; pushNewCaller requires one to exist.
	 */
	private MethodCallEntry theLastReturnTo;

	protected CallTree(CallTreeGroup groupe)
	{
		topNodeList = new NodeList(null, this);
		dataChangeListeners = new LinkedList<DataChangeListener>();
		callStack = new Stack<CallNode>();
		methodCallNum = 0;
		theLastReturnTo = null;
		returnToMap = new HashMap<CallNode, MethodCallEntry>();
		this.group = groupe;
	}

	//メソッド呼び出しの情報を受け取りとってノードを追加する。callStackの上に追加。
	public CallNode methodCall(MethodData method, int id)
	{
		// The index comes from the group's counter, so calls in all trees of one group are
		// numbered in a single sequence starting at 1.
		CallNode newNode = new CallNode(this, method, id, this.getGroup().getNextCallIndex());
		CallNode current = getCurrentCallNode();
		if (current != null)
		{
			current.addChild(newNode);
		}
		else
		{
			getTopNodeList().add(newNode);
		}
		getCurrentCallStack().push(newNode);
		callDepth++;
		methodCallNum++;
		return newNode;
	}

	/**
	 * Same as above, but the caller supplies the call index and the group counter is not advanced.
	 */
	public CallNode methodCall(MethodData method, int id, int methodCallCount)
	{
		CallNode newNode = new CallNode(this, method, id, methodCallCount);
		CallNode current = getCurrentCallNode();
		if (current != null)
		{
			current.addChild(newNode);
		}
		else
		{
			getTopNodeList().add(newNode);
		}
		getCurrentCallStack().push(newNode);
		callDepth++;
		methodCallNum++;
		return newNode;
	}

	//最後のメソッド呼び出し終了情報から仮のノードを作る．
	public void pushNewCaller()
	{
		// Example: if f was a root whose exit returned to m on object 3, and m now exits with an
		// empty stack, a node for m is made, f is moved under it and m is pushed so the exit can
		// close it.
		CallNode newNode = new CallNode(this, theLastReturnTo.getMethod(), theLastReturnTo.getObjectId(), theLastReturnTo
				.getMethodCallCount());
		for (ListIterator<Node> it = getTopNodeList().listIterator(); it.hasNext();)
		{
			// Every root is cast to CallNode and looked up in returnToMap, so each root must be a
			// call node that exited at stack depth one.
			CallNode n = (CallNode) it.next();
			MethodCallEntry returnTo = returnToMap.get(n);
			if (returnTo.getMethod().equals(theLastReturnTo.getMethod()) &&
					(returnTo.getObjectId() == theLastReturnTo.getObjectId()))
			{
				it.remove();
				newNode.addChild(n);
			}
		}
		getTopNodeList().add(newNode);
		getCurrentCallStack().push(newNode);
		callDepth++;
		methodCallNum++;
	}

	public CallNode methodExit(MethodCallEntry returnTo)
	{
		if (callStack.isEmpty())
		{
			pushNewCaller();
		}
		CallNode current = getCurrentCallNode();
		if (current != null)
		{
			current.setExitMode(CallNode.EXIT_NORMAL);
			// Depth one means the exiting call is a root, whose return target is kept for
			// pushNewCaller.
			if (getCurrentCallStack().size() == 1)
			{
				returnToMap.put(current, returnTo);
			}
		}
		callDepth--;
		theLastReturnTo = returnTo;
		return getCurrentCallStack().pop();
	}

	public CallNode methodExitWithException(MethodCallEntry returnTo, ClassData exception)
	{
		if (callStack.isEmpty())
		{
			pushNewCaller();
		}
		CallNode current = getCurrentCallNode();
		if (current != null)
		{
			current.setException(exception);
			current.setExitMode(CallNode.EXIT_EXCEPTION);
			if (getCurrentCallStack().size() == 1)
			{
				returnToMap.put(current, returnTo);
			}
		}
		callDepth--;
		theLastReturnTo = returnTo;
		return getCurrentCallStack().pop();
	}

	public void addDataChangeListener(DataChangeListener listener)
	{
		dataChangeListeners.add(listener);
	}

	public void removeDataChangeListener(DataChangeListener listener)
	{
		dataChangeListeners.remove(listener);
	}

	public void fireDataChange()
	{
		for (Iterator<DataChangeListener> it = dataChangeListeners.iterator(); it.hasNext();)
		{
			DataChangeListener listener = it.next();
			listener.dataChanged();
		}
	}

	public NodeList getTopNodeList()
	{
		return topNodeList;
	}

	public int getMethodCallNum()
	{
		return methodCallNum;
	}

	//コールスタックのトップを返す
	public CallNode getCurrentCallNode()
	{
		if (callStack.isEmpty())
		{
			return null;
		}
		return callStack.peek();
	}

	public void clearCompressedInformations()
	{
		clearCompressedInformations_i(getTopNodeList());
		fireDataChange();
	}

	public void clearCompressedInfromations(NodeList nodes)
	{
		clearCompressedInformations_i(nodes);
		fireDataChange();
	}

	/**
	 * Undoes compression in place: a recursion block is replaced by its hidden child and a loop
	 * node by its hidden children, and their contents are expanded too; a loop node with no hidden
	 * children is left as it is.
	 */
	private void clearCompressedInformations_i(NodeList nodes)
	{
		for (CallTreeIterator it = nodes.nodeIterator(); it.hasNext();)
		{
			Node node = it.nextNode();
			if (node instanceof TopRecursiveBlockNode)
			{
				Node resetNode = ((TopRecursiveBlockNode) node).getHiddenChild();
				it.set(resetNode);
				clearCompressedInformations_i(resetNode.getChildren());
			}
			else if (node instanceof LoopNode)
			{
				NodeList resetList = ((LoopNode) node).getHiddenChildren();
				// The hidden children are cleared first, so a compressed node among them is put
				// back before they move into this list.
				clearCompressedInformations_i(resetList);
				CallTreeIterator it2 = resetList.nodeIterator();
				if (it2.hasNext())
				{
					Node first = it2.next();
					it.set(first);
				}
				while (it2.hasNext())
				{
					it.add(it2.next());
				}
			}
			else
			{
				clearCompressedInformations_i(node.getChildren());
			}
		}
	}

	public Stack<CallNode> getCurrentCallStack()
	{
		return callStack;
	}

	public CallTreeGroup getGroup()
	{
		return group;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
