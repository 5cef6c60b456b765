/*
 * Gives extra IDs to three call nodes of the main tree and builds ObjectGroups for Item(2) and
 * Ledger(3). It then checks that makeSuitableGroupe, run on Item(6), merges both groups into one,
 * whose ID set is the union of all the IDs.
 */
package bralazo.diagram.sequencediagram.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.Node;
import bralazo.diagram.sequencediagram.ObjectGroup;
import bralazo.diagram.sequencediagram.TwoThreadTrace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class UnifidableIdsFilterTest {

	@Test
	public void mergedGroupTakesTheIdsOfTheGroupItAbsorbs() {
		CallTree tree = TwoThreadTrace.load().getCallTree(0);
		Node main = tree.getTopNodeList().get(0);
		Node buy = main.getChildren().get(1);
		CallNode item2 = (CallNode) buy.getChildren().get(0);
		CallNode item6 = (CallNode) buy.getChildren().get(1);
		// main's third child is Shop.total(), and its first child is Ledger(3).sum().
		CallNode ledger = (CallNode) main.getChildren().get(2).getChildren().get(0);
		// This gives item2 the IDs {2, 10} and ledger the IDs {3, 20}; item6 gets {6, 10, 20}, so
		// it links both groups.
		item2.addId(10);
		ledger.addId(20);
		item6.addId(10);
		item6.addId(20);
		Map<CallNode, ObjectGroup> groups = new HashMap<CallNode, ObjectGroup>();
		groups.put(item2, new ObjectGroup(item2));
		groups.put(ledger, new ObjectGroup(ledger));

		// item6 {6, 10, 20} shares an id with both groups, so they become one.
		new UnifidableIdsFilter().makeSuitableGroupe(item6, groups);

		// After the merge, all three nodes map to the same group object.
		ObjectGroup group = groups.get(item6);
		assertSame(group, groups.get(item2));
		assertSame(group, groups.get(ledger));
		// The union of {2, 10}, {3, 20} and {6, 10, 20} is {2, 3, 6, 10, 20}.
		assertEquals(new TreeSet<Integer>(Arrays.asList(2, 3, 6, 10, 20)), group.getIds());
	}
}
