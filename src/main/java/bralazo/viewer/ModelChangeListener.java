package bralazo.viewer;

/**
 * Receives the changes of a SequenceDiagramModel. Both methods are called on the thread that runs
 * renew(), which may be a compactor thread rather than the UI thread.
 */
public interface ModelChangeListener
{
	/**
	 * Called before the model is rebuilt.
	 */
	public void changing(SequenceDiagramModel model);

	/**
	 * Called after the rebuilt lists have been swapped in.
	 */
	public void changed(SequenceDiagramModel model);
}
