/*
 * Checks that a panel inserted at tab 0 is returned by getDiagram(int) at that position, and that
 * getDiagram(String) still finds the "main" diagram by name after the other tabs have shifted
 * right.
 */
package bralazo.diagram.sequencediagram.gui;

import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.TwoThreadTrace;
import bralazo.gui.MainWindow;

import org.junit.Test;

public class SequenceDiagramTabbedPaneTest {

	@Test
	public void diagramInsertedBeforeTheOthersIsFoundAtItsTab() throws Exception {
		MainWindow.showTrace();
		SequenceDiagramTabbedPane tabs = SequenceDiagramTabbedPane.getInstance();
		// The panel is built on the event thread through get, from call tree 1 of the trace, under
		// the name "first".
		SequenceDiagramPanel first = get(() -> new SequenceDiagramPanel(
				new SequenceDiagramModel(TwoThreadTrace.load().getCallTree(1)), "first"));
		onEdt(() -> tabs.insertNewDiagram(first, 0));

		assertSame(first, tabs.getDiagram(0));
		assertEquals("main", tabs.getDiagram("main").getDiagramName());
	}
}
