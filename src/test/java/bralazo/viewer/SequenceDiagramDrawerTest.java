/*
 * Builds one small call tree that other viewer tests reuse, turns it into a SequenceDiagramModel
 * and drives SequenceDiagramDrawer on an offscreen image. Helpers find objects and calls by name,
 * draw once so the drawer has a layout for picking, and select objects through the drawer's
 * selection model. The tests check the hide and delete filters, extraction, picking by
 * coordinates, double-click unfolding of a recursion, release of the drawing font and the
 * placement of an exception label. Model rows and image pixels are the evidence. Coordinates
 * assume a 20 pixel margin and 128 pixel columns with the lifeline 60 pixels into each column.
 */
package bralazo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bralazo.LanguageType;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.calltree.TopRecursiveBlockNode;
import bralazo.diagram.sequencediagram.Sequence;
import bralazo.diagram.sequencediagram.SequenceBlock;
import bralazo.diagram.sequencediagram.SequenceLoop;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.staticdata.MethodData;
import bralazo.staticdata.StaticDataAccessor;
import bralazo.staticdata.java.data.JavaAccessModifier;
import bralazo.staticdata.java.data.JavaType;
import bralazo.staticdata.java.data.JavaTypeManager;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.ObjectUnificationFilter;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

/**
 * The diagram's own jobs: hiding, deleting and extracting, and what the drawer lets the user pick.
 */
public class SequenceDiagramDrawerTest extends SwtTestCase {

	/**
	 * Every method made here is public, non-static and takes no arguments; its class is made or
	 * fetched by name through the Java accessor.
	 */
	static MethodData method(String className, String name, String returnType) {
		StaticDataAccessor a = StaticDataAccessor.getLanguageAccessor(LanguageType.JAVA);
		return a.makeMethodData(a.makeClassData(className), name, JavaTypeManager.getType(returnType),
				new JavaType[0], false, JavaAccessModifier.getInstance(JavaAccessModifier.ACCESS_MODIFIER.PUBLIC));
	}

	/**
	 * app.A(1).run calls app.B(2).work, which calls app.A(1).cb (throws E), app.C(3).step three
	 * times, the statics app.Util.help and app.Other.x, and app.C(4).step.
	 */
	public static CallTree tree() {
		// The second argument of methodCall is the object id; the statics Util and Other use id 0.
		CallTree t = CallTreeManager.getInstance().makeCallTree();
		t.methodCall(method("app.A", "run", "void"), 1);
		t.methodCall(method("app.B", "work", "int"), 2);
		t.methodCall(method("app.A", "cb", "void"), 1);
		// cb ends by throwing class E instead of returning a value.
		t.methodExitWithException(null, StaticDataAccessor.getLanguageAccessor(LanguageType.JAVA).makeClassData("E"));
		// Three equal step calls on C(3) give the loop compactor something to fold in
		// loopOfRightmostVisibleColumnIsDrawn.
		for (int i = 0; i < 3; i++) {
			t.methodCall(method("app.C", "step", "void"), 3);
			t.methodExit(null);
		}
		t.methodCall(method("app.Util", "help", "void"), 0);
		t.methodExit(null);
		t.methodCall(method("app.Other", "x", "void"), 0);
		t.methodExit(null);
		// A second C object, id 4, so unification tests have two objects of one class.
		t.methodCall(method("app.C", "step", "void"), 4);
		t.methodExit(null);
		// The last two exits close work and then run.
		t.methodExit(null);
		t.methodExit(null);
		return t;
	}

