/*
 * Finds loops whose iterations are runs of exactly bodySize siblings, each equal to the first run,
 * and splits a folded loop's hidden children back into runs of one length.
 */
package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.SimpleLoopNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Folds runs of equal iterations: the same calls on the same objects, repeated.
 */
public class SimpleLoopRule extends LoopFoldRule
{
	public SimpleLoopRule(int maxBodySize)
	{
		// Compares object ids too, so a call on another object ends the run.
		this(maxBodySize, true);
	}

	protected SimpleLoopRule(int maxBodySize, boolean compareId)
	{
		super(maxBodySize, compareId);
	}

	@Override
	protected LoopNode createLoopNode(CallTree tree)
	{
		return new SimpleLoopNode(tree);
	}

	@Override
	protected List<List<Node>> findIterations(List<Node> list, int start, int bodySize)
	{
		List<List<Node>> iterations = new ArrayList<List<Node>>();
		// When fewer than bodySize nodes remain, this run is clipped, and the loop test below
		// fails at once because no full run fits.
		List<Node> body = list.subList(start, Math.min(start + bodySize, list.size()));
		// For example, bodySize 2 over A B A B A from index 0 gives [A B] and [A B]; the last A is
		// left out.
		for (int i = start; i + bodySize <= list.size() && isSame(body, list.subList(i, i + bodySize)); i += bodySize)
		{
			iterations.add(list.subList(i, i + bodySize));
		}
		return iterations.size() >= 2 ? iterations : null;
	}

	/**
	 * The hidden children hold the iterations one after another, all of the same length.
	 */
	@Override
	protected List<List<Node>> splitIterations(LoopNode loop)
	{
		List<Node> hidden = loop.getHiddenChildren();
		// Every iteration has the same length, so it is the hidden count divided by the first loop
		// count; for example, 6 nodes over 3 iterations gives 2.
		int size = hidden.size() / loop.getLoopNum(0);
		List<List<Node>> iterations = new ArrayList<List<Node>>();
		for (int i = 0; i < hidden.size(); i += size)
		{
			iterations.add(hidden.subList(i, i + size));
		}
		return iterations;
	}
}
