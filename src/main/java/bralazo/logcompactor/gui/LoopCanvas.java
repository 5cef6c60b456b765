/*
 * Draws a bracket beside the log text for each loop node shown in the text area, and lets the user
 * click a bracket to select its lines or to fold and unfold it. renew() walks the text area's node
 * list to rebuild the line ranges and the nesting depth. paint() draws one bracket per range, and
 * the mouse handler maps a click back to the range under it. The ranges, the depth and the text
 * area's line numbering must agree, so renew() runs after text.load() and before any painting or
 * clicking that uses them.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * LoopNodeの表示エリア．
 * 
 * 
 */
class LoopCanvas extends JPanel {
	private static final long serialVersionUID = 5997123653342614406L;

	/**
	 * Pixel width shared by all nesting levels; drawing and click hit-testing both split it into
	 * slices of MAX_LOOP_WIDTH / maxDepth, with outer loops reaching farthest right.
	 */
	static public int MAX_LOOP_WIDTH = 100;

	private final LogTextArea text;

	/**
	 * Ranges are in pre-order, with each outer loop before the loops inside it, so starts never
	 * decrease; the click handler relies on both of these orders.
	 */
	private List<DrawLoopSet> loopNodes = new ArrayList<DrawLoopSet>();

	/**
	 * Deepest loop nesting found by the last renew(). It is at least 1 whenever loopNodes is
	 * non-empty, because adding a loop at depth d recurses at d + 1, so drawLoop can divide by it.
	 */
	private int maxDepth = 0;
	/**
	 * Running 0-based text line counter, used only while loopListMaker walks the tree.
	 */
	private int line;

