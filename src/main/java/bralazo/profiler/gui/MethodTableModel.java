/*
 * Table model that lists methods, one row per Method, with columns for the package, class and
 * method name. The list belongs to the model: the list constructor copies the given elements,
 * getMethods returns a read-only view, and add, delete and set fire a data-changed event so
 * attached tables redraw.
 */
package bralazo.profiler.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model of method table that displays all methods in a selected log.
 *
 */

public class MethodTableModel extends AbstractTableModel{

	private static final long serialVersionUID = -6164616682203534666L;
	private List<Method> methods = new ArrayList<Method>();
	
	protected MethodTableModel() {
	}
	
	protected MethodTableModel(List<Method> methods){
		this.methods.addAll(methods);
	}
	
	public void addMethod(Method method){
		// Unlike add, fires no change event, so a table already showing this model is not told
		// about the new row.
		methods.add(method);
	}
	
	/* (用 Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return 3;
	}
	
	@Override
	public String getColumnName(int column){
	    if(column == 0) return "Package";
	    if(column == 1) return "Class";
	    if(column == 2) return "Method";
	    return null;
	}

	/* (用 Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return methods.size();
	}

	/* (用 Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row or column out of range gives null instead of an exception.
		if((rowIndex<0)||(rowIndex>=methods.size())) return null;
        if((columnIndex<0)||(columnIndex>2)) return null;
        if(columnIndex == 0){
        	return methods.get(rowIndex).getPackageName();
        }else if(columnIndex == 1){
        	return methods.get(rowIndex).getClassName();
        }else if(columnIndex == 2){
        	return methods.get(rowIndex).getMethodName();
        }
        return null;
	}

	public void add(Method method){
		methods.add(method);
		fireTableDataChanged();
	}
	
	public void delete(int index){
		// An index out of range is ignored and no event is fired; set follows the same rule.
		if((index<0)||(index>=methods.size())) return;
		methods.remove(index);
		fireTableDataChanged();
	}
	
	public void set(int index, Method method){
		if((index<0)||(index>=methods.size())) return;
		methods.set(index, method);
		fireTableDataChanged();
	}
	
	public int size(){
		return methods.size();
	}
	
	public List<Method> getMethods(){
		return Collections.unmodifiableList(methods);
	}
	
	public Method getMethod(int index){
		// There is no range check here, so a bad index throws IndexOutOfBoundsException from the
		// list.
		return methods.get(index);
	}

}
