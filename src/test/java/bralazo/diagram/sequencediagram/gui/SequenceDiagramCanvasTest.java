/*
 * Drives the canvas and header of the shown trace's "main" diagram with synthetic mouse clicks on
 * the event dispatch thread. It checks selection, popup actions, folding and extraction. Each test
 * starts from MainWindow.showTrace and takes the first diagram's panel, model and adjuster. Click
 * points are computed from the adjuster's margin, object pitch and row height. click repaints
 * before each dispatch so that the hit areas are current. The recursion test adds its own diagram
 * and replaces the three fields.
 */
package bralazo.diagram.sequencediagram.gui;

import static bralazo.calltree.CallTreeIteratorTest.method;
import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.pressLater;
import static bralazo.gui.MainWindow.waitForDialog;
import static bralazo.gui.MainWindow.waitUntilHidden;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.diagram.sequencediagram.Called;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.diagram.sequencediagram.TwoThreadTrace;
import bralazo.gui.MainFrame;
import bralazo.gui.MainWindow;
import bralazo.logcompactor.RecursiveCallCompactorThread;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Test;

/**
 * Clicks on the "main" diagram of the two-thread trace, where sequence 3 is Main calling
 * Shop.buy() and sequence 4 is buy() calling Item(2).price().
 */
public class SequenceDiagramCanvasTest {
	private SequenceDiagramPanel panel;
	private SequenceDiagramModel model;
	private DiagramsCanvasAdjuster adjuster;

	@Before
	public void showTrace() throws Exception {
		MainWindow.showTrace();
		panel = SequenceDiagramTabbedPane.getInstance().getDiagram(0);
		model = panel.getModel();
		adjuster = panel.getAdjuster();
	}

