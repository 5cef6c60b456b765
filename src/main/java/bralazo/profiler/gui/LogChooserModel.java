/*
 * Table model for the log chooser, with one row per LogFile in logList and columns for the file,
 * its method call count and its absolute path. setLogList and clear change the list and then fire
 * a data-changed event so the table redraws.
 */
package bralazo.profiler.gui;

import bralazo.logloader.LogFile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model part of log chooser. 
 * Get logs from LogFile and display them in log chooser
 *
 */

public class LogChooserModel extends AbstractTableModel{

	private static final long serialVersionUID = -7900270308397156203L;
	List<LogFile> logList = new ArrayList<LogFile>();
    public void setLogList(List<LogFile> logList) {
        // Appends to the rows already present instead of replacing them, so only calling clear()
        // first leaves just the new list.
        this.logList.addAll(logList);
        fireTableDataChanged();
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
        if(column == 0) return "Logfile";
        if(column == 1) return "Methods";
        if(column == 2) return "Path";
        return null;
    }

    /* (用 Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        if(logList == null) return 0;
        return logList.size();
    }

    /* (用 Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(logList == null) return null;
        if(columnIndex == 0){
            
            // Returns the LogFile object itself; the table shows its toString, and LogChooser's
            // double-click handler casts this cell back to LogFile.
            return logList.get(rowIndex);
        
        }else if(columnIndex == 1){
        	int count = logList.get(rowIndex).getMethodCallCount();
        	// A count of 0 or less is shown as " -", so this column holds both Integer and String
        	// values.
        	if( count > 0){
        		return count;
        	}else{
        		return " -";
        	}
        }
        else if(columnIndex == 2){
        	LogFile logFile = logList.get(rowIndex);
        	return logFile.getFile().getAbsolutePath();
        }
        return null;
    }
    
    public void clear(){
        logList.clear();
        fireTableDataChanged();
    }

}
