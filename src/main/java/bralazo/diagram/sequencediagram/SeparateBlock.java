/*
 * Ties a SequenceBlock to a BlockNode when it is built, so the tag is read from that node on each
 * call.
 */
package bralazo.diagram.sequencediagram;

import bralazo.calltree.BlockNode;

/**
 * 別の図に切り出した部分（BlockNode）のシーケンスブロックです。<br>
 * タグはブロックの名前です。
 */
public class SeparateBlock extends SequenceBlock {

	public SeparateBlock(BlockNode block, int startVLevel, SequenceObject parent) {
		super(startVLevel, parent);
		// The node must be set here, because getTag reads it on every call.
		setBlockNode(block);
	}

	public String getTag() {
		return getBlockNode().getBlockName();
	}

	public int getType() {
		return 2;
	}
}
