package bralazo.viewer.filter;

/**
 * Matches call indexes (timestamps) with the ID and range list of IDMatcher, e.g. "10-20".
 */
public class TimestampMatcher extends IDMatcher
{
	public TimestampMatcher(String pattern)
	{
		super(pattern);
	}
}
