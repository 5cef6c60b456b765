/*
 * Opens the viewer window on a log through ViewerWindow.open and drives it the way a user would:
 * menu items by text prefix, the search dialog's text and buttons, F3 keys on the diagram and the
 * filter dialog. The viewer is taken to be the shell that appeared during open. Its model, drawer,
 * sliders and diagram composite are read by reflection from the view stored on the selected tab.
 * After each test, pending events are drained before both shells are disposed.
 */
package bralazo.viewer;

import static bralazo.logloader.TextLogFileTest.example;
import static bralazo.viewer.SequenceDiagramDrawerTest.call;
import static org.junit.Assert.assertEquals;

import bralazo.diagram.sequencediagram.Sequence;
import bralazo.logmanager.LogFileName;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer window's jobs, driven through its menus, dialogs and keys.
 */
public class ViewerWindowTest extends SwtTestCase {
	private Shell parent;
	private Shell viewer;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void close() {
		// Events queued by the test, such as asynchronous runnables, are run before the shells
		// they use are disposed.
		while (display.readAndDispatch())
			;
		viewer.dispose();
		parent.dispose();
	}

	private File write(String text) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private CTabFolder open(String log, long begin, long end, String threads) {
		parent = new Shell(display);
		// Any shell not present before open is taken as the viewer.
		List<Shell> before = Arrays.asList(display.getShells());
		ViewerWindow.open(parent, new LogFileName(log, begin, end, threads));
		for (Shell s : display.getShells()) {
			if (!before.contains(s))
				viewer = s;
		}
		// The viewer's first child is the tab folder holding one tab per thread.
		CTabFolder tabs = (CTabFolder) viewer.getChildren()[0];
		// the first thread's tab
		tabs.setSelection(0);
		return tabs;
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on the view's own class, not inherited
			// ones; a failed lookup becomes an AssertionError so the test fails.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object view(CTabFolder tabs) {
		return tabs.getSelection().getData("BRALAZO_SEQUENCE_DIAGRAM_VIEW");
	}

	private static SequenceDiagramModel model(CTabFolder tabs) {
		return (SequenceDiagramModel) field(view(tabs), "model");
	}

	private static SequenceDiagramDrawer drawer(CTabFolder tabs) {
		return (SequenceDiagramDrawer) field(view(tabs), "drawer");
	}

	private static String names(CTabFolder tabs) {
		List<String> names = new ArrayList<String>();
		for (CTabItem item : tabs.getItems())
			names.add(item.getText());
		return names.toString();
	}

