/*
 * Builds a modal option dialog over the main frame, holding a checkbox for drawing class
 * initialization sequences and a labeled diagram size field in percent. The dialog is centered on
 * the main frame each time it is shown.
 */
package bralazo.gui;

import bralazo.utility.LabeledTextFieldPanel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

public class OptionDialog extends JDialog {
	private static final long serialVersionUID = -6327750705675579415L;
	private static final String optionDialogName = "Option";
	// check to draw class initialize sequence.
	private final JCheckBox clinitCheck = new JCheckBox("Draw class initialize sequence.");

	// diagram size field.
	private final LabeledTextFieldPanel diagramSizeField = new LabeledTextFieldPanel("100", " Diagram size", "%");

	public OptionDialog() {
		super(MainFrame.getInstance(), optionDialogName, true);
		Container cp = getContentPane();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cp.setLayout(gb);

		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.anchor = GridBagConstraints.NORTHWEST;

		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1.0;
		cons.weighty = 0.0;
		gb.setConstraints(clinitCheck, cons);
		cp.add(clinitCheck);

		cons.fill = GridBagConstraints.NONE;
		cons.gridy = 1;
		cons.weightx = 0.0;
		// The size field takes no horizontal fill but all the extra vertical space, so with the
		// northwest anchor both controls stay at the top left when the dialog grows.
		cons.weighty = 1.0;
		gb.setConstraints(diagramSizeField, cons);
		cp.add(diagramSizeField);

		pack();
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			setLocationRelativeTo(MainFrame.getInstance());
		}
		super.setVisible(b);
	}
}
