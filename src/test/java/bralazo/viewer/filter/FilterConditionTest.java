package bralazo.viewer.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.diagram.sequencediagram.SequenceObject;

import org.junit.Test;

/**
 * How the conditions of a filter match names and numbers.
 */
public class FilterConditionTest {
	private static SequenceObject object(String nameSpace, String className, int id) {
		SequenceObject o = new SequenceObject();
		o.setNameSpace(nameSpace);
		o.setClassName(className);
		o.addId(id);
		return o;
	}

	@Test
	public void namesMatchWholeWithWildcards() {
		assertTrue(new StringMatcher("").match("anything"));
		assertTrue(new StringMatcher("Work*").match("Worker"));
		assertFalse(new StringMatcher("Work*").match("MyWorker"));
		assertFalse(new StringMatcher("Foo").match("FooBar"));
	}

	@Test
	public void idsAndTimestampsMatchListsOfRanges() {
		assertTrue(new ObjectIDMatcher("1-3, 5").match(2));
		assertFalse(new ObjectIDMatcher("1-3, 5").match(4));
		assertTrue(new TimestampMatcher("10-").match(99));
		assertTrue(new TimestampMatcher("").match(0));
	}

	@Test
	public void conditionsAreMatchedTrimmed() {
		ObjectFilter filter = new ObjectFilter();
		filter.setPackageCondition(" app ");
		filter.setClassCondition(" Worker ");
		assertTrue(filter.match(object("app", "Worker", 3)));

		MethodFilter method = new MethodFilter();
		method.setMethodCondition(" run ");
		assertTrue(method.matchMethod("run"));
	}

	@Test
	public void methodNameHonoursRegex() {
		MethodFilter filter = new MethodFilter();
		filter.setUseRegex(true);
		assertTrue("an empty condition matches every method", filter.matchMethod("run"));
		filter.setMethodCondition("get.*");
		assertTrue(filter.matchMethod("getName"));
		assertFalse(filter.matchMethod("setName"));
	}
}
