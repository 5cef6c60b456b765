package bralazo.diagram.sequencediagram;

import bralazo.utility.SelectionChangeListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
* An object to manage the selected objects and diagram elements in the
* sequence diagram
*/
public class SequenceSelectionModel {
	// class objects which are selected
	private Set<Integer> selectedSequenceIndex = new TreeSet<Integer>();
	private Set<Integer> selectedObjectIndex = new TreeSet<Integer>();
	private Set<SequenceBlock> selectedBlock = new HashSet<SequenceBlock>();
	private Set<Called> selectedCalled = new HashSet<Called>();
	private Set<SequenceLoop> selectedLoops = new HashSet<SequenceLoop>();
	private List<SelectionChangeListener> selectionListeners = new LinkedList<SelectionChangeListener>();
	/**
	 * Anchor for range selection; -1 means no anchor. Single selection and setSelectedObject set
	 * it, a toggle clears it, and a range selection leaves it as is, so repeated range selections
	 * all extend from the same anchor.
	 */
	private int lastSelected = -1;

	/**
	 * Get selected Sequence
	 * 
	 * @return Set<Integer>
	 */
	public Set<Integer> getSelectedSequenceIndex() {
		// Returns the live set, so changes made through it do not notify the listeners.
		return selectedSequenceIndex;
	}

	/**
	 * Set one Sequence as selected object
	 * 
	 * @param i <code>int</code> Sequnce index
	 */
	public void setSelectedSequence(int i) {
		selectedSequenceIndex.add(new Integer(i));
		fireSelectionChanged();
	}

	/**
	 * Clear selected Sequence
	 */
	public void clearSelectedSequence() {
		selectedSequenceIndex.clear();
		fireSelectionChanged();
	}

	/**
	 * Get selected Object
	 *
	 * @return Set<Integer>
	 */
	public Set<Integer> getSelectedObjectIndex() {
		return selectedObjectIndex;
	}

	public boolean isSelectedObject(int index) {
		return selectedObjectIndex.contains(new Integer(index));
	}

	/**
	 * Set object as selected
	 *
	 * @param selected <code>int</code> Selected object
	 * @param selectRange <code>boolean</code> Select objects between selected one and pre-selected one
	 * @param keepOtherObjects <code>boolean</code> Keep other objects are selected as well
	 */
	public void selectObject(int selected, boolean selectRange, boolean keepOtherObjects) {
		Integer idx = new Integer(selected);

		// A toggle drops diagram-element selections but keeps the other objects. It also clears
		// the anchor, so a following range request falls back to single selection.
		if (keepOtherObjects) {
			// toggle the object, keep the other selected objects
			clearDiagramElements();
			if (selectedObjectIndex.contains(idx)) {
				selectedObjectIndex.remove(idx);
			} else {
				selectedObjectIndex.add(new Integer(selected));
			}
			lastSelected = -1;
		} else if (selectRange && (lastSelected != -1)) {
			// select the range from the last selected object
			clearAll();
			int start, end;
			// Orders the endpoints so the loop runs upward, e.g. anchor 5 and selected 2 selects
			// 2, 3, 4 and 5.
			if (lastSelected < selected) {
				start = lastSelected;
				end = selected;
			} else {
				start = selected;
				end = lastSelected;
			}
			for (int i = start; i <= end; i++) {
				selectedObjectIndex.add(new Integer(i));
			}

		} else {
			// single selection
			clearAll();
			selectedObjectIndex.add(new Integer(selected));
			lastSelected = selected;

		}

		fireSelectionChanged();
	}

	/**
	 * Add the object to the selected objects
	 *
	 * @param i <code>int</code> on object index
	 */
	public void setSelectedObject(int i) {
		selectedObjectIndex.add(new Integer(i));
		lastSelected = i;
		fireSelectionChanged();
	}

