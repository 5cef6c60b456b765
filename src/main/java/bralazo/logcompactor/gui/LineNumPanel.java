/*
 * A panel with one label that shows the current and total line counts; each setter stores its
 * value and redraws the label at once, starting from 0 / 0.
 */
package bralazo.logcompactor.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 行数の表示パネル．
 * 
 * 表示中の行数と全体の行数を "now / max" の形で表示します．
 */
class LineNumPanel extends JPanel {
	private static final long serialVersionUID = 2618340172956214903L;

	private final JLabel label = new JLabel();
	private int maxLine = 0;
	private int nowLine = 0;

	LineNumPanel() {
		add(label);
		showLine();
	}

	public void setMaxLine(int line) {
		maxLine = line;
		showLine();
	}

	public void setNowLine(int line) {
		nowLine = line;
		showLine();
	}

	private void showLine() {
		label.setText(nowLine + " / " + maxLine);
	}
}
