/*
 * Builds the "Log Files" window: a LogChooserModel feeds a LogChooser table inside a scroll pane,
 * and the getters hand the model, table and scroll pane to the callers that fill and show them.
 * Each time the window is shown, it is placed relative to its owner.
 */
package bralazo.profiler.gui;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Log chooser provides interfaces for users to choose log and to load log.
 */

public class LogChooserFrame extends JFrame{
	
	private static final long serialVersionUID = -7736650141840194513L;
	private LogChooser table;
    private LogChooserModel model;
    private JScrollPane scroll;
	
	public LogChooserFrame(JFrame owner) {
		super("Log Files");
		this.owner = owner;
		Container cp = getContentPane();
		model = new LogChooserModel();
		table = new LogChooser(model);
		
		scroll = new JScrollPane(table);
		Dimension size = new Dimension(300, 200);
		scroll.setPreferredSize(size);
		table.setPreferredScrollableViewportSize(size);
        cp.add(scroll);
	}
	
	public LogChooser getLogChooser(){
		return table;
	}
	
	public LogChooserModel getLogChooserModel(){
	    return model;
	}
	
	public JScrollPane getScroll(){
	    return scroll;
	}
	
	@Override
    public void setVisible(boolean b){
	    // Positioning happens on every show, so the window follows the owner's current location; a
	    // null owner centres it on the screen.
	    if(b) setLocationRelativeTo(owner);
        super.setVisible(b);
    }

    /**
     * frame the log chooser is positioned relative to
     */
    private final JFrame owner;
}