	/**
	 * Clear all object which are selected
	 */
	public void clearSelectedObject() {
		selectedObjectIndex.clear();
		fireSelectionChanged();
	}

	/**
	 * @return Set<SequenceLoop>
	 */
	public Set<SequenceLoop> getSelectedLoops() {
		return selectedLoops;
	}

	/**
	 * Set one loop is selected
	 *
	 * @param loop SequenceLoop
	 */
	public void setSelectedLoop(SequenceLoop loop) {
		selectedLoops.add(loop);
		fireSelectionChanged();
	}

	/**
	 * Clear all selected loops
	 */
	public void clearSelectedLoop() {
		selectedLoops.clear();
		fireSelectionChanged();
	}

	/**
	 * @return Set<SequenceBlock>
	 */
	public Set<SequenceBlock> getSeletectedBlock() {
		return selectedBlock;
	}

	/**
	 * Set one SequenceBlock as selected object
	 * 
	 * @param block <code>SequenceBlock</code>
	 */
	public void setSelectedBlock(SequenceBlock block) {
		selectedBlock.add(block);
		fireSelectionChanged();
	}

	/**
	 * Clear SequenceBlocks which are selected
	 */
	public void clearSelectedBlock() {
		selectedBlock.clear();
		fireSelectionChanged();
	}

	/**
	 * @return Set<Called>
	 */
	public Set<Called> getSelectedCalled() {
		return selectedCalled;
	}

	/**
	 * Set c a selected <code>Called</code>
	 * 
	 * @param c <code>Called</code>
	 */
	public void setSelectedCalled(Called c) {
		selectedCalled.add(c);
		fireSelectionChanged();
	}

	/**
	 * Clear all <code>Called</code>s are selected
	 */
	public void clearSelectedCalled() {
		selectedCalled.clear();
		fireSelectionChanged();
	}

	/**
	 * Does not notify the listeners; callers fire once after all their changes.
	 */
	private void clearDiagramElements() {
		selectedSequenceIndex.clear();
		selectedBlock.clear();
		selectedLoops.clear();
		selectedCalled.clear();
	}

	private void clearAll() {
		clearDiagramElements();
		selectedObjectIndex.clear();
	}

	public void clearAllSelection() {
		clearAll();
		fireSelectionChanged();
	}

	/**
	 * Select an element in sequence diagram
	 *
	 * @param element <code>ISequenceElement</code>
	 */
	public void selectElement(ISequenceElement element) {
		// Each handled type replaces the whole selection. Listeners are notified twice, once by
		// the clear and once by the setter. A SequenceObject, null or any other type leaves the
		// selection unchanged.
		if (element instanceof Called) {
			clearAllSelection();
			setSelectedCalled((Called) element);
		} else if (element instanceof SequenceObject) {
			// do nothing
		} else if (element instanceof Sequence) {
			clearAllSelection();
			setSelectedSequence(((Sequence) element).getIndex());
		} else if (element instanceof SequenceBlock) {
			clearAllSelection();
			setSelectedBlock((SequenceBlock) element);
		} else if (element instanceof SequenceLoop) {
			clearAllSelection();
			setSelectedLoop((SequenceLoop) element);
		}
	}

	/**
	 * Add listener to SequenceSelectionModel
	 * 
	 * @param listener <code>SelectionChangeListener</code>
	 */
	public void addSelectionListener(SelectionChangeListener listener) {
		selectionListeners.add(listener);
	}

	/**
	 * Remove listener from SequenceSelectionModel
	 * 
	 * @param listener <code>SelectionChangeListener</code>
	 */
	public void removeSelectionListener(SelectionChangeListener listener) {
		selectionListeners.remove(listener);
	}

	public void fireSelectionChanged() {
		// Listeners are called in the order they were added.
		Iterator<SelectionChangeListener> it = selectionListeners.iterator();
		while (it.hasNext()) {
			SelectionChangeListener listener = it.next();
			listener.selectionChanged();
		}
	}

}
