/*
 * Drives OverviewCanvasMouseHandler with synthetic SWT mouse events on a bare overview composite
 * and checks where it scrolls the diagram's sliders. The overview sliders' selections (6 and 4)
 * are added to the click point. A press moves the diagram view, a drag with the button held keeps
 * moving it, and a move after release changes nothing.
 */
package bralazo.viewer;

import static org.junit.Assert.assertEquals;

import bralazo.viewer.filter.FilterSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.junit.Test;

public class OverviewCanvasMouseHandlerTest extends SwtTestCase {

	private static void mouse(Composite overview, int type, int x, int y) {
		Event e = new Event();
		// Moves carry no button while presses and releases carry button 1, as real events would
		// during a drag.
		e.button = type == SWT.MouseMove ? 0 : 1;
		e.x = x;
		e.y = y;
		overview.notifyListeners(type, e);
	}

	private static Slider slider(Shell shell, int selection) {
		Slider slider = new Slider(shell, SWT.HORIZONTAL);
		// A maximum of 10000 keeps targets such as 1024 from being clamped.
		slider.setMaximum(10000);
		slider.setSelection(selection);
		return slider;
	}

	@Test
	public void clickAndDragInOverviewMoveTheDiagramView() {
		Shell shell = new Shell(display);
		Composite overview = new Composite(shell, SWT.NONE);
		Slider hDiagram = slider(shell, 0), vDiagram = slider(shell, 0);
		Slider hOverview = slider(shell, 6), vOverview = slider(shell, 4);
		SequenceDiagramModel model = new SequenceDiagramModel("t", SequenceDiagramDrawerTest.tree(), new FilterSet());
		ViewUpdater updater = new ViewUpdater(new Composite[] { overview });
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, updater);
		OverviewCanvasMouseHandler handler = new OverviewCanvasMouseHandler(hDiagram, vDiagram, overview, hOverview,
				vOverview, drawer, updater);
		overview.addMouseListener(handler);
		overview.addMouseMoveListener(handler);

		// overview (10 + 6, 20 + 4): column 16 / 3 = 5 of 128 pixels, row 24 / 2 = 12 of 30
		mouse(overview, SWT.MouseDown, 10, 20);
		assertEquals(640, hDiagram.getSelection());
		assertEquals(360, vDiagram.getSelection());

		// Dragging to x 19 gives column (19 + 6) / 3 = 8, so the diagram scrolls to 8 * 128 =
		// 1024.
		mouse(overview, SWT.MouseMove, 19, 20);
		assertEquals(1024, hDiagram.getSelection());
		mouse(overview, SWT.MouseUp, 19, 20);
		// This move comes after the release, so the handler must no longer be tracking a drag.
		mouse(overview, SWT.MouseMove, 0, 0);
		assertEquals("a move without the button held changes nothing", 1024, hDiagram.getSelection());
		shell.dispose();
	}
}
