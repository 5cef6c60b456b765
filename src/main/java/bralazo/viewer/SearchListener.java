package bralazo.viewer;

/**
 * Carries out the searches asked for in the SearchDialog.
 */
public interface SearchListener
{
	public void searchObject(String searchString, boolean useRegex, boolean forward);

	public void searchCall(String searchString, boolean useRegex, boolean forward);

	public void searchReturn(String searchString, boolean useRegex, boolean forward);
}
