/*
 * Adapts a list of GUI method filters to a five-column Swing table of diagram, method, caller,
 * callee and type label, with one row per filter in insertion order. Each change method fires a
 * full data-changed event, so an attached JTable reloads every row. Index-based changes with an
 * index outside the list are ignored.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class MethodFilterTableModel  extends AbstractTableModel {

	private static final long serialVersionUID = -38015660475915076L;

	private List<MethodFilter> filterList = new ArrayList<MethodFilter>();
	
	@Override
	public int getRowCount() {
		return filterList.size();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}
	
	
	@Override
	public String getColumnName(int column) {
		if(column == 0)
			return "Diagram";
		else if(column == 1)
			return "Method";
		else if(column == 2)
			return "Caller";
		else if(column == 3)
			return "Callee";
		else if(column == 4)
			return "type";
		else 
			return null;
	}
	

	/**
	 * Columns 2 to 4 return text that the filter builds on each call, not stored strings. An
	 * out-of-range rowIndex throws from List.get, and an unknown column yields null.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(columnIndex == 0)
			return filterList.get(rowIndex).getDiagramName();
		else if(columnIndex == 1)
			return filterList.get(rowIndex).getMethodName();
		else if(columnIndex == 2)
			return filterList.get(rowIndex).getCaller();
		else if(columnIndex == 3)
			return filterList.get(rowIndex).getCallee();
		else if(columnIndex == 4)
			return filterList.get(rowIndex).getTypeName();
		return null;
	}
	
	
	public void addMethodFilter(MethodFilter o){
		
		this.filterList.add(o);
		this.fireTableDataChanged();
	}
	
	public void removeMethodFilter(int index){
		if(index >=0 && index < this.filterList.size() ){
			this.filterList.remove(index);
			this.fireTableDataChanged();
		}
	}
	
	public void setMethodFilter(int index, MethodFilter o){
		if(index >=0 && index < this.filterList.size() ){
			this.filterList.set(index, o);
			this.fireTableDataChanged();
		}
	}
	
	
	/**
	 * Returns null for an out-of-range index instead of throwing, so callers must check the
	 * result.
	 */
	public SequenceFilter getFilter(int index){
		if(index >=0 && index < this.filterList.size() ){
			return this.filterList.get(index);
		}
		return null;
		
	}
}
