/*
 * Moves Item(6).price() of the main tree into a BlockNode and checks that the model's
 * SequenceBlock holds exactly the sequences from its start index to its end index, the last of
 * them included.
 */
package bralazo.diagram.sequencediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.Node;

import java.util.List;

import org.junit.Test;

public class SequenceDiagramModelTest {

	@Test
	public void blockKeepsItsLastSequence() {
		CallTree tree = TwoThreadTrace.load().getCallTree(0);
		// main > buy > [Item(2).price(), Item(6).price()]: put the second call into a block, as
		// "Extract to another diagram" does.
		CallTreeIterator it = tree.getTopNodeList().get(0).getChildren().get(1).nodeIterator();
		// The first nextNode returns Item(2).price() and the second returns Item(6).price().
		it.nextNode();
		Node price = it.nextNode();
		BlockNode block = new BlockNode(tree);
		// set puts the block in the price call's place among buy's children; only after that does
		// addChild put the call inside the block.
		it.set(block);
		block.addChild(price);

		SequenceDiagramModel model = new SequenceDiagramModel(tree);
		SequenceBlock separate = model.getBlock(0);
		List<Sequence> sequences = separate.getSequenceList();
		assertSame(block, separate.getBlockNode());
		// The start and end indexes are inclusive, so a block running from 4 to 5 holds two
		// sequences.
		assertEquals(separate.getEndIndex() - separate.getStartIndex() + 1, sequences.size());
		assertSame(model.getSequence(separate.getEndIndex()), sequences.get(sequences.size() - 1));
	}
}
