/*
 * A text field with a right-click popup whose copy, cut and paste items call the field's own
 * clipboard methods. Its background turns white when enabled and gray when disabled. Every
 * constructor passes its arguments to JTextField and then calls construct, so each instance gets
 * its own identical popup.
 */
package bralazo.utility;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class ClickableTextField extends JTextField {
    private static final long serialVersionUID = -4190812747653411979L;

    public ClickableTextField () {
        super();
        this.construct();
    }

    public ClickableTextField (int size) {
        super(size);
        this.construct();
    }

    public ClickableTextField (String text) {
        super(text);
        this.construct();
    }

    public ClickableTextField (String text, int size) {
        super(text, size);
        this.construct();
    }
    
    /**
     * Builds one menu per field. copy and cut are final so the mouse listener can enable and
     * disable them on each click.
     */
    private void construct() {
        final JPopupMenu menu = new JPopupMenu();
        final JMenuItem copy = new JMenuItem("copy");
        final JMenuItem cut = new JMenuItem("cut");
        JMenuItem paste = new JMenuItem("paste");
        menu.add(copy);
        menu.add(cut);
        menu.add(paste);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                // Only a completed right-button click (BUTTON3) opens the menu.
                if(arg0.getButton() == MouseEvent.BUTTON3) {
                    String text = ClickableTextField.this.getSelectedText();
                    // getSelectedText gives null when nothing is selected, so copy and cut are
                    // greyed out then; paste is always left enabled.
                    if(text != null) {
                        copy.setEnabled(true);
                        cut.setEnabled(true);
                    } else {
                        copy.setEnabled(false);
                        cut.setEnabled(false);
                    }
                    // Shows the menu at the click point, in the field's own coordinates.
                    menu.show(ClickableTextField.this, arg0.getX(),arg0.getY());
                }
            }
        });
        copy.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                ClickableTextField.this.copy();
            }
        });
        cut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                ClickableTextField.this.cut();
            }
        });
        paste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                ClickableTextField.this.paste();
            }
        });
    }
    
    /**
     * Besides the usual enable toggle, the background colour is switched to mark the state.
     */
    @Override
    public void setEnabled(boolean b){
    	super.setEnabled(b);
    	if(b){
    		this.setBackground(Color.WHITE);
    	}else{
    		this.setBackground(Color.GRAY);
    	}
    }
}
