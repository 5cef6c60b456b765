/*
 * Checks that a MethodFilter given a method name, with its ID arguments left null, still matches a
 * price() call and returns FILTER_ALL.
 */
package bralazo.diagram.sequencediagram.filter;

import static org.junit.Assert.assertEquals;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.TwoThreadTrace;

import org.junit.Test;

public class MethodFilterTest {

	@Test
	public void filterWithoutIdSetsTakesCallsFromAnyObject() {
		SequenceDiagramModel model = new SequenceDiagramModel(TwoThreadTrace.load().getCallTree(0));
		// Shop(1).buy() calling Item(2).price(); type 0 is the dialog's "Delete all."
		Sequence price = model.getSequence(4);
		// The null arguments leave the filter without ID sets, so only the method name decides the
		// match.
		MethodFilter filter = new MethodFilter(0, "price", null, null, null, true, null, null, null, true,
				false, false, false);
		assertEquals(IMethodFilter.FILTER_ALL, filter.filter(price));
	}
}
