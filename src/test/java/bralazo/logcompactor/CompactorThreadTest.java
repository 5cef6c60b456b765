/*
 * Builds small call trees by hand through methodCall and methodExit, runs the loop and recursion
 * compactor threads on them, and checks the folded node structure, loop counts, parent links and
 * the events reported while compacting. Each compactor is a thread that is started and joined
 * before the tree is read. Folding is undone either with setFold(false) on a node or with
 * clearCompressedInformations on the whole tree. Whether unfinished calls compare as equal depends
 * on a static flag of NodeTreeComparator.
 */
package bralazo.logcompactor;

import static bralazo.calltree.CallTreeIteratorTest.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.node.comparator.NodeTreeComparator;
import bralazo.utility.DataChangeListener;
import bralazo.utility.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CompactorThreadTest
{
	/**
	 * Shared by the listeners that tree and run attach, so the assertions can check which events
	 * happened and in what order.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void compareNotEnded()
	{
		// The flag is static, so it is reset before each test because
		// notEndedCallsFoldOnlyWhenAskedFor sets it to false.
		NodeTreeComparator.compareNotEndedNode = true;
	}

	/** main { calls... }, each call "name@id" a leaf that returns. */
	private CallTree tree(String... calls)
	{
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.addDataChangeListener(new DataChangeListener()
		{
			public void dataChanged()
			{
				events.add("changed");
			}
		});
		tree.methodCall(method("main"), 0);
		for (String call : calls)
		{
			// "f@1" splits into the method name and the id; a call without "@" fails at part[1].
			String[] part = call.split("@");
			tree.methodCall(method(part[0]), Integer.parseInt(part[1]));
			// A call followed at once by an exit makes a leaf under main.
			tree.methodExit(null);
		}
		tree.methodExit(null);
		return tree;
	}

	private NodeList run(CompactorThread thread, CallTree tree) throws InterruptedException
	{
		thread.addProgressListener(new ProgressListener()
		{
			public void progress(int value, int max)
			{
				// Only the last progress step, where value equals max, is recorded.
				if (value == max)
				{
					events.add("done " + max);
				}
			}
		});
		thread.start();
		// Join waits until compaction is done, so the returned list is the list after folding,
		// i.e. main's children.
		thread.join();
		return tree.getTopNodeList().get(0).getChildren();
	}

	private String names(List<Node> nodes)
	{
		StringBuilder sb = new StringBuilder();
		for (Node node : nodes)
		{
			// A call shows as its name plus its id, which prints in brackets, e.g. "f[1]"; every
			// node that is not a CallNode shows as "loop".
			sb.append(node instanceof CallNode ? ((CallNode) node).getMethodName() + ((CallNode) node).getId() : "loop")
					.append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void simpleLoopFoldsEqualCallsAndRenewsBeforeTheEnd() throws Exception
	{
		// Three equal calls f@1 fold into one SimpleLoopNode with a count of 3 that shows a single
		// f; unfolding it shows all three calls again.
		CallTree tree = tree("f@1", "f@1", "f@1");
		NodeList children = run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree);
		assertEquals(1, children.size());
		LoopNode loop = (LoopNode) children.get(0);
		assertTrue(loop instanceof SimpleLoopNode);
		assertTrue(loop.isFold());
		assertEquals(Arrays.asList(3), new ArrayList<Integer>(loop.getLoopNums()));
		assertEquals("f[1]", names(loop.getChildren()));
		assertSame(loop, loop.getChildren().get(0).getParent());
		assertSame(tree.getTopNodeList().get(0), loop.getParent());
		loop.setFold(false);
		assertEquals("f[1] f[1] f[1]", names(loop.getChildren()));
		// A fold raises one data change event and one final progress step, whose maximum is 2.
		assertEquals(Arrays.asList("changed", "done " + 2), events);
	}

	@Test
	public void objectDifferenceLoopFoldsCallsOnOtherObjectsIntoABranch() throws Exception
	{
		// The same method called on objects 1, 2 and 3 folds into one core call whose id lists all
		// three objects and whose start text shows "*" in place of the object.
		CallTree tree = tree("f@1", "f@2", "f@3");
		LoopNode loop = (LoopNode) run(new LoopCompactorThread(new ObjectDifferenceLoopRule(5), tree, null, null), tree)
				.get(0);
		assertTrue(loop instanceof ObjectDifferenceLoopNode);
		assertEquals(3, loop.getLoopNum(0));
		CallNode core = (CallNode) loop.getChildren().get(0);
		assertEquals("[1, 2, 3]", core.getId().toString());
		assertTrue(core.isBranch());
		assertTrue(core.getStartString().contains("A( * ).f("));
	}

	@Test
	public void methodMissingLoopFoldsRunsThatLackACall() throws Exception
	{
		// a b c / a c / a b c are three runs of the loop, the middle one lacking b, so the loop
		// shows a b c, counts 3 and hides all 8 original calls, while x stays after it.
		CallTree tree = tree("a@1", "b@1", "c@1", "a@1", "c@1", "a@1", "b@1", "c@1", "x@1");
		NodeList children = run(new LoopCompactorThread(new MethodMissingLoopRule(5), tree, null, null), tree);
		assertEquals("loop x[1]", names(children));
		LoopNode loop = (LoopNode) children.get(0);
		assertTrue(loop instanceof MethodMissingLoopNode);
		assertEquals(3, loop.getLoopNum(0));
		assertEquals("a[1] b[1] c[1]", names(loop.getChildren()));
		assertEquals(8, loop.getHiddenChildren().size());
	}

	@Test
	public void recursionIsFoldedIntoOneBlock() throws Exception
	{
		// Builds main → r → r → r → g; the five exits close g, the three r calls and main.
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.methodCall(method("main"), 0);
		for (int i = 0; i < 3; i++)
		{
			tree.methodCall(method("r"), 1);
		}
		tree.methodCall(method("g"), 1);
		for (int i = 0; i < 5; i++)
		{
			tree.methodExit(null);
		}
		NodeList children = run(new RecursiveCallCompactorThread(tree), tree);
		TopRecursiveBlockNode block = (TopRecursiveBlockNode) children.get(0);
		assertSame(tree.getTopNodeList().get(0), block.getParent());
		CallNode represent = block.getRepresentChild();
		assertTrue(represent.isRecursive());
		assertEquals(1, represent.getRecursivePoints().size());
		CallNode point = represent.getRecursivePoints().get(0);
		assertSame(represent, point.getParent());
		assertTrue(point.isRecursive());
		assertFalse(point.hasChildren());
		block.setFold(false);
		// Once unfolded, the block's hidden child is shown; its first child is the second r, whose
		// only child is the third r.
		assertSame(block.getHiddenChild(), block.getChildren().get(0));
		assertEquals("r[1]", names(block.getHiddenChild().getChildren().get(0).getChildren()));
	}

	@Test
	public void recursionInAFoldedLoopIsFoldedInItsShownAndHiddenCalls() throws Exception
	{
		// Each of the three rounds is r calling r; the loop compactor runs first, so the recursion
		// compactor has to fold both the loop's core r and the third hidden round.
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.methodCall(method("main"), 0);
		for (int i = 0; i < 3; i++)
		{
			tree.methodCall(method("r"), 1);
			tree.methodCall(method("r"), 1);
			tree.methodExit(null);
			tree.methodExit(null);
		}
		tree.methodExit(null);
		run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree);
		LoopNode loop = (LoopNode) run(new RecursiveCallCompactorThread(tree), tree).get(0);
		assertTrue(loop.getCoreChildren().get(0) instanceof TopRecursiveBlockNode);
		assertTrue(loop.getHiddenChildren().get(2) instanceof TopRecursiveBlockNode);
	}

	@Test
	public void nothingToFoldLeavesTheTreeAndStillEnds() throws Exception
	{
		// No two neighbouring calls are equal, so nothing folds, yet a change event and the final
		// progress step are still reported.
		CallTree tree = tree("f@1", "f@2", "g@1");
		NodeList children = run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree);
		assertEquals("f[1] f[2] g[1]", names(children));
		assertEquals(Arrays.asList("changed", "done 2"), events);
	}

	@Test
	public void innerLoopsAreFoldedFirstAndTheirCountsMerged() throws Exception
	{
		// The runs a a and a a a fold first into inner loops; the two rounds of (loop, b) then
		// match, become an outer loop with count 2, and the inner loop keeps both counts as [2,
		// 3].
		CallTree tree = tree("a@1", "a@1", "b@1", "a@1", "a@1", "a@1", "b@1");
		NodeList children = run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree);
		assertEquals("loop", names(children));
		LoopNode outer = (LoopNode) children.get(0);
		assertEquals(2, outer.getLoopNum(0));
		LoopNode inner = (LoopNode) outer.getChildren().get(0);
		assertEquals("[2, 3]", inner.getLoopNums().toString());
		assertEquals("a[1]", names(inner.getChildren()));
	}

	@Test
	public void clearingCompressionAlsoOpensTheLoopsInALoop() throws Exception
	{
		CallTree tree = tree("a@1", "a@1", "b@1", "a@1", "a@1", "a@1", "b@1");
		run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree);
		// Clearing restores all seven original calls and makes main their parent again.
		tree.clearCompressedInformations();
		NodeList children = tree.getTopNodeList().get(0).getChildren();
		assertEquals("a[1] a[1] b[1] a[1] a[1] a[1] b[1]", names(children));
		assertSame(tree.getTopNodeList().get(0), children.get(0).getParent());
	}

	@Test
	public void notEndedCallsFoldOnlyWhenAskedFor() throws Exception
	{
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.methodCall(method("main"), 0);
		tree.methodCall(method("f"), 1);
		tree.methodExit(null);
		// The second f call is never exited, so it is a call that has not ended.
		tree.methodCall(method("f"), 1);
		NodeTreeComparator.compareNotEndedNode = false;
		// With the flag off the unfinished f is not compared as equal, so two children remain;
		// with it on they fold into one loop.
		assertEquals(2, run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree).size());
		NodeTreeComparator.compareNotEndedNode = true;
		assertEquals(1, run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null), tree).size());
	}

	@Test
	public void onlyTheTargetListIsCompacted() throws Exception
	{
		CallTree tree = tree("f@1", "f@1");
		tree.methodCall(method("g"), 1);
		tree.methodExit(null);
		// After main has exited, the two g calls become top-level nodes next to main, giving three
		// top nodes.
		tree.methodCall(method("g"), 1);
		tree.methodExit(null);
		NodeList main = tree.getTopNodeList().get(0).getChildren();
		// Passing main's children as the target folds only those; the two top-level g calls stay
		// separate.
		run(new LoopCompactorThread(new SimpleLoopRule(5), tree, null, main), tree);
		assertEquals("loop", names(main));
		assertEquals(3, tree.getTopNodeList().size());
	}
}
