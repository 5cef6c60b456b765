/*
 * Opens a frame that builds a method-based and an object-based working-set canvas and refreshes
 * both on request. prot() recomputes both charts from the first call tree, then revalidates the
 * scroll pane so that it picks up the new canvas size.
 */
package bralazo.logcompactor.gui;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Working-Set の表示フレーム．
 * 
 * 
 */
public class WorkingSetFrame extends JFrame {
	private static final long serialVersionUID = -214825687734938404L;

	private final WorkingSetCanvas methodCanvas;
	private final WorkingSetCanvas objectCanvas;
	private final JScrollPane scroll;
	
	public WorkingSetFrame(String label) {
		super(label);
		Container cp = getContentPane();

		methodCanvas = new WorkingSetCanvas(WorkingSetCanvas.METHOD_PROT);
		objectCanvas = new WorkingSetCanvas(WorkingSetCanvas.OBJECT_PROT);
		JSplitPane split = new JSplitPane();
		split.setLeftComponent(methodCanvas);
		split.setRightComponent(objectCanvas);

		// Only the method canvas is placed in the scroll pane.
		scroll = new JScrollPane(methodCanvas);
		cp.add(scroll);
	}

	public WorkingSetCanvas getMethodCanvas() {
		return methodCanvas;
	}
	
	public void prot() {
		methodCanvas.prot();
		objectCanvas.prot();
		scroll.revalidate();
	}

}
