/*
 * Lays out a label, a ClickableTextField and a second label in one row, with the field taking all
 * extra width. The four constructors differ only in how the field is made: empty, with text, with
 * a column count, or with both. All four then share construct for the layout. Callers reach the
 * field only through the text accessors, document-listener registration and setEnabled.
 */
package bralazo.utility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class LabeledTextFieldPanel extends JPanel {
	private static final long serialVersionUID = 6517195592795158066L;
	private final ClickableTextField field;

    public LabeledTextFieldPanel (String preLabel, String afterLabel) {
        super();
        this.field = new ClickableTextField();
        this.construct(preLabel, afterLabel);
    }

    public LabeledTextFieldPanel (String text, String preLabel, String afterLabel) {
        super();
        this.field = new ClickableTextField(text);
        this.construct(preLabel, afterLabel);
    }

    public LabeledTextFieldPanel (int size, String preLabel, String afterLabel) {
        super();
        this.field = new ClickableTextField(size);
        this.construct(preLabel, afterLabel);
    }

    public LabeledTextFieldPanel (String text, int size, String preLabel, String afterLabel) {
        super();
        this.field = new ClickableTextField(text, size);
        this.construct(preLabel, afterLabel);
    }

    /**
     * One GridBagConstraints is reused for all three cells. setConstraints keeps its own copy, so
     * changing weightx between calls affects only the next component.
     */
    private void construct(String pre, String after) {
        JLabel preLabel = new JLabel(pre);
        JLabel afterLabel = new JLabel(after);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        this.setLayout(layout);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.anchor = GridBagConstraints.WEST;
        cons.weighty = 1.0;
        cons.weightx = 0.0;
        // gridx is left at its default RELATIVE, so each component is placed right of the previous
        // one in row 1.
        cons.gridy = 1;
        layout.setConstraints(preLabel, cons);
        this.add(preLabel);  
        // Only the field gets horizontal weight, so both labels keep their preferred width when
        // the panel widens.
        cons.weightx = 1.0;
        layout.setConstraints(this.field, cons);        
        this.add(this.field);
        cons.weightx = 0.0;
        layout.setConstraints(afterLabel, cons);
        this.add(afterLabel);
    }

    /**
     * The listener is attached to the field's document, so it sees edits from typing, paste and
     * setText alike.
     */
    public void addDocumentListener(DocumentListener listener) {
        this.field.getDocument().addDocumentListener(listener);
    }    

    public String getText() {
        return this.field.getText();
    }

    public void setText(String text) {
        this.field.setText(text);
    }
    
    /**
     * Passing the state to the field also switches its background colour.
     */
    @Override
    public void setEnabled(boolean b) {
    	super.setEnabled(b);
    	this.field.setEnabled(b);
    }
}
