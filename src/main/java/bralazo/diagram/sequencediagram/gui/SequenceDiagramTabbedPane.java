/*
 * Keeps one shared tabbed pane of sequence diagram panels and keeps the shared SequenceMapCanvas
 * bound to whichever tab is selected. New diagrams are added and selected at once, and titles
 * built from a model get a "(n)" suffix so they stay unique. A change listener moves the map
 * canvas from the old panel's adjuster to the newly selected panel's adjuster, or detaches it when
 * no tab is selected. Each overridden remove method calls clearUnreferencedCallTree after the tab
 * is gone, so CallTreeManager drops trees that no remaining panel's model refers to.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeManager;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SequenceDiagramTabbedPane extends JTabbedPane {
	private static final long serialVersionUID = 4982940598671561618L;
	private static SequenceDiagramTabbedPane singleton = new SequenceDiagramTabbedPane();
	private final JPopupMenu popupMenu;
	private boolean isDefault = false;
	private SequenceDiagramPanel defaultDiagram;

	private SequenceDiagramTabbedPane() {
		this.popupMenu = new JPopupMenu();
		JMenuItem closeMenuItem = new JMenuItem("close");
		this.popupMenu.add(closeMenuItem);
		closeMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts on the selected tab, not on the index found under the mouse when the menu
				// was opened.
				int index = getSelectedIndex();
				remove(index);
				// Fired explicitly so the change listener below rebinds the map canvas to the
				// newly selected panel, or clears it when the last tab is gone.
				fireStateChanged();
			}
		});
		this.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				DiagramsCanvasAdjuster oldAdjuster = SequenceMapCanvas
						.getInstance().getAdjuster();
				SequenceDiagramPanel selected = getSelectedDiagram();
				if (selected != null) {
					// Rebinds only when the selected panel really changed, so repeated change
					// events do not detach and reattach the same adjuster.
					if (oldAdjuster != selected.getAdjuster()) {
						if (oldAdjuster != null) {
							oldAdjuster.removeMapCanvas();
						}
						selected.getAdjuster().setMapCanvas(
								SequenceMapCanvas.getInstance());
						SequenceMapCanvas.getInstance().resize();
						SequenceMapCanvas.getInstance().autoScroll();
					}
				} else {
					if (oldAdjuster != null) {
						oldAdjuster.removeMapCanvas();
					}
					// With no tab left the map shows nothing; setModel(null) also shrinks the map
					// to 1x1.
					SequenceMapCanvas.getInstance().setModel(null);
				}
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = indexAtLocation(e.getX(), e.getY());
				// indexAtLocation gives -1 off the tabs, so clicks on empty tab-strip space are
				// ignored; the middle button never opens the menu.
				if ((index >= 0) && (index < getTabCount())
						&& (e.getButton() != MouseEvent.BUTTON2)) {
					if (e.isPopupTrigger()) {
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
	}

	public static SequenceDiagramTabbedPane getInstance() {
		return singleton;
	}

	public void addNewDiagram(SequenceDiagramPanel diagram) {
		this.addTab(diagram.getDiagramName(), diagram);
		this.setSelectedComponent(diagram);
		if (this.isDefault) {
			this.remove(this.defaultDiagram);
			isDefault = false;
		}
	}

	/**
	 * Unlike the panel overload, this one passes the name through makeTitle, so two models with
	 * the same name get distinct tab titles.
	 */
	public void addNewDiagram(SequenceDiagramModel model, String name) {
		SequenceDiagramPanel diagram = new SequenceDiagramPanel(model,
				this.makeTitle(name));
		this.addTab(diagram.getDiagramName(), diagram);
		this.setSelectedComponent(diagram);
		if (this.isDefault) {
			this.remove(this.defaultDiagram);
			isDefault = false;
		}
	}

	public void insertNewDiagram(SequenceDiagramPanel diagram, int index) {
		this.insertTab(diagram.getDiagramName(), null, diagram, null, index);
		this.setSelectedComponent(diagram);
	}

	/**
	 * Out-of-range indexes give null; the cast assumes every tab component is a
	 * SequenceDiagramPanel.
	 */
	public SequenceDiagramPanel getDiagram(int index) {
		if ((index >= 0) && (index < getTabCount())) {
			return (SequenceDiagramPanel) this.getComponentAt(index);
		} else {
			return null;
		}
	}

	public SequenceDiagramPanel getDiagram(String title) {
		// An unknown title makes indexOfTab return -1, which getDiagram turns into null.
		return this.getDiagram(this.indexOfTab(title));
	}

	public SequenceDiagramPanel getSelectedDiagram() {
		return (SequenceDiagramPanel) this.getSelectedComponent();
	}

	private String makeTitle(String name) {
		// Tries the bare name first, then numbered suffixes from 2: if "Main" and "Main(2)" are
		// both taken, the result is "Main(3)".
		String candidate = name;
		int i = 2;
		while (this.isAlreadyUsed(candidate)) {
			candidate = name + "(" + i + ")";
			i++;
		}
		return candidate;
	}

	private boolean isAlreadyUsed(String name) {
		for (int i = this.getTabCount() - 1; i >= 0; i--) {
			if (name.equals(this.getTitleAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is called when sequence diagrams are removed. If a call tree
	 * is no longer referenced by any remaining diagram, it is removed from
	 * CallTreeManager.
	 */
	protected void clearUnreferencedCallTree() {
		// count moves on only when the tree at that index is kept; after a removal the same index
		// and a freshly read getCallTreeNum are checked again, so the loop ends once every tree
		// left is referenced.
		int count = 0;
		while (count < CallTreeManager.getInstance().getCallTreeNum()) {
			boolean isUsed = false;
			CallTree tree = CallTreeManager.getInstance().getCallTree(count);
			Component[] components = this.getComponents();
			for (int j = 0; j < components.length; j++) {
				// Compared by reference, so only the identical CallTree object counts as used.
				if (tree == ((SequenceDiagramPanel) components[j]).getModel()
						.getCallTree()) {
					isUsed = true;
					break;
				}
			}
			if (isUsed == false) {
				CallTreeManager.getInstance().removeCallTree(tree);
			} else {
				count++;
			}
		}
	}

	public void remove(Component component) {
		// The super call runs first so the cleanup sees only the tabs that remain.
		super.remove(component);
		this.clearUnreferencedCallTree();
	}

	public void remove(int index) {
		super.remove(index);
		this.clearUnreferencedCallTree();
	}

	public void removeAll() {
		super.removeAll();
		this.clearUnreferencedCallTree();
	}

	public void removeTabAt(int index) {
		super.removeTabAt(index);
		this.clearUnreferencedCallTree();
	}

}
