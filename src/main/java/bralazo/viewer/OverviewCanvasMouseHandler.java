/*
 * Lets the user steer the main diagram from the overview pane. A left-button press starts a drag
 * and captures the mouse on the overview. Each press, and each move while dragging, maps the point
 * through the drawer to diagram coordinates, sets both diagram sliders and asks the updater to
 * redraw. Releasing the left button ends the drag.
 */
package bralazo.viewer;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

/**
 * Moves the view of the diagram to the place clicked or dragged in the overview.
 */
public class OverviewCanvasMouseHandler implements MouseListener, MouseMoveListener {
	private Slider hDiagram;
	private Slider vDiagram;
	private Composite overview;
	private Slider hOverview;
	private Slider vOverview;
	private SequenceDiagramDrawer drawer;
	private ViewUpdater updater;
	/**
	 * True from a left-button press until its release; moves scroll the diagram only while it is
	 * set.
	 */
	private boolean dragging = false;

	public OverviewCanvasMouseHandler(Slider hDiagram, Slider vDiagram, Composite overview, Slider hOverview,
			Slider vOverview, SequenceDiagramDrawer drawer, ViewUpdater updater) {
		this.hDiagram = hDiagram;
		this.vDiagram = vDiagram;
		this.overview = overview;
		this.hOverview = hOverview;
		this.vOverview = vOverview;
		this.drawer = drawer;
		this.updater = updater;
	}

	/**
	 * The event point is shifted by the overview sliders to content coordinates, e.g. a click at
	 * x=10 with the overview scrolled by 40 asks the drawer for content x=50.
	 */
	private void moveView(int x, int y) {
		// The overview is scrolled by its own sliders.
		Point position = drawer.getPositionFromOverview(x + hOverview.getSelection(), y + vOverview.getSelection());
		hDiagram.setSelection(position.x);
		vDiagram.setSelection(position.y);
		updater.fireRedraw();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (e.button == 1) {
			dragging = true;
			// Capture keeps move and up events coming here when the pointer leaves the overview
			// mid-drag, so a release outside it still clears dragging.
			overview.setCapture(true);
			moveView(e.x, e.y);
		}
	}

	@Override
	public void mouseMove(MouseEvent e) {
		if (dragging) {
			moveView(e.x, e.y);
		}
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Only the left button ends the drag, matching mouseDown; releasing another button leaves
		// it running.
		if (e.button == 1) {
			dragging = false;
			overview.setCapture(false);
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}
}
