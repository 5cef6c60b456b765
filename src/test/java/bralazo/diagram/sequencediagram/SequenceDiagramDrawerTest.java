/*
 * Draws sequence diagram models onto offscreen BufferedImages and checks the returned
 * SelectableElement list or the pixels. The models come from TwoThreadTrace or from a recursion
 * built by hand. draw renders a 2000 by 2000 area, and hit returns the element of the first
 * selectable whose range holds a point. The expected coordinates come from the margin, object
 * width, spacing and row height of the shared adjuster.
 */
package bralazo.diagram.sequencediagram;

import static bralazo.staticdata.java.JavaStaticDataBuilderTest.logMethod;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.diagram.sequencediagram.gui.SelectableElement;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.SimpleLoopRule;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

public class SequenceDiagramDrawerTest {
	/**
	 * JUnit creates a fresh test instance for each test method, so the object width set in one
	 * test does not carry over to the others.
	 */
	private final SequenceDiagramAdjuster adjuster = new SequenceDiagramAdjuster();

	private List<SelectableElement> draw(SequenceDiagramModel model) {
		Rectangle all = new Rectangle(0, 0, 2000, 2000);
		BufferedImage image = new BufferedImage(all.width, all.height, BufferedImage.TYPE_INT_RGB);
		// The same rectangle is given for both area arguments, so the diagram is drawn with no
		// offset.
		return SequenceDiagramDrawer.drawDiagram(model, adjuster, image.getGraphics(), all, all);
	}

	private static ISequenceElement hit(List<SelectableElement> elements, Point p) {
		for (SelectableElement e : elements) {
			if (e.isInRange(p)) {
				return e.getElement();
			}
		}
		return null;
	}

	@Test
	public void loopOfTheLastObjectIsDrawn() {
		CallTree tree = TwoThreadTrace.load().getCallTree(0);
		// run() is called directly, so the repeated calls are folded before the model is built.
		new LoopCompactorThread(new SimpleLoopRule(5), tree, null, null).run();
		SequenceDiagramModel model = new SequenceDiagramModel(tree);
		SequenceLoop loop = model.getLoop(0);
		// In the trace's object order, the last object is Ledger(3).
		assertSame(model.getObject(model.getObjectNum() - 1), loop.getParentObject());

		boolean drawn = false;
		for (SelectableElement e : draw(model)) {
			// The |= keeps drawn true once any element is the loop.
			drawn |= e.getElement() == loop;
		}
		assertTrue(drawn);
	}

	@Test
	public void callDrawnRightToLeftCanBeClicked() {
		SequenceDiagramModel model = new SequenceDiagramModel(TwoThreadTrace.load().getCallTree(0));
		List<SelectableElement> elements = draw(model);
		int pitch = adjuster.getObjectWidth() + adjuster.getObjectSpace();
		int leftward = 0;
		for (Sequence s : model.getSequenceList()) {
			// A start index greater than the end index means the arrow points right to left.
			if (s.getType() == Sequence.CALL && s.getStartIndex() > s.getEndIndex()) {
				// The middle of the arrow, on its row.
				int x = adjuster.getMargin().left + adjuster.getObjectWidth() / 2
						+ (s.getStartIndex() + s.getEndIndex()) * pitch / 2;
				// Row n sits (n + 1) sequence spaces below the top margin.
				int y = adjuster.getMargin().top + (s.getIndex() + 1) * adjuster.getSequenceSpace();
				assertSame(s, hit(elements, new Point(x, y)));
				leftward++;
			}
		}
		// Item(2) calling back to the Shop, and the Ledger calling Item(2) three times.
		assertEquals(4, leftward);
	}

	/**
	 * The test fails if drawing the header takes longer than 10000 ms.
	 */
	@Test(timeout = 10000)
	public void idWiderThanItsBoxIsDrawn() {
		SequenceDiagramModel model = new SequenceDiagramModel(TwoThreadTrace.load().getCallTree(0));
		// Narrower than any one id, e.g. the 0 of the static Main.
		adjuster.setObjectWidth(6);
		Rectangle all = new Rectangle(0, 0, 500, 200);
		BufferedImage image = new BufferedImage(all.width, all.height, BufferedImage.TYPE_INT_RGB);
		// Only the header row is drawn; the test passes if this returns within the timeout without
		// throwing.
		SequenceDiagramDrawer.drawTopObject(model, adjuster, image.getGraphics(), all);
	}

	@Test
	public void diagramDrawnAtAnOffsetIsTheSameDiagramMoved() {
		// main() calls r() three times recursively; the fold leaves a virtual call and return.
		CallTree tree = CallTreeManager.getInstance().makeCallTree();
		// Main has ID 0, so its method is logged as static, as TwoThreadTrace does for ID 0.
		tree.methodCall(logMethod("draw.Main", "main", true, "void"), 0);
		for (int i = 0; i < 3; i++) {
			tree.methodCall(logMethod("draw.Recursion", "r", false, "int"), 1);
		}
		for (int i = 0; i < 4; i++) {
			tree.methodExit(null);
		}
		// run() folds the three nested r() calls in place on this thread.
		new RecursiveCallCompactorThread(tree).run();
		SequenceDiagramModel model = new SequenceDiagramModel(tree);
		// After the fold, sequence 3 is the return block of the recursion.
		assertEquals(Sequence.RETURN_BLOCK, model.getSequence(3).getType());

		Rectangle view = new Rectangle(0, 0, 400, 300);
		int gap = 100;
		BufferedImage at0 = new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_RGB);
		// The second image is wider by the gap, so the shifted drawing fits in it.
		BufferedImage atGap = new BufferedImage(view.width + gap, view.height, BufferedImage.TYPE_INT_RGB);
		SequenceDiagramDrawer.drawDiagram(model, adjuster, at0.getGraphics(), view, view);
		SequenceDiagramDrawer.drawDiagram(model, adjuster, atGap.getGraphics(), view,
				new Rectangle(gap, 0, view.width, view.height));
		for (int x = 0; x < view.width; x++) {
			for (int y = 0; y < view.height; y++) {
				// Each pixel of the plain drawing must equal the pixel one gap to its right in the
				// shifted drawing; the message names the coordinate that differs.
				assertEquals(x + "," + y, at0.getRGB(x, y), atGap.getRGB(x + gap, y));
			}
		}
	}
}
