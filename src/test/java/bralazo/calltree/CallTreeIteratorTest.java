/*
 * Tests CallTreeIterator on a small tree, a with children b and c, followed by d at the top level.
 * The tree is built by pairing methodCall and methodExit calls on a tree from the CallTreeManager
 * singleton. One test walks the top list and descends through nextIterator. The other replaces and
 * inserts nodes with set and add, then checks where they land and what parent they get.
 */
package bralazo.calltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bralazo.staticdata.MethodData;
import bralazo.staticdata.java.JavaStaticDataBuilderTest;

import org.junit.Test;

public class CallTreeIteratorTest
{
	/**
	 * Builds the MethodData of a non-static void method with the given name on class p.A;
	 * SequenceDiagramCanvasTest also imports it statically.
	 */
	public static MethodData method(String name)
	{
		return JavaStaticDataBuilderTest.logMethod("p.A", name, false, "void");
	}

	/** a { b, c }, d */
	private CallTree tree()
	{
		// Each methodExit closes the latest open call, so b and c nest under a, and d becomes a
		// second top-level node.
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.methodCall(method("a"), 1);
		tree.methodCall(method("b"), 1);
		tree.methodExit(null);
		tree.methodCall(method("c"), 1);
		tree.methodExit(null);
		tree.methodExit(null);
		tree.methodCall(method("d"), 1);
		tree.methodExit(null);
		return tree;
	}

	@Test
	public void walksOneLevelAndDescendsThroughNextIterator()
	{
		CallTreeIterator top = tree().getTopNodeList().nodeIterator();
		CallNode a = (CallNode) top.nextNode();
		assertEquals("a", a.getMethodName());
		// hasChildren and nextIterator refer to the node that nextNode just returned, here a.
		assertTrue(top.hasChildren());
		CallTreeIterator children = top.nextIterator();
		assertEquals("b", ((CallNode) children.next()).getMethodName());
		// This next() returns c, the second child, whose parent is also a.
		assertSame(a, children.next().getParent());
		assertFalse(children.hasNext());
		// nextIterator did not move the outer iterator
		CallNode d = (CallNode) top.next();
		assertEquals("d", d.getMethodName());
		assertFalse(top.hasChildren());
		// For the leaf d, nextIterator still returns an iterator, but an empty one.
		CallTreeIterator leaf = top.nextIterator();
		assertFalse(leaf.hasNext());
		assertFalse(top.hasNext());
	}

	@Test
	public void setAndAddPutNodesInPlaceWithTheOwnerAsParent()
	{
		CallTree tree = tree();
		CallNode a = (CallNode) tree.getTopNodeList().get(0);
		CallNode x = new CallNode(tree, method("x"), 1, 0);
		CallNode y = new CallNode(tree, method("y"), 1, 0);
		CallNode z = new CallNode(tree, method("z"), 1, 0);
		CallTreeIterator it = a.nodeIterator();
		it.next();
		// set replaces b, the node last returned, with x; add then inserts y after x, so the
		// following next() still returns c.
		it.set(x);
		it.add(y);
		assertEquals("c", ((CallNode) it.next()).getMethodName());
		assertFalse(it.hasNext());
		CallTreeIterator top = tree.getTopNodeList().nodeIterator();
		top.next();
		top.next();
		// The two next() calls return a and then d, so z replaces d; as a top-level node, z is
		// given no parent.
		top.set(z);

		assertEquals(3, a.getChildren().size());
		assertSame(x, a.getChildren().get(0));
		assertSame(y, a.getChildren().get(1));
		assertSame(a, x.getParent());
		assertSame(a, y.getParent());
		assertSame(z, tree.getTopNodeList().get(1));
		assertEquals(null, z.getParent());
	}
}
