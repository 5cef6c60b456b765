/*
 * Holds a 20-column text field that fills the panel in both directions, then locks the
 * GridBagLayout so later setLayout calls are ignored. The constraints are kept in a field, so add
 * places any further component in the same row with no horizontal weight.
 */
package bralazo.utility;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class LineTextFieldPanel extends JPanel {
    private static final long serialVersionUID = -6645893891955945084L;
	private final JTextField field;
    private GridBagConstraints cons = new GridBagConstraints();
    /**
     * Field initializers run after JPanel's constructor, so while that constructor runs this is
     * false and its setLayout call still goes through.
     */
    private boolean couldontSetLayout = false;

    public LineTextFieldPanel(String defaultText) {
        super();
        this.field = new JTextField(defaultText, 20);
        GridBagLayout gb = new GridBagLayout();
        this.setLayout(gb);
        this.couldontSetLayout = true;
        this.cons.fill = GridBagConstraints.BOTH;
        this.cons.gridy = 1;
        this.cons.weightx = 1.0;
        this.cons.weighty = 1.0;
        gb.setConstraints(this.field, this.cons);
        this.add(this.field);
        // Components added later get these constraints with zero horizontal weight, so the text
        // field keeps the extra width.
        this.cons.weightx = 0.0;
    }

    @Override
	public Component add(Component comp) {
        // The cast holds because setLayout refuses to replace the grid layout installed in the
        // constructor.
        GridBagLayout gb = (GridBagLayout) this.getLayout();
        gb.setConstraints(comp, this.cons);
        super.add(comp);
        return comp;
    }

    @Override
	public void setLayout(LayoutManager manager) {
        if (!this.couldontSetLayout) {
            super.setLayout(manager);
        }
    }

    public JTextField getTextField() {
        return this.field;
    }

    public void setTextEnabled(boolean b) {
        this.field.setEnabled(b);
    }

    public void setText(String text) {
        this.field.setText(text);
    }

    public String getText(){
        return this.field.getText();
    }
}
