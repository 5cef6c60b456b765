/*
 * A panel that stores every printed line with its stream type and redraws all of them on each
 * paint, red for STD_ERROR and black otherwise. println grows the panel's height as lines
 * accumulate and scrolls the nearest enclosing JScrollPane to the bottom. The line height is taken
 * from the font during paint, so sizing uses the value from the latest paint.
 */
package bralazo.utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class PromptPrinterCanvas extends JPanel implements PromptPrinter {
	private static final long serialVersionUID = -2184967581285310047L;
	private JScrollBar scrollBar = null;
	private List<Pair<String, Integer>> texts = new ArrayList<Pair<String, Integer>>();
	private int charHeight = 0;

	public PromptPrinterCanvas() {
		super();
		this.setBackground(Color.WHITE);
	}

	@Override
	public synchronized void println(String text, int mode) {
		this.texts.add(new Pair<String, Integer>(text, new Integer(mode)));
		// Reserves room for all lines plus two spare; e.g. 10 lines at 15 pixels need 180 pixels.
		// While charHeight is still 0 before the first paint, no growth happens.
		int needHeight = (this.texts.size() + 2) * this.charHeight;
		if (this.getSize().getHeight() < needHeight) {
			this.setSize((int) this.getSize().getWidth(), needHeight);
			this.setPreferredSize(new Dimension((int) this.getSize().getWidth(),
					needHeight));
		}
		this.scrollEnd();
		this.repaint();
	}

	@Override
	public void clear() {
		this.texts.clear();
		this.repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		this.charHeight = g.getFontMetrics().getHeight();
		int size = this.texts.size();
		for (int i = 0; i < size; i++) {
			Pair<String, Integer> text = this.texts.get(i);
			int mode = text.getSecond().intValue();
			if (mode == PromptPrinter.STD_ERROR) {
				g.setColor(Color.RED);
			} else {
				g.setColor(Color.BLACK);
			}
			g.drawString(text.getFirst(), 3, this.charHeight * (i + 1));
		}
	}

	private void scrollEnd() {
		if (this.scrollBar == null) {
			Component comp = this;
			// walk up to the enclosing scroll pane, if any
			while ((comp = comp.getParent()) != null
					&& !(comp instanceof JScrollPane)) {
			}
			if (comp == null) {
				return;
			}
			JScrollPane sc = (JScrollPane) comp;
			this.scrollBar = sc.getVerticalScrollBar();
		}
		BoundedRangeModel model = this.scrollBar.getModel();

		// The model keeps its value within maximum minus extent, so asking for the maximum lands
		// on the last visible position, the bottom.
		model.setValue(model.getMaximum());
	}
}
