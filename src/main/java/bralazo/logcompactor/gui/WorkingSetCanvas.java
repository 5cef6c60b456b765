/*
 * Plots a working-set chart of the first call tree. Each call, in the order it is met, becomes one
 * pixel row, and its column says which method or object it belongs to, numbered by first
 * appearance. prot() walks the tree to build the points and resize the canvas, and paint() draws a
 * short dash for each point, so nothing appears until prot() has run.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JPanel;

/**
 * The Working-Set canvas.
 * 
 */
public class WorkingSetCanvas extends JPanel {
	private static final long serialVersionUID = 2449423811496289293L;

	public static final int METHOD_PROT = 1;
	public static final int OBJECT_PROT = 2;

	private static final Insets margin = new Insets(10, 10, 0, 0);
	private static int xLength = 5;

	private int protMode;
	/**
	 * One point per call: x is the key's column number, counting from 1, and y is the call's
	 * 1-based order.
	 */
	private List<Point> protList = new LinkedList<Point>();

	public WorkingSetCanvas(int protMode) {
		this.setPreferredSize(new Dimension(200, 800));
		this.setBackground(Color.white);

		this.protMode = protMode;
	}

	public void paint(Graphics g) {
		super.paint(g);
		for (Iterator<Point> i = protList.iterator(); i.hasNext();) {
			Point prot = i.next();
			// Point (c, i) becomes a dash from x (c - 1) * 5 + 10 to c * 5 + 10 at y i + 10, so
			// (1, 1) spans 10..15 at y 11.
			g.drawLine((int) prot.getX() * xLength + margin.left, (int) prot
					.getY()
					+ margin.top, ((int) prot.getX() - 1) * xLength
					+ margin.left, (int) prot.getY() + margin.top);
		}
	}

	public void prot() {
		// With no tree or no top list, the method returns early and the previous points stay
		// drawn.
		if(CallTreeManager.getInstance().getCallTreeNum() <= 0)
			return;
		NodeList list = CallTreeManager.getInstance().getCallTree(0).getTopNodeList();
		if (list == null)
			return;

		protList.clear();

		Map<Object, Integer> map = new HashMap<Object, Integer>();

		// Depth-first walk without recursion: after each node the current iterator is pushed and
		// the walk moves to it.nextIterator(), popping back once that iterator runs out. The loop
		// ends only when both the iterator and the stack are exhausted.
		Stack<CallTreeIterator> itStack = new Stack<CallTreeIterator>();
		CallTreeIterator it = list.nodeIterator();
		int keyNum = 0;
		int index = 0;
		while (it.hasNext() || !itStack.isEmpty()) {
			if (!it.hasNext()) {
				it = itStack.pop();
				continue;
			}

			Node node = it.next();
			if (node instanceof CallNode) {
				++index;
				CallNode call = (CallNode) node;
				Object key = keyMaker(call);
				// A key met for the first time gets the next column; for example, calls to A, B, A
				// give the points (1,1), (2,2) and (1,3).
				if (map.containsKey(key)) {
					Integer num = map.get(key);
					protList.add(new Point(num.intValue(), index));
				} else {
					++keyNum;
					map.put(key, new Integer(keyNum));
					protList.add(new Point(keyNum, index));
				}
			}

			itStack.push(it);
			it = it.nextIterator();
		}

		// The width fits every column plus slack, and the height fits one pixel per call.
		this.setPreferredSize(new Dimension(map.size() * xLength + 20, index
				+ 20));
		revalidate();
	}

	/**
	 * Method mode keys each call by full class name plus method name, and object mode by the first
	 * element of its id collection. Any other mode returns null, which HashMap accepts as a key,
	 * so every call shares column 1.
	 */
	private Object keyMaker(CallNode call) {
		if (protMode == METHOD_PROT)
			return call.getFullClassName() + "." + call.getMethodName();
		else if (protMode == OBJECT_PROT)
			return call.getId().iterator().next();
		else
			return null;

	}
}