	private static String objects(SequenceDiagramModel model) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getObjectNum(); i++)
			names.add(model.getObject(i).getClassName());
		return names.toString();
	}

	private static void select(Menu menu, String... path) {
		for (MenuItem item : menu.getItems()) {
			// Items match by prefix, so "Search" also finds a longer label; every match at a level
			// is followed, not only the first.
			if (item.getText().startsWith(path[0])) {
				if (path.length > 1)
					select(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
				else
					item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private static void key(CTabFolder tabs, int stateMask) {
		Event e = new Event();
		e.keyCode = SWT.F3;
		e.stateMask = stateMask;
		// a key of the diagram, not of the tab folder
		((Composite) field(view(tabs), "diagramComposite")).notifyListeners(SWT.KeyDown, e);
	}

	private void search(String text, String target, String button) {
		// The search dialog is taken to be the viewer's first child shell.
		Shell dialog = viewer.getShells()[0];
		find(dialog, Text.class, null).setText(text);
		// Only the target's radio is left selected.
		for (String t : new String[] { "Object", "Call", "Return" })
			find(dialog, Button.class, t).setSelection(t.equals(target));
		press(find(dialog, Button.class, button));
	}

	private static int selectedObject(CTabFolder tabs) {
		return drawer(tabs).getSelectionModel().getSelectedObjectIndex().iterator().next();
	}

	private static int selectedSequence(CTabFolder tabs) {
		return drawer(tabs).getSelectionModel().getSelectedSequenceIndex().iterator().next();
	}

	/** Where the middle of the view lies in the diagram, horizontally (x) or vertically (y). */
	private static int middle(CTabFolder tabs, boolean x) {
		Slider slider = (Slider) field(view(tabs), x ? "horizontal" : "vertical");
		Composite diagram = (Composite) field(view(tabs), "diagramComposite");
		// The slider's selection is the left or top edge of the view in the diagram, so adding
		// half the composite's size gives the middle.
		return slider.getSelection() + (x ? diagram.getSize().x : diagram.getSize().y) / 2;
	}

	@Test
	public void searchFindsForwardAndBackwardAndF3RepeatsIt() throws IOException {
		CTabFolder tabs = open(example().getPath(), -1, -1, example().getPath());
		SequenceDiagramModel model = model(tabs);
		select(viewer.getMenuBar(), "Tool", "Search");

		// objects Main, Shop, Stock, Log; the found one is brought to the middle of the view
		search("S", "Object", "Next");
		// The first Next finds Shop at index 1 and the second finds Stock at 2; Previous then goes
		// back to Shop.
		search("S", "Object", "Next");
		assertEquals(2, selectedObject(tabs));
		assertEquals(drawer(tabs).getObjectPosition(2), middle(tabs, true));
		search("S", "Object", "Previous");
		assertEquals(1, selectedObject(tabs));

		Sequence take = call(model, "take");
		search("take", "Call", "Next");
		assertEquals(take.getIndex(), selectedSequence(tabs));
		assertEquals(drawer(tabs).getSequenceY(take.getIndex() + 1), middle(tabs, false));

		// a found return selects its call
		search("IllegalState", "Return", "Next");
		assertEquals(take.getIndex(), selectedSequence(tabs));
		// F3 without Shift repeats the search forward and lands on order's call; Shift+F3 goes
		// back to take.
		key(tabs, 0);
		assertEquals(call(model, "order").getIndex(), selectedSequence(tabs));
		key(tabs, SWT.SHIFT);
		assertEquals(take.getIndex(), selectedSequence(tabs));
	}

	@Test
	public void aSearchThatFindsNothingLeavesThePosition() throws IOException {
		CTabFolder tabs = open(example().getPath(), -1, -1, example().getPath());
		select(viewer.getMenuBar(), "Tool", "Search");
		search("Zzz", "Object", "Next");
		search("Main", "Object", "Next");
		// The failed search must not move the start point, so Main is still found at index 0.
		assertEquals(0, selectedObject(tabs));
		search("Zzz", "Call", "Next");
		search("main", "Call", "Next");
		assertEquals(call(model(tabs), "main").getIndex(), selectedSequence(tabs));
	}

	@Test
	public void eachSortItemReordersTheObjects() throws IOException {
		// Objects Zed(5) in b, Mid(9) in a and Alpha(7) in c are called in that order. By id 5, 7,
		// 9 this gives Zed, Alpha, Mid, by package a, b, c it gives Mid, Zed, Alpha, and by first
		// call it gives Zed, Mid, Alpha.
		File log = write("@1 1 void b.Zed(5)run(){\n@1 2 void a.Mid(9)f(){\n@1 }\n@1 3 void c.Alpha(7)g(){\n@1 }\n@1 }\n");
		CTabFolder tabs = open(log.getPath(), -1, -1, log.getPath());
		String[][] sorts = { { "Object ID", "[Zed, Alpha, Mid]" }, { "Package Name", "[Mid, Zed, Alpha]" },
				{ "Class Name", "[Alpha, Mid, Zed]" }, { "Timestamp", "[Zed, Mid, Alpha]" } };
		for (String[] sort : sorts) {
			select(viewer.getMenuBar(), "Tool", "Sort Objects", sort[0]);
			assertEquals(sort[0], sort[1], objects(model(tabs)));
		}
	}

	private String diagramsInFilterDialog() {
		final String[] items = new String[1];
		// Queued before the menu item fires, so it runs inside the dialog's event loop once the
		// dialog is open; it reads the combo and presses Cancel, letting select return with items
		// filled.
		display.asyncExec(new Runnable() {
			public void run() {
				// The newest child shell of the viewer is the filter dialog.
				Shell dialog = viewer.getShells()[viewer.getShells().length - 1];
				items[0] = Arrays.toString(find(dialog, Combo.class, null).getItems());
				press(find(dialog, Button.class, "Cancel"));
			}
		});
		select(viewer.getMenuBar(), "Tool", "Filters");
		return items[0];
	}

	@Test
	public void extractOpensATabAndClosingATabDropsItsFilters() throws IOException {
		CTabFolder tabs = open(example().getPath(), -1, -1, example().getPath());
		// The selected call row is what the context menu's extract item acts on.
		drawer(tabs).selectSequenceByIndex(call(model(tabs), "order").getIndex());
		Composite diagram = (Composite) field(view(tabs), "diagramComposite");
		select(diagram.getMenu(), "Extract a diagram");

		assertEquals("[main, worker, main-1]", names(tabs));
		assertEquals("main-1", tabs.getSelection().getText());
		assertEquals("[Shop, Stock]", objects(model(tabs)));
		assertEquals("[main, worker, main-1]", diagramsInFilterDialog());

		// Closing the main tab must also drop its diagram from the filter dialog's list.
		tabs.getItem(0).dispose();
		assertEquals("[worker, main-1]", diagramsInFilterDialog());
	}

	@Test
	public void openShowsAPhaseWithThreadNamesFromTheirDeclarations() throws IOException {
		String log = new String(Files.readAllBytes(example().toPath()), StandardCharsets.UTF_8);
		File threads = write("@thread 1 \"main\"\n@thread 2 \"worker\"\n");
		// order and take in main, run and count in worker
		CTabFolder tabs = open(example().getPath(), log.indexOf("@1 3 "), log.indexOf("@1 7 "), threads.getPath());

		assertEquals("[main, worker]", names(tabs));
		assertEquals("order", model(tabs).getSequence(0).getNode().getMethodName());
		assertEquals("[Shop, Stock]", objects(model(tabs)));
	}

	@Test
	public void simpleLoopCompactionFoldsTheEqualCalls() throws IOException {
		String call = "@1 void p.A(5)f(){\n@1 }\n";
		File log = write("@1 void p.Main(0)main(){\n" + call + call + call + "@1 }\n");
		CTabFolder tabs = open(log.getPath(), -1, -1, log.getPath());
		SequenceDiagramModel model = model(tabs);

		select(viewer.getMenuBar(), "Tool", "Compaction", "Simple Loop Detection");
		// The compaction finishes later than the menu call, so events are pumped for up to ten
		// seconds until a loop appears.
		for (long end = System.currentTimeMillis() + 10000; model.getLoopNum() == 0
				&& System.currentTimeMillis() < end;)
			display.readAndDispatch();

		assertEquals(1, model.getLoopNum());
		// The three equal f calls are folded into one loop with a count of 3.
		assertEquals("[3]", model.getLoop(0).getNode().getLoopNums().toString());
	}
}
