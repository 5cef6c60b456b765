package bralazo.viewer.filter;

import bralazo.utility.StringPatternComparator;

/**
 * Matches a whole name against a pattern in which '*' stands for any run of characters and '?'
 * for one character. An empty pattern matches every name.
 */
public class StringMatcher
{
	private String pattern;

	public StringMatcher(String pattern)
	{
		this.pattern = pattern;
	}

	public boolean match(String s)
	{
		if (pattern.length() == 0) {
			return true;
		}
		return StringPatternComparator.compareStringPattern(pattern, s);
	}
}
