/*
 * Draws the strip of object boxes above the main sequence diagram and turns clicks on it into
 * object selection. Layout, margins and scroll position all come from the DiagramsCanvasAdjuster:
 * paint hands its view range to SequenceDiagramDrawer.drawTopObject, and resize makes the strip as
 * wide as that range and DEFAULT_HEIGHT tall. A click is mapped to an object column; a visible
 * object there becomes the only selection. A right click then opens a menu whose item builds an
 * object-delete filter for that object and applies it through FilterDialog. Clicks are ignored
 * while no adjuster is set.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.diagram.sequencediagram.SequenceDiagramDrawer;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.SequenceObject;
import bralazo.diagram.sequencediagram.filter.gui.FilterDialog;
import bralazo.diagram.sequencediagram.filter.gui.ObjectFilter;
import bralazo.utility.DataChangeListener;
import bralazo.utility.SelectionChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SequenceObjectCanvas extends JPanel implements DataChangeListener,
		SelectionChangeListener {

	private static final long serialVersionUID = 7423351331601208648L;
	public static final int DEFAULT_HEIGHT = 50;

	private final JPopupMenu popup;
	private DiagramsCanvasAdjuster adjuster;

	private SequenceDiagramModel model;

	public SequenceObjectCanvas() {
		super();
		this.setBackground(Color.white);
		this.popup = new JPopupMenu();
		JMenuItem filterMenuItem = new JMenuItem("Filter as...");
		this.popup.add(filterMenuItem);
		filterMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Set<Integer> selectedIndex = SequenceObjectCanvas.this.getModel()
						.getSelectionModel().getSelectedObjectIndex();
				// The filter targets one object, so zero or several selected objects do nothing.
				if (selectedIndex.size() != 1) {
					return;
				}
				SequenceObject object = SequenceObjectCanvas.this.getModel()
						.getObject(selectedIndex.iterator().next());

				// The filter is named after the currently selected tab's title.
				ObjectFilter filter = new ObjectFilter(
						SequenceDiagramTabbedPane.getInstance().getTitleAt(
								SequenceDiagramTabbedPane.getInstance()
										.getSelectedIndex()),
						ObjectFilter.OBJECT_DELETE_FILTER,
						object.getNameSpace(), object.getClassName(), object
								.getIds().toString());
				FilterDialog dialog = FilterDialog.getInstance();
				dialog.setObjectFilterToSetDailog(filter);
				dialog.setSelectedTab(FilterDialog.OBJECT_FILTER);
				dialog.setVisibleOfSetDialog(FilterDialog.OBJECT_FILTER,
						true);
				dialog.apply();
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SequenceObjectCanvas.this.adjuster == null) {
					return;
				}
				SequenceDiagramModel model = SequenceObjectCanvas.this
						.getModel();
				int y = e.getY()
						- SequenceObjectCanvas.this.adjuster.getMargin().top;
				// y is measured from the top margin; clicks above or below the object boxes clear
				// the selection.
				if ((y < 0)
						|| (y > SequenceObjectCanvas.this.adjuster
								.getObjectHeight())) {
					model.getSelectionModel().clearAllSelection();
					return;
				}
				Rectangle viewRange = SequenceObjectCanvas.this.adjuster
						.getDiagramCanvasViewRange();
				if (viewRange == null) {
					return;
				}
				int objectsSpace = SequenceObjectCanvas.this.adjuster
						.getObjectSpace();
				// Roughly the first diagram row in view, one row back: view y 200 with sequence
				// space 20 gives 9. The clicked object is accepted only if visible at that row.
				int yStart = (int) viewRange.getY()
						/ SequenceObjectCanvas.this.adjuster.getSequenceSpace() - 1;
				// Columns are 1-based and index2 shifts x by one gap, so the two differ only in
				// the gap after a box: with width 80, gap 20 and no scroll, an x of 150 past the
				// margin gives column 1 twice (object 0), while 190 gives 1 and 2 and is rejected.
				int index1 = ((int) viewRange.getX() + e.getX() - SequenceObjectCanvas.this.adjuster
						.getMargin().left)
						/ (SequenceObjectCanvas.this.adjuster.getObjectWidth() + objectsSpace);
				int index2 = ((int) viewRange.getX() + objectsSpace + e.getX() - SequenceObjectCanvas.this.adjuster
						.getMargin().left)
						/ (SequenceObjectCanvas.this.adjuster.getObjectWidth() + objectsSpace);
				if ((index1 != index2) || (index1 <= 0)) {
					model.getSelectionModel().clearAllSelection();
					return;
				}
				// A column equal to the object count still names the last object; anything past it
				// clears the selection.
				if (model.getObjectNum() < index1) {
					model.getSelectionModel().clearAllSelection();
					return;
				}
				// もしそこにObject がなかった場合, 何も選択せず終わりにする
				SequenceObject selectedObject = model.getObject(index1 - 1);
				// Clicks on an object not visible at that row leave the selection untouched.
				if (!selectedObject.isVisible(yStart)) {
					return;
				}
				// Clearing first leaves exactly one selected object, which the filter menu item
				// requires.
				model.getSelectionModel().clearAllSelection();
				model.getSelectionModel().setSelectedObject(index1 - 1);

				if (e.getButton() == MouseEvent.BUTTON3) {
					SequenceObjectCanvas.this.popup.show(e.getComponent(),
							e.getX(), e.getY());
				}
			}
		});
	}

	public void setSequenceDiagramsAdjuster(DiagramsCanvasAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	public void paint(Graphics g) {
		super.paint(g);
		SequenceDiagramModel model = this.getModel();
		if (model != null) {
			synchronized (model) { // Model の修正と並行させないために
				SequenceDiagramDrawer.drawTopObject(model, this.adjuster, g,
						this.adjuster.getDiagramCanvasViewRange());
			}
		}
	}

	public SequenceDiagramModel getModel() {
		if (this.adjuster != null) {
			return this.adjuster.getModel();
		} else {
			return this.model;
		}
	}

	/**
	 * model must not be null, since its listeners are registered at once.
	 */
	protected void setModel(SequenceDiagramModel model) {
		this.model = model;
		model.addDataChangeListener(this);
		model.getSelectionModel().addSelectionListener(this);
		this.resize();
	}

	/**
	 * ObjectCanvas の大きさを決める。
	 */
	public void resize() {
		SequenceDiagramModel model = this.getModel();
		if (model == null) {
			return;
		}

		synchronized (model) {
			// Without an adjuster there is no view width, so the current size is kept.
			if (adjuster == null) {
				return;
			}
			int x = adjuster.getDiagramCanvasViewRange().width;
			int y = DEFAULT_HEIGHT;
			Dimension newSize = new Dimension(x, y);
			this.setPreferredSize(newSize);
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * model data が変化した場合
	 * 
	 * @see bralazo.utility.DataChangeListener#dataChanged()
	 */
	public void dataChanged() {
		this.resize();
	}

	/**
	 * @see bralazo.utility.SelectionChangeListener#selectionChanged()
	 */
	public void selectionChanged() {
		this.repaint();
	}
}
