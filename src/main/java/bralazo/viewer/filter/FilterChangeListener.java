package bralazo.viewer.filter;

/**
 * Told when the filters have been changed in the FilterDialog.
 */
public interface FilterChangeListener
{
	public void changed();
}
