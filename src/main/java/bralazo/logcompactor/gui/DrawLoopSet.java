/*
 * Records one loop node with the text lines it covers and its nesting depth; only the end can be
 * set later, so a range can be stretched after it is made.
 */
package bralazo.logcompactor.gui;

import bralazo.calltree.LoopNode;

/**
 * LoopCanvas に描画するループの範囲．
 * 
 * start と end はテキストの行インデックス（両端を含む），depth は一番外側のループを 1 とする深さです．
 */
class DrawLoopSet {
	private LoopNode node;
	private int start;
	private int end;
	private int depth;

	DrawLoopSet(LoopNode node, int start, int end, int depth) {
		this.node = node;
		this.start = start;
		this.end = end;
		this.depth = depth;
	}

	public LoopNode getNode() {
		return node;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getDepth() {
		return depth;
	}
}
