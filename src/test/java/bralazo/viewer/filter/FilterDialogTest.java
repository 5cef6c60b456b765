/*
 * Drives the filter dialog as a user would and checks what its filters do to a sequence diagram
 * model. Each dialog is opened through open, which queues a Runnable on the display with asyncExec
 * and then calls FilterDialog.open. The Runnable finds widgets by their label or button text,
 * fills in the tab pages and presses OK or Cancel. The changed field records whether the dialog's
 * listener fired, and the test then renews the model and checks the objects and calls that remain.
 */
package bralazo.viewer.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.viewer.SequenceDiagramDrawerTest;
import bralazo.viewer.SequenceDiagramModel;
import bralazo.viewer.SwtTestCase;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class FilterDialogTest extends SwtTestCase {
	private boolean changed;

	/**
	 * The control after the label, or the button with the text, in the page.
	 */
	private static Control control(Composite page, String text) {
		// Set once a Label with the wanted text is seen, so that the next sibling is returned;
		// matching is depth-first through nested composites and returns null when nothing is
		// found.
		boolean afterLabel = false;
		for (Control c : page.getChildren()) {
			if (afterLabel || (c instanceof Button && ((Button) c).getText().equals(text)))
				return c;
			// This only pairs a label with the control that directly follows it in the same
			// parent, not with one inside a nested composite.
			afterLabel = c instanceof Label && ((Label) c).getText().equals(text);
			if (c instanceof Composite) {
				Control found = control((Composite) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The tab index picks the page; the test uses 0 for objects, 1 for unification and 2 for
	 * methods.
	 */
	private static Composite page(Shell shell, int index) {
		for (Control c : shell.getChildren()) {
			if (c instanceof TabFolder)
				return (Composite) ((TabFolder) c).getItem(index).getControl();
		}
		return null;
	}

	private static void press(Composite page, String button) {
		press(find(page, Button.class, button));
	}

	private void open(Shell parent, FilterManager manager, Runnable driver) {
		// Reset on each open so an earlier dialog's result cannot pass this check.
		changed = false;
		// The driver is queued on the event loop rather than run now, so it can act on the
		// dialog's widgets from there.
		display.asyncExec(driver);
		FilterDialog.open(parent, manager, new FilterChangeListener() {
			public void changed() {
				changed = true;
			}
		});
	}

	@Test
	public void filtersHideAnObjectAndAMethodAndUnifyObjects() {
		final Shell parent = new Shell(display);
		SequenceDiagramModel model = new SequenceDiagramModel("t", SequenceDiagramDrawerTest.tree(), new FilterSet());
		FilterManager manager = new FilterManager();
		// A second set is registered under the same name and then disposed, so the diagram combo
		// is expected to list just one entry.
		FilterSet closed = new FilterSet();
		manager.registerFilterSet(closed, "main");
		manager.registerFilterSet(model.getFilters(), "main");
		manager.disposeFilter(closed);

		open(parent, manager, new Runnable() {
			public void run() {
				// The dialog is looked up as the parent shell's first child shell.
				Shell shell = parent.getShells()[0];
				assertEquals(1, ((Combo) control(shell, "Diagram:")).getItemCount());
				Composite objects = page(shell, 0);
				((Text) control(objects, "Class:")).setText("Util");
				press(objects, "Add");
				Composite unification = page(shell, 1);
				((Text) control(unification, "Class:")).setText("C");
				press(unification, "Add");
				Composite methods = page(shell, 2);
				((Text) control(methods, "Method:")).setText("cb");
				((Combo) control(methods, "Type:")).select(MethodFilter.TYPE_HIDE);
				press(methods, "Add");
				press(shell, "OK");
			}
		});
		assertTrue(changed);
		model.renew();
		// A, B and the unified C(3)/C(4); cb is hidden, its return with it
		assertEquals(4, model.getObjectNum());
		// Index 2 is the object made by unifying the two C objects.
		SequenceObject c = model.getObject(2);
		assertTrue(c.isUnified());
		for (int i = 0; i < model.getSequenceNum(); i++) {
			if (model.getSequence(i).getNode() != null)
				assertFalse(model.getSequence(i).getNode().getMethodName().equals("cb"));
		}

		// Cancel keeps the filters as they were
		open(parent, manager, new Runnable() {
			public void run() {
				Shell shell = parent.getShells()[0];
				Composite objects = page(shell, 0);
				// The object page's first child is the list of object filters, which holds the
				// Util filter added above.
				org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) objects.getChildren()[0];
				list.select(0);
				press(objects, "Remove");
				assertEquals(0, list.getItemCount());
				press(shell, "Cancel");
			}
		});
		// Cancel does not fire the listener, and the object filter added by the first dialog is
		// still in the model's set.
		assertFalse(changed);
		assertTrue(model.getFilters().objectFilters().iterator().hasNext());
		parent.dispose();
	}
}