	public LoopCanvas(final LogTextAreaFrame frame, LogTextArea text) {
		this.setPreferredSize(new Dimension(150, 50));
		this.setBackground(Color.white);
		this.text = text;
		this.text.setLoopCanvas(this);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent c) {
				int x = c.getX();
				int depth;
				// A click right of the bracket area hits no loop; otherwise x is turned into the
				// deepest level whose bracket reaches it. For example, with maxDepth 2 the slice
				// is 50, so x 80 gives 20 / 50 + 1 = 1 and x 30 gives 70 / 50 + 1 = 2.
				if (x > MAX_LOOP_WIDTH)
					depth = 0;
				else {
					if (maxDepth == 0)
						depth = 0;
					else
						depth = (MAX_LOOP_WIDTH - x)
								/ (MAX_LOOP_WIDTH / maxDepth) + 1;
				}

				// 0-based line under the pointer, the same numbering as the ranges built by
				// loopListMaker.
				int line = c.getY() / text.getCharHeight();

				DrawLoopSet loop = null;
				if (depth > 0) {
					List<DrawLoopSet> loopList = new ArrayList<DrawLoopSet>();
					// Collects the loops covering the line whose level is within the clicked one;
					// the walk stops at the first loop that starts below the line, because later
					// starts are no smaller.
					for (Iterator<DrawLoopSet> i = loopNodes.iterator(); i
							.hasNext();) {
						DrawLoopSet temp = i.next();
						if (line >= temp.getStart() && line <= temp.getEnd()
								&& temp.getDepth() <= depth)
							loopList.add(temp);
						if (line < temp.getStart())
							break;
					}

					// The last match is the innermost covering loop, because inner loops follow
					// their outer loop in the list.
					if (!loopList.isEmpty())
						loop = loopList.get(loopList.size() - 1);
				}

				if (loop == null)
					text.setSelectedRange(-1, -1);
				else {
					// The modifiers must equal the mask exactly, so a plain left click selects the
					// loop's lines and a plain right click toggles folding; a click with another
					// key or button held does neither.
					if (c.getModifiers() == InputEvent.BUTTON1_MASK) {
						text.setSelectedRange(loop.getStart(), loop.getEnd());
					} else if (c.getModifiers() == InputEvent.BUTTON3_MASK) {
						// Folding changes the text, so the text is reloaded before renew()
						// recomputes ranges from it, and the scroll pane and call tree listeners
						// are told afterwards.
						loop.getNode().setFold(!loop.getNode().isFold());
						text.load();
						renew();
						// renew() made new ranges, so the selection takes this loop's new one.
						for (DrawLoopSet temp : loopNodes)
							if (temp.getNode() == loop.getNode())
								loop = temp;
						frame.getScrollPane().revalidate();
						text.getNodeList().getCallTree().fireDataChange();
						text.setSelectedRange(loop.getStart(), loop.getEnd());		
					}
				}

				requestFocusInWindow();
				text.repaint();
				LoopCanvas.this.repaint();
			}
		});

		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent k) {
			}
		});
	}

	/**
	 * Draws one bracket for 1-based lines start..end: a tick at the top, a vertical bar at x
	 * broken around a label at the midpoint, and a tick at the bottom.
	 */
	public void drawLoop(Graphics g, int start, int end, LoopNode node, int depth) {
		int minNum;
		int maxNum;
		// The label is "1" when the loop is unfolded or has no loop numbers; otherwise it is the
		// first number, or "first-last" when the two differ.
		if(!node.isFold() || node.getLoopNums().size() == 0) {
			minNum = 1;
			maxNum = 1;
		} else {
			minNum = node.getLoopNum(0);
			maxNum = node.getLoopNum(node.getLoopNums().size() -1);
		}
		
		int fontHeight = g.getFontMetrics().getHeight();
		// x grows as depth falls: with maxDepth 2, depth 1 lands at 50 * 2 = 100 and depth 2 at
		// 50.
		int x = MAX_LOOP_WIDTH / maxDepth * (maxDepth - depth + 1);
		g.drawLine(0, (start - 1) * fontHeight + 3, x,
				(start - 1) * fontHeight + 3);
		g.drawLine(x, (start - 1) * fontHeight + 3, x,
				(int) (((end + start) / 2.0 - 1) * fontHeight + 3));
		
		String num = minNum + "";
		if(minNum != maxNum)
			num += "-" + maxNum;
		int margin = g.getFontMetrics().stringWidth(num) / 2;
		g.drawString(num, x - margin, (int) ((end + start) / 2.0
				* fontHeight));
		
		g.drawLine(x, (int) ((end + start) / 2.0 * fontHeight) + 5 - 3, x,
				end * fontHeight);
		g.drawLine(0, end * fontHeight, x, end * fontHeight);
	}

	/**
	 * Each loop kind gets its own colour: simple loops black, object-difference loops blue,
	 * method-missing loops red; any other LoopNode subclass is not drawn. Ranges are shifted by
	 * one because drawLoop takes 1-based lines.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(Color.black);
		for (Iterator<DrawLoopSet> i = loopNodes.iterator(); i.hasNext();) {
			DrawLoopSet loop = i.next();
			LoopNode node = loop.getNode();

			if (node instanceof SimpleLoopNode) {
				g.setColor(Color.black);
				drawLoop(g, loop.getStart() + 1, loop.getEnd() + 1, node, loop
						.getDepth());
			} else if(node instanceof ObjectDifferenceLoopNode) {
				g.setColor(Color.blue);
				drawLoop(g, loop.getStart() + 1, loop.getEnd() + 1, node, loop
						.getDepth());
			} else if(node instanceof MethodMissingLoopNode) {
				g.setColor(Color.red);
				drawLoop(g, loop.getStart() + 1, loop.getEnd() + 1, node, loop
						.getDepth());
			}
		}
	}

	/**
	 * Rebuilds the loop ranges from the node list the text area shows. The canvas height is matched
	 * to the text area so both scroll together.
	 */
	public void renew() {
		NodeList nodes = text.getNodeList();
		maxDepth = 0;
		line = 0;
		loopNodes.clear();

		if (nodes != null) {
			loopListMaker(nodes.nodeIterator(), loopNodes, 1);

			this.setPreferredSize(new Dimension((int)getSize().getWidth(), (int)text.getPreferredSize().getHeight()));
		}
		revalidate();
	}

	@SuppressWarnings("unchecked")
	private void loopListMaker(Iterator<Node> i, List<DrawLoopSet> loopList,
			int loopDepth) {
		if (loopDepth - 1 > maxDepth)
			maxDepth = loopDepth - 1;

		while (i.hasNext()) {
			Node node = i.next();
			if (node instanceof CallNode) {
				++line;
				loopListMaker(node.nodeIterator(), loopList, loopDepth);
				++line;
			} else if (node instanceof LoopNode) {
				LoopNode loop = (LoopNode) node;
				DrawLoopSet loopSet = new DrawLoopSet(loop, line, line,
						loopDepth);
				loopList.add(loopSet);
				loopListMaker(node.nodeIterator(), loopList, loopDepth + 1);
				loopSet.setEnd(line - 1);
			} else if (node instanceof BlockNode) {
				++line;
				loopListMaker(node.nodeIterator(), loopList, loopDepth);
				++line;
			}
		}
	}

}
