/*
 * Backs a three-column Swing table of object filters, showing the diagram name, the core filter
 * object and the type label. Rows follow insertion order. Add, remove and set each fire a full
 * data-changed event, and remove and set do nothing for an index outside the list.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ObjectFilterTableModel extends AbstractTableModel{

	private static final long serialVersionUID = -766462799577341491L;
	
	private List<ObjectFilter> filterList = new ArrayList<ObjectFilter>();
	
	@Override
	public int getRowCount() {
		return filterList.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}
	
	
	@Override
	public String getColumnName(int column) {
		if(column == 0)
			return "Diagram";
		else if(column == 1)
			return "Object";
		else if(column == 2)
			return "Type";
		else 
			return null;
	}
	

	/**
	 * Column 1 returns the ISequenceFilter itself. With the default Object column class, the
	 * default renderer shows its toString text, and an empty cell when the filter is null because
	 * of an unknown type.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(columnIndex == 0)
			return filterList.get(rowIndex).getDiagramName();
		else if(columnIndex == 1)
			return filterList.get(rowIndex).getFilter();
		else if(columnIndex == 2)
			return filterList.get(rowIndex).getTypeName();
		
		return null;
	}
	
	
	public void addObjectFilter(ObjectFilter o){
		
		this.filterList.add(o);
		this.fireTableDataChanged();
	}
	
	public void removeObjectFilter(int index){
		if(index >=0 && index < this.filterList.size() ){
			this.filterList.remove(index);
			this.fireTableDataChanged();
		}
	}
	
	public void setObjectFilter(int index, ObjectFilter o){
		if(index >=0 && index < this.filterList.size() ){
			this.filterList.set(index, o);
			this.fireTableDataChanged();
		}
	}
	
	
	/**
	 * Returns null rather than throwing when index is out of range.
	 */
	public SequenceFilter getFilter(int index){
		if(index >=0 && index < this.filterList.size() ){
			return this.filterList.get(index);
		}
		return null;
		
	}

}
