/*
 * Pairs a check box with a single-line text field. Unticking saves any non-empty text, shows the
 * default text and disables the field. Ticking restores the saved text and enables the field. The
 * box's action listener routes clicks to selected or unSelected, while check and clear set the box
 * in code and then call those methods themselves. backupText carries the text between the two
 * states.
 */
package bralazo.utility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CheckTextFieldPanel extends JPanel {
    private static final long serialVersionUID = -3932416139179149069L;
    private final JCheckBox checkBox;
    private final LineTextFieldPanel textField;
    private final String defaultText;
    /**
     * The last non-empty text seen when the box was unticked; it is null until then and again
     * after clear.
     */
    private String backupText;

    public CheckTextFieldPanel(String checkText, String defaultText) {
        this.defaultText = defaultText;
        this.checkBox = new JCheckBox(checkText);
        this.textField = new LineTextFieldPanel(defaultText);
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        this.setLayout(gb);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.gridx = 0;
        cons.weightx = 1.0;
        gb.setConstraints(this.checkBox, cons);
        this.add(this.checkBox);
        cons.weighty = 1.0;
        gb.setConstraints(this.textField, cons);
        this.add(this.textField);
        // The panel starts unticked, disabled and showing defaultText. If defaultText is non-empty
        // it becomes the first backup, because unSelected saves whatever text the field holds.
        this.unSelected();
        this.checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (checkBox.isSelected()) {
                    selected();
                } else {
                    unSelected();
                }
            }
        });
    }

    public void selected() {
        if (this.backupText != null) {
            this.setText(this.backupText);
        }
        this.textField.setTextEnabled(true);
    }

    public void unSelected() {
        String temp = this.getText();
        // Empty text is not saved, so unticking an emptied field keeps the earlier backup.
        if (!temp.equals("")) {
            this.backupText = temp;
        }
        this.setText(this.defaultText);
        this.textField.setTextEnabled(false);
    }

    public void setText(String text) {
        this.textField.setText(text);
    }

    public String getText() {
        return this.textField.getText();
    }

    public void clear() {
        this.checkBox.setSelected(false);
        this.unSelected();
        this.setText(this.defaultText);
        // unSelected may just have saved the current text, so the backup is dropped afterwards. A
        // later tick then finds no backup and leaves defaultText in place.
        this.backupText = null;
    }

    /**
     * Ticks the box as a click does: setSelected fires no action event, so the field is enabled here.
     */
    public void check() {
        this.checkBox.setSelected(true);
        this.selected();
    }

    public boolean isSelected() {
        return this.checkBox.isSelected();
    }

    @Override
    public void setEnabled(boolean b) {
        this.checkBox.setEnabled(b);
        this.textField.setEnabled(b);
    }
}
