package bralazo.profiler.gui;

import bralazo.calltree.CallTreeGroup;
import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.logloader.LogFile;
import bralazo.logloader.LogLoader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * GUI part of log chooser. 
 * GUI part of table to display log files in log chooser.
 *
 */

public class LogChooser extends JTable{
    
	/**
	 * Read-only table of log files; a double click on a row opens that log's call trees as
	 * sequence diagrams.
	 */
	private static final long serialVersionUID = -2552442421042362265L;

	public void tableChanged(TableModelEvent e) {
	
        super.tableChanged(e);
    }
	
	/**
	 * @param model model holding the log files shown in this table
	 */
	public LogChooser(final TableModel model) {
		super(model);

		// Single selection, so getSelectedRow names exactly the log that a double click refers to.
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// a double click loads the selected log and opens its call trees as sequence diagrams
		addMouseListener(new MouseAdapter(){
		    public void mouseClicked(MouseEvent e){
		        if(e.getClickCount() == 2){
		            int index = getSelectedRow();
		            // Column 0 of LogChooserModel holds the LogFile object itself, not a display
		            // string.
		            LogFile logFile = (LogFile) model.getValueAt(index, 0);
		            CallTreeGroup group = LogLoader.load(logFile);
		            int num = group.getCallTreeNum();
		            SequenceDiagramTabbedPane diagramTab = SequenceDiagramTabbedPane.getInstance();
		            // With several call trees, each gets its own tab named after its tree. A
		            // single tree is titled with the log file name instead.
		            if(num > 1){
			            for(int i=0; i<num; i++){
			                SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(i));
			                diagramTab.addNewDiagram(model, group.getCallTree(i).getName());
			            }
			            return;
		            }
		            
		            SequenceDiagramModel model = new SequenceDiagramModel(group.getCallTree(0));
		            diagramTab.addNewDiagram(model, logFile.getName());
		        }
		    }
		});

	}
	
	/**
	 * No cell is editable, so a double click reaches the mouse listener instead of opening a cell
	 * editor.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

}