	private static SequenceDiagramDrawer drawer(SequenceDiagramModel model, Rectangle view) {
		// With no composites the updater has nothing to refresh; the first draw follows at once.
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, new ViewUpdater(new Composite[0]));
		render(drawer, view);
		return drawer;
	}

	private static ImageData render(SequenceDiagramDrawer drawer, Rectangle view) {
		// The image matches the view, and GC and image are disposed before returning, so only the
		// ImageData outlives the call and its pixels can be read.
		Image image = new Image(display, view.width, view.height);
		GC gc = new GC(image);
		drawer.drawDiagram(display, gc, view, new Rectangle(0, 0, view.width, view.height));
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	private static SequenceObject object(SequenceDiagramModel model, String className) {
		for (SequenceObject o : model.getObjectList()) {
			// Matches the short class name, such as "Util" rather than "app.Util", and returns the
			// first match or null.
			if (o.getClassName().equals(className))
				return o;
		}
		return null;
	}

	static Sequence call(SequenceDiagramModel model, String methodName) {
		for (int i = 0; i < model.getSequenceNum(); i++) {
			Sequence s = model.getSequence(i);
			// Only CALL rows are matched; null means the call is no longer in the model.
			if (s.getType() == Sequence.CALL && s.getNode().getMethodName().equals(methodName))
				return s;
		}
		return null;
	}

	private static void select(SequenceDiagramDrawer drawer, SequenceDiagramModel model, String className) {
		// The helper reads object indexes one above the selection model's indexes, so one is
		// subtracted.
		drawer.getSelectionModel().selectObject(object(model, className).getIndex() - 1, false, true);
	}

	@Test
	public void hideAndDeleteSelectedObjects() {
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), new FilterSet());
		SequenceDiagramDrawer drawer = drawer(model, new Rectangle(0, 0, 800, 600));
		select(drawer, model, "Util");
		drawer.createObjectHideFilter();
		// Util's help call disappears with it, while B, which is not static, stays.
		assertEquals("the static Util is hidden, its call is gone", null, call(model, "help"));
		assertNotNull(object(model, "B"));

		select(drawer, model, "B");
		drawer.createObjectDeleteFilter();
		// Deleting B removes work with everything it called, so C(3), C(4) and Other go as well
		// and only A is left.
		assertEquals("deleting B drops its calls with their subtrees", null, call(model, "work"));
		assertEquals(1, model.getObjectNum());
	}

	private static int objectsLeftAfterHiding(String unifiedClasses) {
		FilterSet filters = new FilterSet();
		ObjectUnificationFilter unify = new ObjectUnificationFilter();
		// The regex is matched against class names, and matching objects are merged into one
		// unified object.
		unify.setClassCondition(unifiedClasses);
		unify.setUseRegex(true);
		filters.addObjectUnificationFilter(unify);
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), filters);
		SequenceDiagramDrawer drawer = drawer(model, new Rectangle(0, 0, 800, 600));
		SequenceObject unified = null;
		for (SequenceObject o : model.getObjectList()) {
			if (o.isUnified())
				unified = o;
		}
		// The last unified object in the list is selected and hidden; the test expects just one to
		// exist.
		drawer.getSelectionModel().selectObject(unified.getIndex() - 1, false, true);
		drawer.createObjectHideFilter();
		return model.getObjectNum();
	}

	@Test
	public void hidingUnifiedObjectsWithStaticMembersKeepsOtherObjects() {
		// statics only: ids {0}, label <CLASS>; A, B, C(3), C(4) stay
		assertEquals(4, objectsLeftAfterHiding("Util|Other"));
		// ids {0,3,4}, labels 0 and 3-4; A, B and the static Other stay
		assertEquals(3, objectsLeftAfterHiding("C|Util"));
	}

	@Test
	public void extractSelectedCallIntoNewModel() {
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), new FilterSet());
		SequenceDiagramDrawer drawer = drawer(model, new Rectangle(0, 0, 800, 600));
		// Selecting work's call row is what extractSelectedModel acts on.
		drawer.selectSequenceByIndex(call(model, "work").getIndex());
		SequenceDiagramModel extracted = drawer.extractSelectedModel();
		assertNotNull(extracted);
		assertEquals("work", extracted.getSequence(0).getNode().getMethodName());
		assertEquals(null, call(extracted, "run"));
		// the block left in the original holds work's rows up to its return
		SequenceBlock block = model.getBlock(0);
		// getPareSequence of a call is its return row, which must close the block that stands for
		// the extracted call.
		assertEquals(call(model, "work").getPareSequence(),
				block.getSequenceList().get(block.getSequenceList().size() - 1));
	}

	@Test
	public void drawingReleasesTheFontItMade() {
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, new ViewUpdater(new Composite[0]));
		Image image = new Image(display, 800, 600);
		GC gc = new GC(image);
		drawer.drawDiagram(display, gc, new Rectangle(0, 0, 800, 600), new Rectangle(0, 0, 800, 600));
		// After drawing, the font still set on the GC must already be disposed, and drawTopObject
		// is checked the same way.
		assertTrue(gc.getFont().isDisposed());
		drawer.drawTopObject(display, gc, new Rectangle(0, 0, 800, 100), 0);
		assertTrue(gc.getFont().isDisposed());
		gc.dispose();
		image.dispose();
	}

	@Test
	public void leftwardCallIsPickedOnItsLine() {
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), new FilterSet());
		SequenceDiagramDrawer drawer = drawer(model, new Rectangle(0, 0, 800, 600));
		Sequence cb = call(model, "cb");
		// B -> A, on row index + 1; columns of A and B at margin + index * 128
		int y = drawer.getSequenceY(cb.getIndex() + 1);
		// Halfway between the two columns, moved onto the lifeline offset: with columns 0 and 1
		// this is 20 + 64 + 60 = 144, between lifelines at 80 and 208.
		int x = 20 + (cb.getEndIndex() + cb.getStartIndex()) * 128 / 2 + 60;
		drawer.selectElement(x, y, 1);
		assertTrue(drawer.getSelectionModel().getSelectedSequenceIndex().contains(cb.getIndex()));
	}

	@Test
	public void loopOfRightmostVisibleColumnIsDrawn() {
		CallTree t = tree();
		// The compactor folds the three repeated step calls, leaving the model with one loop.
		new LoopCompactorThread(new SimpleLoopRule(5), t, null, null).run();
		SequenceDiagramModel model = new SequenceDiagramModel("t", t, new FilterSet());
		assertEquals(1, model.getLoopNum());
		SequenceLoop loop = model.getLoop(0);
		// B, in the second column, is the loop's column and the last one in view
		SequenceDiagramDrawer drawer = drawer(model, new Rectangle(0, 0, 20 + 2 * 128 + 100, 600));
		int y = drawer.getSequenceY(loop.getStart() + 1);
		drawer.selectElement(20 + 2 * 128 + 50, y, 1);
		assertTrue(drawer.getSelectionModel().getSelectedLoops().contains(loop));
	}

	@Test
	public void rightwardExceptionLabelIsAlignedRight() {
		SequenceDiagramModel model = new SequenceDiagramModel("t", tree(), new FilterSet());
		SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, new ViewUpdater(new Composite[0]));
		ImageData image = render(drawer, new Rectangle(0, 0, 800, 600));
		Sequence ret = call(model, "cb").getPareSequence();
		assertEquals(Sequence.RETURN_EXCEPTION, ret.getType());
		// A -> B: the label row above the arrow, between the two columns
		int left = 20 + ret.getStartIndex() * 128 + 60 + 8;
		int right = 20 + ret.getEndIndex() * 128 + 60;
		int y = drawer.getSequenceY(ret.getIndex() + 1) - 5;
		boolean leftHalf = false, rightHalf = false;
		for (int yy = y - 14; yy < y; yy++) {
			for (int x = left + 2; x < right - 2; x++) {
				// A pixel whose red channel is below 128 counts as label ink; ink only in the
				// right half means the label is aligned right.
				if (image.palette.getRGB(image.getPixel(x, yy)).red < 128) {
					if (x < (left + right) / 2)
						leftHalf = true;
					else
						rightHalf = true;
				}
			}
		}
		assertTrue(rightHalf);
		assertFalse(leftHalf);
	}

	@Test
	public void doubleClickOnTheBarOfARecursionUnfoldsAndFoldsIt() {
		// A.run calls R.depth three levels deep on object 2, and four exits close all of them.
		CallTree t = CallTreeManager.getInstance().makeCallTree();
		t.methodCall(method("app.A", "run", "void"), 1);
		for (int i = 0; i < 3; i++)
			t.methodCall(method("app.R", "depth", "int"), 2);
		for (int i = 0; i < 4; i++)
			t.methodExit(null);
		// The recursion compactor folds the nested depth calls into a recursive block that becomes
		// run's first child.
		new RecursiveCallCompactorThread(t).run();
		TopRecursiveBlockNode recursion = (TopRecursiveBlockNode) t.getTopNodeList().get(0).getChildren().get(0);
		SequenceDiagramModel model = new SequenceDiagramModel("t", t, new FilterSet());
		Rectangle view = new Rectangle(0, 0, 800, 600);
		SequenceDiagramDrawer drawer = drawer(model, view);
		// run, depth, the recursive point and the returns
		assertEquals(6, model.getSequenceNum());
		// the outer bar of depth(), half a row below its arrow, left of the inner bars
		Sequence depth = call(model, "depth");
		// Two pixels left of R's lifeline, halfway between depth's arrow row and the next row,
		// hits the outer activation bar.
		int x = 20 + depth.getEndIndex() * 128 + 60 - 2;
		int y = (drawer.getSequenceY(depth.getIndex() + 1) + drawer.getSequenceY(depth.getIndex() + 2)) / 2;
		drawer.processDoubleClick(x, y, 1);
		assertFalse(recursion.isFold());
		// Unfolding shows the two inner depth calls, giving 8 rows instead of 6.
		assertEquals(8, model.getSequenceNum());
		// Drawing again lays out the unfolded rows, so the second double-click hits the same bar.
		render(drawer, view);
		drawer.processDoubleClick(x, y, 1);
		assertTrue(recursion.isFold());
		assertEquals(6, model.getSequenceNum());
	}
}
