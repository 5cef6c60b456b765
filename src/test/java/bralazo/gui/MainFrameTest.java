package bralazo.gui;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.objects;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.pressLater;
import static bralazo.gui.MainWindow.waitForDialog;
import static bralazo.gui.MainWindow.waitUntilHidden;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.logloader.BinaryLogFileTest;
import bralazo.utility.LineTextFieldPanel;

import java.awt.Window;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainFrameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The tab titles after the menu item's dialog is handled; the tabs shown before are closed. */
	private static List<String> tabsAfter(JMenuItem item, Predicate<JDialog> test, Consumer<JDialog> handle)
			throws Exception {
		MainWindow.showTrace();
		SequenceDiagramTabbedPane tabs = SequenceDiagramTabbedPane.getInstance();
		onEdt(() -> tabs.removeAll());
		pressLater(item);
		JDialog dialog = waitForDialog(test);
		onEdt(() -> handle.accept(dialog));
		waitUntilHidden(dialog);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		return titles;
	}

	/**
	 * File > Load of a directory opens each log in it, one tab per thread: the text log, and the
	 * same trace in binary form with its Index.dat beside it.
	 */
	@Test
	public void loadOpensEachLogOfADirectory() throws Exception {
		File dir = folder.newFolder("logs");
		Files.copy(getClass().getResourceAsStream("/bralazo/logloader/two-threads.log"), new File(dir, "text.log").toPath());
		BinaryLogFileTest.write(new File(dir, "binary.log"), new File(dir, "Index.dat"));

		List<String> titles = tabsAfter(menu("File", "Load"), d -> find(d, JFileChooser.class, null) != null, d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});

		assertEquals(Arrays.asList("main", "worker", "main(2)", "worker(2)"), titles);
	}

	/** File > Load compressed log opens a binary log with the index picked beside it. */
	@Test
	public void loadCompressedLogOpensTheLogWithTheChosenIndex() throws Exception {
		File dir = folder.newFolder("binary");
		File log = new File(dir, "run.bin");
		File index = new File(dir, "methods.idx");
		BinaryLogFileTest.write(log, index);

		List<String> titles = tabsAfter(menu("File", "Load compressed log"),
				d -> find(d, LineTextFieldPanel.class, null) != null, d -> {
					// The index field comes first, then the log field.
					((LineTextFieldPanel) d.getContentPane().getComponent(0)).setText(index.getPath());
					((LineTextFieldPanel) d.getContentPane().getComponent(1)).setText(log.getPath());
					find(d, JButton.class, "OK").doClick(0);
				});

		assertEquals(Arrays.asList("main", "worker"), titles);
		assertEquals(Arrays.asList("Main[0]", "Shop[101]", "Stock[102]", "Log[0]"),
				objects(SequenceDiagramTabbedPane.getInstance().getDiagram(0).getModel()));
	}

	@Test
	public void sortItemsReorderTheObjects() throws Exception {
		MainWindow.showTrace();
		SequenceDiagramModel model = SequenceDiagramTabbedPane.getInstance().getDiagram(0).getModel();

		press(menu("Edit", "Sort", "class name"));
		assertEquals(Arrays.asList("Item[2]", "Item[6]", "Ledger[3]", "Main[0]", "Shop[1]"), objects(model));
		// The drawn column of each object follows the new order.
		assertEquals(1, model.getObject(0).getIndex());

		press(menu("Edit", "Sort", "object id"));
		assertEquals(Arrays.asList("Main[0]", "Shop[1]", "Item[2]", "Ledger[3]", "Item[6]"), objects(model));

		press(menu("Edit", "Sort", "appearance index"));
		assertEquals(Arrays.asList("Main[0]", "Shop[1]", "Item[2]", "Item[6]", "Ledger[3]"), objects(model));
	}

	/**
	 * Edit > Compression > Simple loop folds the three calls of Item(2).price() into a loop of the
	 * diagram, and the progress dialog closes, on the event thread.
	 */
	@Test
	public void simpleLoopCompressionFoldsTheEqualCalls() throws Exception {
		MainWindow.showTrace();
		SequenceDiagramModel model = SequenceDiagramTabbedPane.getInstance().getDiagram(0).getModel();
		// Whether the dialog is shown and hidden on the event thread.
		List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
		HierarchyListener listener = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		MainFrame.getInstance().getProgressDialog().addHierarchyListener(listener);

		pressLater(menu("Edit", "Compression", "Simple loop"));
		for (int i = 0; i < 200 && get(() -> model.getLoopNum()) == 0; i++) {
			Thread.sleep(50);
		}
		JDialog progress = get(() -> {
			for (Window w : MainFrame.getInstance().getOwnedWindows()) {
				if (w instanceof JDialog && "Progress".equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			return null;
		});
		waitUntilHidden(progress);
		progress.removeHierarchyListener(listener);

		assertEquals(1, model.getLoopNum());
		assertEquals("[3]", model.getLoop(0).getNode().getLoopNums().toString());
		assertFalse(progress.isShowing());
		assertFalse(onEventThread.contains(false));
	}

	@Test
	public void saveLogWritesTheTreeOfTheSelectedDiagram() throws Exception {
		MainWindow.showTrace();
		onEdt(() -> SequenceDiagramTabbedPane.getInstance().setSelectedIndex(1));
		File file = File.createTempFile("worker", ".log");
		file.deleteOnExit();

		pressLater(menu("File", "Save log"));
		JDialog dialog = waitForDialog(d -> find(d, JFileChooser.class, null) != null);
		onEdt(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, null);
			chooser.setCurrentDirectory(file.getParentFile());
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitUntilHidden(dialog);

		assertEquals(Arrays.asList("void app.Worker(4).run(){", "void app.Ledger(3).add(int){", "}",
				"void app.Ledger(3).add(int){", "}", "}"),
				Files.readAllLines(file.toPath()));
	}

	@Test
	public void versionOpensTheAboutBox() throws Exception {
		MainWindow.showTrace();
		pressLater(menu("Help", "Version"));
		JDialog about = waitForDialog("About");
		assertTrue(about.isModal());
		onEdt(() -> about.setVisible(false));
	}

	/**
	 * Without a printer the page dialog of the print job only says that there is no print service,
	 * and closing it ends the print.
	 */
	@Test
	public void printOpensThePageDialog() throws Exception {
		MainWindow.showTrace();
		List<Window> before = Arrays.asList(Window.getWindows());
		pressLater(menu("File", "Print"));
		JDialog dialog = waitForDialog(d -> !before.contains(d));
		assertEquals("No print service found.", find(dialog, JOptionPane.class, null).getMessage());
		press(find(dialog, JButton.class, "OK"));
		waitUntilHidden(dialog);
	}
}
