/*
 * Shows a reusable search dialog with a key field, Search and Cancel buttons and a direction
 * choice, and runs the search on the frame's text area. Pressing Search copies the five field
 * checkboxes into the text area's search flags before calling searchDown or searchUp, so the flags
 * are set when the search runs. Closing only hides the dialog, and each time it is shown again it
 * is centred over the frame, keeping the last key and choices.
 */
package bralazo.logcompactor.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 検索ダイアログ．
 */
public class SearchDialog extends JDialog {
	private static final long serialVersionUID = -2141420669512816306L;

	private final LogTextAreaFrame frame ;
	private final JTextField keyField;
	private final JCheckBox packageCheck;
	private final JCheckBox classCheck;
	private final JCheckBox methodCheck;
	private final JCheckBox idCheck;
	private final JCheckBox argCheck;
	
	private final JRadioButton downButton;
	private final JRadioButton upButton;

	public SearchDialog(final LogTextAreaFrame frame) {
		super(frame, "Search");
		setResizable(false);

		this.frame = frame;
		setSize(new Dimension(400, 200));
		// Hiding rather than disposing lets the frame show the same dialog again with its previous
		// key and settings.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		Container cp = getContentPane();
		JPanel panel = new JPanel();

		keyField = new JTextField(20);
		JButton serchButton = new JButton("Search");
		JButton cancelButton = new JButton("Cancel");

		packageCheck = new JCheckBox("package", true);
		classCheck = new JCheckBox("class", true);
		methodCheck = new JCheckBox("method", true);
		idCheck = new JCheckBox("object-id", true);
		argCheck = new JCheckBox("argments", true);

		downButton = new JRadioButton("down", true);
		upButton = new JRadioButton("up");
		// Grouping makes down and up exclusive, with down as the default.
		ButtonGroup group = new ButtonGroup();
		group.add(downButton);
		group.add(upButton);

		// Row 0 holds the key field across columns 0 and 1, with Search in column 2; row 1 holds
		// down, up and Cancel in columns 0 to 2, and every cell stretches with the dialog.
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		panel.setLayout(gb);
		cons.fill = GridBagConstraints.BOTH;
		cons.gridwidth = 2;
		cons.gridheight = 1;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.weightx = 1.0;
		cons.weighty = 1.0;
		gb.setConstraints(keyField, cons);
		panel.add(keyField);

		cons.gridx = 2;
		cons.gridwidth = 1;
		gb.setConstraints(serchButton, cons);
		panel.add(serchButton);

		cons.gridx = 0;
		cons.gridy = 1;
		cons.gridx = 0;
		gb.setConstraints(downButton, cons);
		panel.add(downButton);

		cons.gridx = 1;
		gb.setConstraints(upButton, cons);
		panel.add(upButton);

		cons.gridx = 2;
		gb.setConstraints(cancelButton, cons);
		panel.add(cancelButton);
		cp.add(panel);
		pack();

		serchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty key does nothing and leaves the dialog open.
				if (keyField.getText().equals(""))
					return;
				if (packageCheck.isSelected())
					frame.getTextArea().packageSerch = true;
				else
					frame.getTextArea().packageSerch = false;

				if (classCheck.isSelected())
					frame.getTextArea().classSerch = true;
				else
					frame.getTextArea().classSerch = false;

				if (methodCheck.isSelected())
					frame.getTextArea().methodSerch = true;
				else
					frame.getTextArea().methodSerch = false;
				
				if (idCheck.isSelected())
					frame.getTextArea().idSerch = true;
				else
					frame.getTextArea().idSerch = false;
				
				if (argCheck.isSelected())
					frame.getTextArea().argSerch = true;
				else
					frame.getTextArea().argSerch = false;
				
				// The direction picks searchDown or searchUp with the same key; the dialog is then
				// hidden and focus goes back to the text area.
				if (downButton.isSelected())
					frame.getTextArea().searchDown(keyField.getText());
				else
					frame.getTextArea().searchUp(keyField.getText());
				setVisible(false);
				SearchDialog.this.frame.getTextArea().requestFocusInWindow();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// Cancel returns focus to the frame rather than to the text area.
				SearchDialog.this.frame.requestFocusInWindow();
			}
		});
	}

	/**
	 * Recentring on every show keeps the dialog over the frame even after the frame has moved.
	 */
	public void setVisible(boolean b) {
		if (b)
			setLocationRelativeTo(frame);
		super.setVisible(b);
	}
}
