/*
 * A single shared window, built when the class loads, that shows a PromptPrinterCanvas inside a
 * scroll pane with no horizontal bar. getPrinter hands out that canvas as the PromptPrinter
 * callers write to.
 */
package bralazo.utility;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class PromptPrinterFrame extends JFrame {
	private static final long serialVersionUID = 7337472348568471861L;
	private PromptPrinterCanvas promptPrinterCanvas = null;
	private static PromptPrinterFrame singleton = new PromptPrinterFrame(
			"Prompt");

	private PromptPrinterFrame(String label) {
		super(label);
		Container cp = this.getContentPane();
		this.promptPrinterCanvas = new PromptPrinterCanvas();
		JScrollPane scroll = new JScrollPane(this.promptPrinterCanvas);
		scroll
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Scrolls 30 pixels per scroll unit instead of the default.
		scroll.getVerticalScrollBar().setUnitIncrement(30);
		cp.add(scroll);
		this.pack();
	}

	public static PromptPrinterFrame getInstance() {
		return PromptPrinterFrame.singleton;
	}

	public PromptPrinter getPrinter() {
		return this.promptPrinterCanvas;
	}
}
