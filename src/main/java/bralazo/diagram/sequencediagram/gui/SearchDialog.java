/*
 * Collects a search key, a target (method or object) and a direction (down or up), then runs the
 * search on the diagram currently selected in the sequence diagram tabbed pane. The dialog is
 * owned by the main frame and is hidden rather than disposed on close, so the same instance can be
 * shown again. It recentres on the frame each time it is shown. The Search button or the Enter key
 * starts a search. The dialog hides afterwards, or after an empty key, but stays open when no
 * diagram is selected.
 */
package bralazo.diagram.sequencediagram.gui;

import bralazo.gui.MainFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class SearchDialog extends JDialog {

	private static final long serialVersionUID = 297609548457089355L;
	
	private final JFrame frame;
	private final JTextField keyField;
	private final JRadioButton downButton;
	private final JRadioButton upButton;
	private final JRadioButton methodButton;
	private final JRadioButton objectButton;
	
	public SearchDialog() {
		super(MainFrame.getInstance(), "Search");
		setResizable(false);

		frame = MainFrame.getInstance();
		
		// The pack call below replaces this size with the layout's preferred size.
		setSize(new Dimension(400, 200));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		//ContentPaneの生成
		Container cp = this.getContentPane();

		//さらに詳細設定
		JPanel keyPanel = new JPanel();
		keyPanel.setBorder(BorderFactory.createTitledBorder("Find"));
		keyField = new JTextField(20);
		keyPanel.add(keyField);
		
		JPanel targetPanel = new JPanel();
		targetPanel.setBorder(BorderFactory.createTitledBorder("Target"));
		targetPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		methodButton = new JRadioButton("Method", true);
		objectButton = new JRadioButton("Object");
		ButtonGroup group2 = new ButtonGroup();
		group2.add(methodButton);
		group2.add(objectButton);
		targetPanel.add(methodButton);
		targetPanel.add(objectButton);
		
		JPanel directionPanel = new JPanel();
		directionPanel.setBorder(BorderFactory.createTitledBorder("Direction"));
		directionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		downButton = new JRadioButton("down", true);
		upButton = new JRadioButton("up");
		ButtonGroup group1 = new ButtonGroup();
		group1.add(downButton);
		group1.add(upButton);
		directionPanel.add(downButton);
		directionPanel.add(upButton);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JButton serchButton = new JButton("Search");
		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(serchButton);
		buttonPanel.add(cancelButton);
		
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cp.setLayout(gb);
		
	    // Only gridx is set and gridy stays relative, so each panel is placed below the previous
	    // one in a single column anchored top-left.
	    cons.anchor = GridBagConstraints.NORTHWEST;
		cons.gridx = 0;
		cons.weightx = 1;
		cons.weighty = 0;
		
		gb.setConstraints(keyPanel, cons);
		cp.add(keyPanel);
		
		gb.setConstraints(targetPanel, cons);
		cp.add(targetPanel);
		
		gb.setConstraints(directionPanel,cons);
		cp.add(directionPanel);
		
		gb.setConstraints(buttonPanel,cons);
		cp.add(buttonPanel);

		// ContentPaneのサイズをコンポーネントの配置に合わせる
		this.pack();
		
		
        // Bound on keyPanel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter triggers this action
        // while focus is inside the key panel.
        InputMap input = new InputMap();
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        ActionMap action = new ActionMap();
        action.put("enter", new AbstractAction() {

			private static final long serialVersionUID = -7697445754912627125L;

			@Override
            public void actionPerformed(ActionEvent arg0) {
				// Enter runs the search, or hides the dialog when the Cancel button holds focus.
				if (!cancelButton.isFocusOwner()) {
					search();
				} else {
					setVisible(false);
				}
			}
        });
        
        keyPanel.setInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
        keyPanel.setActionMap(action);
		

		// ボタンの処理
		serchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				search();				
			}
		});

		// ボタンの処理
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Hands focus back to the main frame after hiding, so keyboard input goes there
				// again.
				setVisible(false);
				MainFrame.getInstance().requestFocusInWindow();
			}
		});
	}
	
	@Override
	public void setVisible(boolean b) {
		if(b){
			this.setLocationRelativeTo(frame);
		}
		super.setVisible(b);
	}
	
	public void search() {
		// An empty key skips the search but still hides the dialog. A missing selected diagram
		// returns early and leaves the dialog open.
		if (!keyField.getText().equals("")) {
			SequenceDiagramPanel diagram = SequenceDiagramTabbedPane
					.getInstance().getSelectedDiagram();

			if (diagram == null)
				return;
			
			// 0: method, 1: object
			int target;
			// Each radio group keeps one of its two buttons selected, so testing one button
			// decides between both cases.
			if(methodButton.isSelected())
				target = SequenceDiagramPanel.SEARCH_METHOD;
			else
				target = SequenceDiagramPanel.SEARCH_OBJECT;
			
			// 0: down, 1: up
			int direction;
			if(downButton.isSelected())
				direction = SequenceDiagramPanel.DOWN_SEARCH;
			else
				direction = SequenceDiagramPanel.UP_SEARCH;

			diagram.search(keyField.getText(), target, direction);
		}
		this.setVisible(false);
	}
	
}
