package bralazo.viewer.filter;

/**
 * Matches object IDs with the ID and range list of IDMatcher, e.g. "1-3,5".
 */
public class ObjectIDMatcher extends IDMatcher
{
	public ObjectIDMatcher(String pattern)
	{
		super(pattern);
	}
}