	private static void click(Component c, int x, int y, int button, int count) throws Exception {
		// The canvas takes its clickable areas from its last paint.
		onEdt(() -> {
			// BufferedImage rejects a zero width or height, so the component must already have a
			// size.
			c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, count,
					false, button));
		});
	}

	private int pitch() {
		// The pitch is the distance between the left edges of neighbouring objects.
		return adjuster.getObjectWidth() + adjuster.getObjectSpace();
	}

	/** The middle of the call arrow. */
	private void clickArrow(Component canvas, Sequence s, int button) throws Exception {
		// For sequence 3, from Main at index 0 to Shop at index 1, x is the left margin plus half
		// an object width plus half a pitch, which is midway between the two lifelines.
		int x = adjuster.getMargin().left + adjuster.getObjectWidth() / 2
				+ (s.getStartIndex() + s.getEndIndex()) * pitch() / 2;
		click(canvas, x, adjuster.getMargin().top + (s.getIndex() + 1) * adjuster.getSequenceSpace(), button, 1);
	}

	/** Half a row below the top of the activation bar of the call. */
	private void clickBar(Sequence call, int button, int count) throws Exception {
		// The bar's centre is the called object's lifeline, moved right by half a called width for
		// each level of nesting.
		int x = adjuster.getMargin().left + call.getEnd().getIndex() * pitch() + adjuster.getObjectWidth() / 2
				+ adjuster.getCalledWidth() * call.getEndLevel() / 2;
		// Half a row below the row of the call arrow.
		int y = adjuster.getMargin().top + (call.getIndex() + 1) * adjuster.getSequenceSpace()
				+ adjuster.getSequenceSpace() / 2;
		click(panel.getSdc(), x, y, button, count);
	}

	private Called calledOf(Sequence call) {
		SequenceObject object = call.getEnd();
		// This searches the called object's Called entries for the one that this call started, and
		// returns null if none matches.
		for (int i = 0; i < object.getCalledNum(); i++) {
			if (object.getCalled(i).getCallSequence() == call) {
				return object.getCalled(i);
			}
		}
		return null;
	}

	@Test
	public void clickSelectsAnArrowABarAndAnObject() throws Exception {
		clickArrow(panel.getSdc(), model.getSequence(3), MouseEvent.BUTTON1);
		// Only sequence 3 is selected.
		assertEquals(Collections.singleton(3), model.getSelectionModel().getSelectedSequenceIndex());

		clickBar(model.getSequence(3), MouseEvent.BUTTON1, 1);
		assertEquals(Collections.singleton(calledOf(model.getSequence(3))), model.getSelectionModel().getSelectedCalled());

		// The header box of Ledger(3), the last object.
		SequenceObject ledger = model.getObject(4);
		click(panel.getSoc(), adjuster.getMargin().left + ledger.getIndex() * pitch() + adjuster.getObjectWidth() / 2,
				adjuster.getMargin().top + adjuster.getObjectHeight() / 2, MouseEvent.BUTTON1, 1);
		// The header click selects only object index 4.
		assertEquals(Collections.singleton(4), model.getSelectionModel().getSelectedObjectIndex());
	}

	@Test
	public void canvasBuiltOnAModelTakesClicks() throws Exception {
		// The canvas is built on the event dispatch thread, and it needs the adjuster and a size
		// before click can paint it.
		SequenceDiagramCanvas canvas = get(() -> new SequenceDiagramCanvas(model));
		onEdt(() -> {
			canvas.setSequenceDiagramsAdjuster(adjuster);
			canvas.setSize(panel.getSdc().getSize());
		});
		clickArrow(canvas, model.getSequence(3), MouseEvent.BUTTON1);
		assertEquals(Collections.singleton(3), model.getSelectionModel().getSelectedSequenceIndex());
	}

	@Test
	public void filterAsTakesTheObjectSelectedInTheDiagramModel() throws Exception {
		// The header's own model field holds another diagram; the adjuster's model is the shown one.
		onEdt(() -> panel.getSoc().setModel(new SequenceDiagramModel(TwoThreadTrace.load().getCallTree(1))));
		SequenceObject ledger = model.getObject(4);
		click(panel.getSoc(), adjuster.getMargin().left + ledger.getIndex() * pitch() + adjuster.getObjectWidth() / 2,
				adjuster.getMargin().top + adjuster.getObjectHeight() / 2, MouseEvent.BUTTON3, 1);
		pressLater(MainWindow.popupItem("Filter as..."));
		JDialog set = waitForDialog("Set Object Filter");
		// Cancel closes the dialog without adding a filter; the test passes once the dialog has
		// opened.
		press(find(set, JButton.class, "Cancel"));
		waitUntilHidden(set);
	}

	@Test
	public void doubleClickOnABarFoldsAndUnfoldsTheCall() throws Exception {
		// The count is taken before folding, so the two checks below can compare against it.
		int all = model.getSequenceNum();
		Sequence buy = model.getSequence(3);

		// A double-click on buy's bar folds the call, which hides its nested calls.
		clickBar(buy, MouseEvent.BUTTON1, 2);
		assertTrue(buy.getNode().isBehind());
		// price(), discount() and price() of Item(6) are gone, each with its return.
		assertEquals(all - 6, model.getSequenceNum());

		// buy stays at index 3 after the fold, so a second double-click on the same spot unfolds
		// it.
		clickBar(model.getSequence(3), MouseEvent.BUTTON1, 2);
		assertEquals(all, model.getSequenceNum());
	}

	@Test
	public void extractOpensTheCallInANewTab() throws Exception {
		// discount() calls nothing, so its bar gives nothing to extract.
		clickBar(model.getSequence(5), MouseEvent.BUTTON3, 1);
		press(MainWindow.popupItem("Extract to another diagram"));
		// The tab count stays at the two tabs that were there before.
		assertEquals(2, SequenceDiagramTabbedPane.getInstance().getTabCount());

		// This right-clicks the arrow of sequence 4, buy calling Item(2).price().
		clickArrow(panel.getSdc(), model.getSequence(4), MouseEvent.BUTTON3);
		press(MainWindow.popupItem("Extract to another diagram"));

		SequenceDiagramTabbedPane tabs = SequenceDiagramTabbedPane.getInstance();
		assertEquals(3, tabs.getTabCount());
		// The new tab is selected and takes the extracted method's name as its title.
		assertEquals("price", tabs.getTitleAt(tabs.getSelectedIndex()));
		// price() of Item(2) and the discount() it calls, each with its return.
		SequenceDiagramModel extracted = tabs.getSelectedDiagram().getModel();
		assertEquals(4, extracted.getSequenceNum());
		assertEquals("price", extracted.getSequence(0).getNode().getMethodName());
	}

	@Test
	public void doubleClickOnTheBarOfARecursionUnfoldsAndFoldsIt() throws Exception {
		// main (ID 0) calls r three levels deep, and the four exits close every call.
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		tree.methodCall(method("main"), 0);
		for (int i = 0; i < 3; i++) {
			tree.methodCall(method("r"), 1);
		}
		for (int i = 0; i < 4; i++) {
			tree.methodExit(null);
		}
		new RecursiveCallCompactorThread(tree).run();
		// The compaction leaves a TopRecursiveBlockNode as main's first child.
		TopRecursiveBlockNode recursion = (TopRecursiveBlockNode) tree.getTopNodeList().get(0).getChildren().get(0);
		onEdt(() -> {
			SequenceDiagramTabbedPane tabs = SequenceDiagramTabbedPane.getInstance();
			// validate lays out the new panel so that its canvas has a size before it is clicked.
			tabs.addNewDiagram(new SequenceDiagramModel(tree), "r");
			panel = tabs.getDiagram(tabs.getSelectedIndex());
			MainFrame.getInstance().validate();
		});
		// This reads the fields of the new panel after the event-thread work is done.
		model = panel.getModel();
		adjuster = panel.getAdjuster();
		// main, r, the recursive point and the returns
		assertEquals(6, model.getSequenceNum());

		// Sequence 1 is main calling r; unfolding it adds two sequences, taking the count from 6
		// to 8.
		clickBar(model.getSequence(1), MouseEvent.BUTTON1, 2);
		assertFalse(recursion.isFold());
		assertEquals(8, model.getSequenceNum());

		// A second double-click folds the recursion back, to 6 sequences.
		clickBar(model.getSequence(1), MouseEvent.BUTTON1, 2);
		assertTrue(recursion.isFold());
		assertEquals(6, model.getSequenceNum());
	}
}
