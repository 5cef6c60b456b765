/*
 * Drives the Edit > Search dialog on the shown two-thread trace and checks that a method search
 * selects the matching sequence and that an object search selects the object and scrolls the
 * diagram to its column. The window is made too narrow for all columns, so the view range has to
 * move. Column positions are recomputed from the panel's adjuster and model the same way the
 * diagram lays them out.
 */
package bralazo.diagram.sequencediagram.gui;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.gui.MainFrame;
import bralazo.gui.MainWindow;

import java.awt.Rectangle;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

public class SequenceDiagramPanelTest {

	/** Edit > Search, as the user fills the dialog in. */
	private static void search(String text, String target) throws Exception {
		press(menu("Edit", "Search"));
		JDialog dialog = waitForDialog("Search");
		// The field is found with a null text filter, so the first JTextField in the dialog gets
		// the text, while the radio button and the button are found by their labels.
		onEdt(() -> find(dialog, JTextField.class, null).setText(text));
		press(find(dialog, JRadioButton.class, target));
		press(find(dialog, JButton.class, "Search"));
	}

	/**
	 * Distance between the left edges of two neighbouring columns: one object width plus the gap
	 * after it.
	 */
	private static int pitch(SequenceDiagramPanel panel) {
		return panel.getAdjuster().getObjectWidth() + panel.getAdjuster().getObjectSpace();
	}

	/** The x of the middle of the object's column. */
	private static int centre(SequenceDiagramPanel panel, int object) {
		DiagramsCanvasAdjuster adjuster = panel.getAdjuster();
		// The model's object index gives the drawn column, e.g. margin 10, width 100, space 40,
		// column 2: 10 + 2 * 140 + 50 = 340.
		return adjuster.getMargin().left + panel.getModel().getObject(object).getIndex() * pitch(panel)
				+ adjuster.getObjectWidth() / 2;
	}

	@Test
	public void searchFindsAMethodWithItsArgumentTypesAndAnObjectAndScrollsToThem() throws Exception {
		MainFrame frame = MainWindow.showTrace();
		// Narrower than the five object columns, so a found object has to be scrolled to.
		onEdt(() -> frame.setSize(500, 700));
		onEdt(frame::validate);
		SequenceDiagramPanel panel = SequenceDiagramTabbedPane.getInstance().getDiagram(0);
		SequenceDiagramModel model = panel.getModel();

		// The method name is followed directly by its argument types, with no separator.
		search("discountjava.lang.String", "Method");
		assertEquals(Collections.singleton(5), model.getSelectionModel().getSelectedSequenceIndex());

		search("Item", "Object");
		assertEquals(Collections.singleton(2), model.getSelectionModel().getSelectedObjectIndex());
		Rectangle view = panel.getSdc().getViewRange();
		// The view's centre must lie within half a column pitch of column 2's centre.
		assertEquals(view.x + view.width / 2, centre(panel, 2), pitch(panel) / 2);

		// The last column cannot be centred, but it is scrolled into view.
		search("Ledger", "Object");
		assertEquals(Collections.singleton(4), model.getSelectionModel().getSelectedObjectIndex());
		view = panel.getSdc().getViewRange();
		// The view's right edge must reach the right edge of column 4, i.e. its centre plus half
		// an object width.
		assertTrue(view.x + view.width >= centre(panel, 4) + panel.getAdjuster().getObjectWidth() / 2);
	}
}
