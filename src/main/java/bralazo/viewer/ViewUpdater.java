/*
 * Listens for selection changes and asks every composite in the given array to redraw on each
 * change.
 */
package bralazo.viewer;

import bralazo.utility.SelectionChangeListener;

import org.eclipse.swt.widgets.Composite;

public class ViewUpdater implements SelectionChangeListener
{
	private Composite[] views;

	public ViewUpdater(Composite[] views)
	{
		this.views = views;
	}

	public void fireRedraw()
	{
		for(int i = 0;i < views.length;i++)
		{
			views[i].redraw();
		}
	}

	public void selectionChanged()
	{
		fireRedraw();
	}
}
