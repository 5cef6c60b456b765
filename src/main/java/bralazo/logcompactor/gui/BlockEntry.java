/*
 * Holds one block range for drawing; only the end can change after construction, so an entry can
 * be opened first and closed later.
 */
package bralazo.logcompactor.gui;

/**
 * 描画用ブロックエントリー．
 * 
 * start と end はテキストリストのインデックスより一つ下の行番号，indent はタブ数です．
 */
class BlockEntry {
	private int start;
	private int end;
	private int indent;

	BlockEntry(int start, int end, int indent) {
		this.start = start;
		this.end = end;
		this.indent = indent;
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

	public int getIndent() {
		return indent;
	}
}
