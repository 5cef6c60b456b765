/*
 * Provides one shared tabbed pane, created eagerly when the class is initialised. It holds a
 * scrolling prompt output, a scrolling log chooser and an empty information panel, in that tab
 * order. The prompt and log chooser tab indices are recorded as the tabs are added, so callers can
 * select those tabs by index.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.profiler.gui.LogChooser;
import bralazo.profiler.gui.LogChooserModel;
import bralazo.utility.PromptPrinter;
import bralazo.utility.PromptPrinterCanvas;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class InformationTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 1739986713026406080L;

	private static InformationTabbedPane singleton = new InformationTabbedPane();

	private final LogChooser logChooser = new LogChooser(new LogChooserModel());
	private final JPanel informationCanvas = new JPanel();

	private final PromptPrinterCanvas prompt = new PromptPrinterCanvas();

	private final int logChooserIndex;
	private final int promptPrinterIndex;

	private InformationTabbedPane() {

		// PromptPrinterCanvas設定
		JScrollPane promptScroll = new JScrollPane(prompt);
		promptScroll
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// With horizontal scrolling off, the prompt's width follows the viewport. Each vertical
		// scroll unit moves 30 pixels.
		promptScroll.getVerticalScrollBar().setUnitIncrement(30);
		this.addTab("Prompt", promptScroll);
		// Read right after addTab, so the index stays correct even if the tabs in this constructor
		// are reordered.
		this.promptPrinterIndex = getTabCount() - 1;

		// LogChooser
		JScrollPane logChooserScroll = new JScrollPane(logChooser);
		this.addTab("Log list", logChooserScroll);
		this.logChooserIndex = getTabCount() - 1;

		// InformationCanvas
		this.addTab("Informations", informationCanvas);

	}

	public static InformationTabbedPane getInstance() {
		return singleton;
	}

	public LogChooser getLogChooser() {
		return logChooser;
	}

	public int getLogChooserIndex() {
		return logChooserIndex;
	}

	public PromptPrinter getPromptPrinter() {
		return prompt;
	}

	public int getPromptPriterIndex() {
		return promptPrinterIndex;
	}
}
