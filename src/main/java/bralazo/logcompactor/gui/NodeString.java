/*
 * Holds one string shown in the text area together with the tree node it came from, its start and
 * end, its index, type and call depth. It picks its colour once, at construction, and afterwards
 * only the end can change.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.CallNode;
import bralazo.calltree.Node;
import bralazo.calltree.TopRecursiveBlockNode;

import java.awt.Color;

/**
 * TextArea上に表示される文字列のラッパークラス．
 * 
 *
 */
class NodeString {
	/**
	 * Values for type; the constructor stores whatever int it is given without checking it.
	 */
	static public int START = 0;
	static public int END = 1;
	static public int NONE = 2;

	private String string;
	private Node node;
	private int start;
	private int end;
	private Color color;
	private int index;
	private int depth;
	private int type;
	
	NodeString(String string, Node node, int start, int end, int index, int type, int callDepth) {
		// intern() makes equal strings share one instance; a null string throws here.
		this.string = string.intern();
		this.node = node ;
		this.start = start;
		this.end = end;
		this.index = index;
		this.type = type ;
		this.depth = callDepth;

		// The checks run in order, so a node marked behind is blue even when it is recursive.
		// Recursive top blocks and recursive calls are red, and everything else, including a null
		// node, is black.
		if(node == null)
			this.color = Color.BLACK;
		else if(node.isBehind())
			this.color = Color.BLUE;
		else if(node instanceof TopRecursiveBlockNode || node instanceof CallNode && ((CallNode)node).isRecursive())
			this.color = Color.RED;
		else
			this.color = Color.BLACK;
	}

	public Node getNode() {
		return node;
	}

	public String getString() {
		return string;
	}

	public String toString() {
		return string;
	}

	public int getEnd() {
		return end;
	}
	
	public void setEnd(int end) {
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public Color getColor() {
		return color;
	}
	
	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public int getDepth() {
		return depth;
	}


}
