/*
 * Checks how filter conditions match: object IDs and timestamps against lists of ranges, and
 * method names against a regular expression.
 */
package bralazo.viewer.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How the conditions of a filter match names and numbers.
 */
public class FilterConditionTest {
	@Test
	public void idsAndTimestampsMatchListsOfRanges() {
		// "1-3, 5" covers 1, 2, 3 and 5, so 2 matches and 4, which falls in the gap, does not.
		assertTrue(new ObjectIDMatcher("1-3, 5").match(2));
		assertFalse(new ObjectIDMatcher("1-3, 5").match(4));
		// A range with no upper end, such as "10-", takes every value from 10 upwards.
		assertTrue(new TimestampMatcher("10-").match(99));
		assertTrue(new TimestampMatcher("").match(0));
	}

	@Test
	public void methodNameHonoursRegex() {
		MethodFilter filter = new MethodFilter();
		// Regex mode is switched on before any condition is set.
		filter.setUseRegex(true);
		assertTrue("an empty condition matches every method", filter.matchMethod("run"));
		filter.setMethodCondition("get.*");
		assertTrue(filter.matchMethod("getName"));
		assertFalse(filter.matchMethod("setName"));
	}
}
