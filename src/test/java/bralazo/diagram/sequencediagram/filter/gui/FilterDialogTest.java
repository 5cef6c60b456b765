package bralazo.diagram.sequencediagram.filter.gui;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.objects;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.popupItem;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.pressLater;
import static bralazo.gui.MainWindow.waitForDialog;
import static bralazo.gui.MainWindow.waitUntilHidden;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.gui.DiagramsCanvasAdjuster;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramPanel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.gui.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class FilterDialogTest {

	private static boolean calls(SequenceDiagramModel model, String method) {
		for (Sequence s : model.getSequenceList()) {
			if (s.getType() == Sequence.CALL && s.getNode().getMethodName().equals(method)) {
				return true;
			}
		}
		return false;
	}

	/** Ticks the check box of a field of a set dialog and types into the field. */
	private static void fill(Container dialog, String check, String text) throws Exception {
		JCheckBox box = find(dialog, JCheckBox.class, check);
		press(box);
		onEdt(() -> find(box.getParent(), JTextField.class, null).setText(text));
	}

	/** Edit > Filter, on the tab of the given index; returns the dialog and the tab. */
	private static JDialog openFilters(int tab) throws Exception {
		pressLater(menu("Edit", "Filter"));
		JDialog filters = waitForDialog("Filters");
		onEdt(() -> find(filters, JTabbedPane.class, null).setSelectedIndex(tab));
		return filters;
	}

	private static Container tab(JDialog filters) throws Exception {
		return get(() -> (Container) find(filters, JTabbedPane.class, null).getSelectedComponent());
	}

	/** Presses the button that opens a set dialog and picks the "main" diagram in it. */
	private static JDialog openSet(Container panel, String button, String title) throws Exception {
		pressLater(find(panel, JButton.class, button));
		JDialog set = waitForDialog(title);
		onEdt(() -> find(set, JList.class, null).setSelectedValue("main", false));
		return set;
	}

	/** Selects the last row of the method filter table and presses "edit". */
	private static JDialog editLast(Container methods) throws Exception {
		onEdt(() -> {
			JTable table = find(methods, JTable.class, null);
			table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
		});
		pressLater(find(methods, JButton.class, "edit"));
		return waitForDialog("Set Method Filter");
	}

	private static void ok(JDialog dialog) throws Exception {
		press(find(dialog, JButton.class, "OK"));
		waitUntilHidden(dialog);
	}

	@Test
	public void filtersHideAnObjectAndAMethodAndUnifyTwoObjects() throws Exception {
		MainWindow.showTrace();
		SequenceDiagramPanel panel = SequenceDiagramTabbedPane.getInstance().getDiagram(0);
		SequenceDiagramModel model = panel.getModel();

		// Right-click the header of Ledger(3), "Filter as...", OK: the object is hidden.
		DiagramsCanvasAdjuster adjuster = panel.getAdjuster();
		Component header = panel.getSoc();
		int x = adjuster.getMargin().left + model.getObject(4).getIndex()
				* (adjuster.getObjectWidth() + adjuster.getObjectSpace()) + adjuster.getObjectWidth() / 2;
		onEdt(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x,
				adjuster.getMargin().top + 10, 1, false, MouseEvent.BUTTON3)));
		pressLater(popupItem("Filter as..."));
		ok(waitForDialog("Set Object Filter"));
		assertEquals(Arrays.asList("Main[0]", "Shop[1]", "Item[2]", "Item[6]"), objects(model));

		// A method filter on discount() that also asks for the same package on both sides.
		JDialog filters = openFilters(FilterDialog.METHOD_FILTER);
		Container methods = tab(filters);
		JDialog set = openSet(methods, "add", "Set Method Filter");
		fill(set, "Specify method name.", "discount");
		press(find(set, JCheckBox.class, "Sama pacakge"));
		ok(set);
		// Editing it shows the ticks it was saved with.
		JDialog edit = editLast(methods);
		assertTrue(find(edit, JCheckBox.class, "Sama pacakge").isSelected());
		assertFalse(find(edit, JCheckBox.class, "Sama class").isSelected());
		ok(edit);
		// One on price() with the same id only; no call here has the same object on both sides.
		set = openSet(methods, "add", "Set Method Filter");
		fill(set, "Specify method name.", "price");
		press(find(set, JCheckBox.class, "Same id"));
		ok(set);
		edit = editLast(methods);
		assertTrue(find(edit, JCheckBox.class, "Same id").isSelected());
		assertFalse(find(edit, JCheckBox.class, "Sama object").isSelected());
		ok(edit);
		ok(filters);
		assertFalse(calls(model, "discount"));
		assertTrue(calls(model, "buy"));

		// An object filter that unifies every Item.
		filters = openFilters(FilterDialog.OBJECT_FILTER);
		set = openSet(tab(filters), "add", "Set Object Filter");
		press(find(set, JRadioButton.class, "unify"));
		fill(set, "Specify class name.", "Item");
		ok(set);
		ok(filters);
		assertEquals(Arrays.asList("Main[0]", "Shop[1]", "Item[2, 6]"), objects(model));
	}
}
