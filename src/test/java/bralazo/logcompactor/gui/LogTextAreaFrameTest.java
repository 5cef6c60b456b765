package bralazo.logcompactor.gui;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.waitForDialog;
import static org.junit.Assert.assertEquals;

import bralazo.calltree.CallTree;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.gui.MainWindow;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.foldrule.SimpleLoopRule;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class LogTextAreaFrameTest {
	private LogTextAreaFrame frame;

	/** Window > Show a Textual View, for the diagram of the given tab. */
	private LogTextArea open(int tab) throws Exception {
		onEdt(() -> SequenceDiagramTabbedPane.getInstance().setSelectedIndex(tab));
		press(menu("Window", "Show a Textual View"));
		frame = get(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof LogTextAreaFrame && w.isShowing()) {
					return (LogTextAreaFrame) w;
				}
			}
			return null;
		});
		// The text is rebuilt later on the event thread, and line heights come from the first paint.
		onEdt(() -> frame.getTextArea().paint(frame.getTextArea().getGraphics()));
		return frame.getTextArea();
	}

	@After
	public void close() throws Exception {
		if (frame != null) {
			onEdt(() -> frame.setVisible(false));
		}
	}

	@Test
	public void textViewShowsFollowsAndBracketsTheTreeOfTheSelectedDiagram() throws Exception {
		MainWindow.showTrace();
		CallTree worker = SequenceDiagramTabbedPane.getInstance().getDiagram(1).getModel().getCallTree();
		LogTextArea text = open(1);
		assertEquals(6, text.getLineCount());
		assertEquals("void app.Worker(4).run(){", text.getStrings().get(0).getString());

		// Folding the two add(int) calls rebuilds the view, and the loop bracket covers lines 1-2.
		new LoopCompactorThread(new SimpleLoopRule(5), worker, null, null).run();
		onEdt(() -> {
		});
		assertEquals(4, text.getLineCount());
		LoopCanvas loops = find(frame.getContentPane(), LoopCanvas.class, null);
		int y = text.getCharHeight() * 3 / 2;
		onEdt(() -> loops.dispatchEvent(new MouseEvent(loops, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK,
				LoopCanvas.MAX_LOOP_WIDTH / 2, y, 1, false, MouseEvent.BUTTON1)));
		assertEquals(2, text.getSelectedEnd());
	}

	@Test
	public void searchSelectsTheFoundCall() throws Exception {
		MainWindow.showTrace();
		LogTextArea text = open(0);
		press(menu(frame.getJMenuBar(), "Edit", "Search"));
		JDialog dialog = waitForDialog(d -> d.getOwner() == frame);
		onEdt(() -> find(dialog, JTextField.class, null).setText("discount"));
		press(find(dialog, JButton.class, "Search"));

		// main{ <init>{ } buy{ price{ discount{ }: the START line of discount() and its END line.
		assertEquals(6, text.getSelectedEnd());
	}
}
