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

	private final WorkingSetCanvas wc1;
	private final WorkingSetCanvas wc2;
	private final JScrollPane scroll;
	
	public WorkingSetFrame(String label) {
		super(label);
		Container cp = getContentPane();

		wc1 = new WorkingSetCanvas(WorkingSetCanvas.METHOD_PROT);
		wc2 = new WorkingSetCanvas(WorkingSetCanvas.OBJECT_PROT);
		JSplitPane split = new JSplitPane();
		split.setLeftComponent(wc1);
		split.setRightComponent(wc2);

		// Only wc1 is placed in the scroll pane.
		scroll = new JScrollPane(wc1);
		cp.add(scroll);
	}

	public WorkingSetCanvas getMethodCanvas() {
		return wc1;
	}
	
	/**
	 * Both canvases are replotted before the scroll pane is revalidated, so the scrollbars follow
	 * the new preferred size.
	 */
	public void prot() {
		wc1.prot();
		wc2.prot();
		scroll.revalidate();
	}

}
