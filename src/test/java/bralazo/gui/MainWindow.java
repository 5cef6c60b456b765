package bralazo.gui;

import bralazo.calltree.CallTreeGroup;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.diagram.sequencediagram.TwoThreadTrace;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Shows the main window with the tabs of the two-thread trace, as File > Load does, and finds and
 * presses its components. Buttons that open a modal dialog are pressed later, and the dialog is
 * waited for from the test thread.
 */
public class MainWindow {

	public static MainFrame showTrace() throws Exception {
		return get(() -> {
			MainFrame frame = MainFrame.getInstance();
			SequenceDiagramTabbedPane tabs = SequenceDiagramTabbedPane.getInstance();
			tabs.removeAll();
			CallTreeGroup group = TwoThreadTrace.load();
			for (int i = 0; i < group.getCallTreeNum(); i++) {
				tabs.addNewDiagram(new SequenceDiagramModel(group.getCallTree(i)), group.getCallTree(i).getName());
			}
			tabs.setSelectedIndex(0);
			frame.pack();
			frame.setVisible(true);
			return frame;
		});
	}

	public static <T> T get(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	public static void onEdt(Runnable job) throws Exception {
		SwingUtilities.invokeAndWait(job);
	}

	public static void press(AbstractButton button) throws Exception {
		onEdt(() -> button.doClick(0));
	}

	/** Presses without waiting, for buttons that open a modal dialog. */
	public static void pressLater(AbstractButton button) {
		SwingUtilities.invokeLater(() -> button.doClick(0));
	}

	/** The item of the main menu bar reached by the given texts, e.g. "Edit", "Sort", "class name". */
	public static JMenuItem menu(String... path) {
		return menu(MainFrame.getInstance().getJMenuBar(), path);
	}

	public static JMenuItem menu(JMenuBar bar, String... path) {
		Container c = bar;
		JMenuItem item = null;
		for (String text : path) {
			item = (JMenuItem) find(c, AbstractButton.class, text);
			if (item instanceof JMenu) {
				c = ((JMenu) item).getPopupMenu();
			}
		}
		return item;
	}

	/** The first component of the type in the container (a button also by its text), or null. */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The item of a popup menu that is showing. */
	public static JMenuItem popupItem(String text) throws Exception {
		return get(() -> {
			for (Window w : Window.getWindows()) {
				JMenuItem item = find(w, JMenuItem.class, text);
				if (item != null && item.isShowing()) {
					return item;
				}
			}
			return null;
		});
	}

	/** The objects of a diagram in their order, as class name and ids, e.g. "Item[2, 6]". */
	public static List<String> objects(SequenceDiagramModel model) {
		List<String> names = new ArrayList<String>();
		for (SequenceObject o : model.getObjectList()) {
			names.add(o.getClassName() + o.getIds());
		}
		return names;
	}

	/** Waits until a dialog that passes the test is showing. */
	public static JDialog waitForDialog(Predicate<JDialog> test) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && test.test((JDialog) w)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	public static JDialog waitForDialog(String title) throws Exception {
		return waitForDialog(d -> title.equals(d.getTitle()));
	}

	/** Waits until the window is closed and the events it queued are done. */
	public static void waitUntilHidden(Window w) throws Exception {
		for (int i = 0; i < 200 && w.isShowing(); i++) {
			Thread.sleep(50);
		}
		onEdt(() -> {
		});
	}
}
