/*
 * Presents a modal, single-instance dialog where filters for the open sequence diagrams are
 * listed, added, edited and removed, then pushed into the diagram models. Two tabs (object filters
 * and method filters) share the FilterPanel base: a table backed by a table model plus add, edit
 * and delete buttons. Add and edit open a modal set dialog that builds an ObjectFilter or
 * MethodFilter from its fields and hands it back through the panel's entry callback. The panel's
 * entry mode then decides whether that filter is appended or replaces the selected row. Pressing
 * OK on the main dialog calls apply, which clears every diagram model, re-adds the listed filters
 * by diagram name and renews each model.
 */
package bralazo.diagram.sequencediagram.filter.gui;

import bralazo.diagram.sequencediagram.SequenceDiagramModel;
import bralazo.diagram.sequencediagram.filter.IMethodFilter;
import bralazo.diagram.sequencediagram.filter.IPreObjectFilter;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramPanel;
import bralazo.diagram.sequencediagram.gui.SequenceDiagramTabbedPane;
import bralazo.gui.MainFrame;
import bralazo.utility.CheckTextFieldPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

/**
 * Exists once, built during class initialization through the static singleton field, and is modal
 * over the main frame; all filter rows live in its panels' table models between openings.
 */
public class FilterDialog extends JDialog {

	private static final long serialVersionUID = -1242704003591331214L;

	/** Object filter panel. */
	public static final int OBJECT_FILTER = 0;

	/** Method filter panel. */
	public static final int METHOD_FILTER = 1;

	/** instance. */
	private static final FilterDialog singleton = new FilterDialog();

	/** Method filter panel. */
	private final MethodFilterPanel methodFilter;

	/** Object filter panel. */
	private final ObjectFilterPanel objectFilter;

	/** Tabbed pane. */
	private final JTabbedPane tabbedPane;

	/** OK button. */
	private final JButton okButton;

	/** Cancel button. */
	private final JButton cancelButton;

	/** Bralazo main frame. */
	private final JFrame owner;

	/**
	 * Runs when the class is first initialized, so MainFrame.getInstance() must already return the
	 * frame at that moment; each panel also builds its set dialog here, whose TabListPanel
	 * snapshots the diagram tab titles.
	 */
	private FilterDialog() {
		super(MainFrame.getInstance(), "Filters", true);

		methodFilter = new MethodFilterPanel();
		objectFilter = new ObjectFilterPanel();
		tabbedPane = new JTabbedPane();
		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");
		owner = MainFrame.getInstance();

		// Tab order has to match OBJECT_FILTER (0) and METHOD_FILTER (1), because setSelectedTab
		// passes its argument straight to the tabbed pane as an index.
		tabbedPane.add("ObjectFilter", objectFilter);
		tabbedPane.add("MethofFilter", methodFilter);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		Container cp = getContentPane();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		cp.setLayout(gb);

		// The tabbed pane takes all spare space; the button row below it reuses these constraints
		// with weighty 0 so it keeps its preferred height, and the default RELATIVE gridy stacks
		// it under the tabs in column 0.
		cons.fill = GridBagConstraints.BOTH;
		cons.gridx = 0;
		cons.weightx = 1.0D;
		cons.weighty = 1.0D;
		gb.setConstraints(tabbedPane, cons);
		cp.add(tabbedPane);

		cons.weighty = 0.0D;
		gb.setConstraints(buttonPanel, cons);
		cp.add(buttonPanel);

		// Set before pack so the packed dialog starts at 800 by 300 for the tab area.
		tabbedPane.setPreferredSize(new Dimension(800, 300));

		// Hiding instead of disposing keeps the singleton and its table contents usable for the
		// next opening.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden first and then the current table contents are pushed to
				// every diagram; the rows stay in the tables for the next time the dialog is
				// shown.
				setVisible(false);
				apply();
			}
		});

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog: rows already added, edited or deleted remain in
				// the table models and reach the diagrams the next time OK runs apply.
				setVisible(false);
			}
		});
	}

	/**
	 * Returns singleton instance.
	 * 
	 * @return singleton instance
	 */
	public static FilterDialog getInstance() {
		return singleton;
	}

	/**
	 * Applies filters setting.
	 */
	public void apply() {
		// Every open diagram is cleared first, so after this method each model holds only the
		// filters currently listed in the two tables, including diagrams that now have none.
		for (int i = 0; i < SequenceDiagramTabbedPane.getInstance().getTabCount(); i++) {
			SequenceDiagramModel model = SequenceDiagramTabbedPane.getInstance().getDiagram(i).getModel();
			model.clearAllFilters();
		}

		// Each object filter row names its target diagram; rows whose name matches no open tab
		// (getDiagram returns null) are skipped, not removed from the table. The cast throws
		// ClassCastException if the row's filter is not an IPreObjectFilter.
		for (int i = 0; i < objectFilter.getFilterNum(); i++) {
			SequenceFilter filter = objectFilter.getFilter(i);
			SequenceDiagramPanel diagram = SequenceDiagramTabbedPane.getInstance()
					.getDiagram(filter.getDiagramName());

			if (diagram != null) {
				SequenceDiagramModel model = diagram.getModel();
				model.addPreObjectFilter(((IPreObjectFilter) filter.getFilter()));
			}
		}

		// Same lookup as for object filters, but the filter is registered as a method filter and
		// must implement IMethodFilter.
		for (int i = 0; i < methodFilter.getFilterNum(); i++) {
			SequenceFilter filter = methodFilter.getFilter(i);
			SequenceDiagramPanel diagram = SequenceDiagramTabbedPane.getInstance()
					.getDiagram(filter.getDiagramName());
			if (diagram != null) {
				SequenceDiagramModel model = diagram.getModel();
				model.addPreMethodFilter(((IMethodFilter) filter.getFilter()));
			}
		}

		// Renewing only after all filters are added lets each model rebuild once with its complete
		// filter set; tabs left without filters are renewed too, so the earlier clear takes
		// visible effect there.
		for (int i = 0; i < SequenceDiagramTabbedPane.getInstance().getTabCount(); i++) {
			SequenceDiagramModel model = SequenceDiagramTabbedPane.getInstance().getDiagram(i).getModel();
			model.renew();
		}
	}

	/**
	 * Constant tab setting.
	 * 
	 * @param index
	 *            index constant
	 */
	public void setSelectedTab(int index) {
		// Expects OBJECT_FILTER or METHOD_FILTER; other values go to JTabbedPane unchanged.
		tabbedPane.setSelectedIndex(index);
	}

	/**
	 * Set visible of set object dialog.
	 * 
	 * @param index
	 *            index constagnt
	 * @param b
	 *            true if this dialog is visible
	 */
	public void setVisibleOfSetDialog(int index, boolean b) {
		// Only OBJECT_FILTER shows or hides a set dialog; any other index leaves everything
		// unchanged.
		if (index == OBJECT_FILTER) {
			objectFilter.getObjectFilterSetDialog().setVisible(b);
		}

	}

	/**
	 * Set object filter to object set dialog.
	 * 
	 * @param filter
	 *            filter data
	 */
	public void setObjectFilterToSetDailog(ObjectFilter filter) {
		// Order matters: the SetObjectPanel setters skip "*" values and empty id sets, so clearing
		// first keeps fields from an earlier entry from showing. ADD_MODE makes the dialog's OK
		// append a new row instead of overwriting the selected one.
		objectFilter.getObjectFilterSetDialog().clear();
		objectFilter.setEntryMode(FilterPanel.ADD_MODE);
		objectFilter.getObjectFilterSetDialog().setFilterData(filter);
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			// Re-centres over the main frame on every opening, not only the first.
			setLocationRelativeTo(owner);
		}

		super.setVisible(b);
	}

	/**
	 * Common base for the two tabs: lays out the table and buttons, exposes hooks for subclasses
	 * to attach button behaviour, and holds the entry mode shared between a button press and the
	 * later entry callback.
	 */
	private abstract class FilterPanel extends JPanel {

		/** Add mode */
		protected static final int ADD_MODE = 0;

		/** Edit mode */
		protected static final int EDIT_MODE = 1;

		/** Table of filtered target. */
		private final JTable filterTable;

		/** Button to add filter. */
		private final JButton addButton;

		/** Button to delete filter. */
		private final JButton deleteButton;

		/** Button to edit filter. */
		private final JButton editButton;

		/** Entry mode. */
		private int entryMode;

		/**
		 * Create new instance.
		 */
		protected FilterPanel() {
			// The table starts with a default model; subclasses install theirs through setModel in
			// their constructors.
			filterTable = new JTable();
			addButton = new JButton("add");
			deleteButton = new JButton("delete");
			editButton = new JButton("edit");

			JScrollPane tableScroll = new JScrollPane(filterTable);
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			buttonPanel.add(addButton);
			buttonPanel.add(editButton);
			buttonPanel.add(deleteButton);

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();

			setLayout(gb);

			// The table spans three columns and three rows so the three buttons stack beside it in column 3.
			cons.fill = GridBagConstraints.BOTH;
			cons.gridx = 0;
			cons.gridy = 0;
			cons.weightx = 1.0D;
			cons.weighty = 1.0D;
			cons.gridwidth = 3;
			cons.gridheight = 3;

			gb.setConstraints(tableScroll, cons);
			add(tableScroll);

			// Each button keeps its height, matches the column width and sits top-left in its cell.
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 3;
			cons.gridwidth = 1;
			cons.gridheight = 1;
			cons.weightx = 0.0D;
			cons.weighty = 0.0D;

			gb.setConstraints(addButton, cons);
			add(addButton);

			cons.gridy = 1;
			gb.setConstraints(editButton, cons);
			add(editButton);

			cons.gridy = 2;
			// Giving the last button all spare height keeps add and edit packed at the top beside
			// the table, and NORTHWEST keeps delete at the top of its stretched cell.
			cons.weighty = 1.0D;

			gb.setConstraints(deleteButton, cons);
			add(deleteButton);
		}

		/**
		 * Set model.
		 * 
		 * @param model
		 *            table model
		 */
		protected void setModel(TableModel model) {
			filterTable.setModel(model);
		}

		/**
		 * Add action listener of button for setting a new filter.
		 * 
		 * @param listener
		 *            listener
		 */
		protected void addAddButtonActionListener(ActionListener listener) {
			addButton.addActionListener(listener);
		}

		/**
		 * Add action listener of button for deleting filter.
		 * 
		 * @param listener
		 *            listener
		 */
		protected void addDeleteButtonActionListener(ActionListener listener) {
			deleteButton.addActionListener(listener);
		}

		/**
		 * Add action listener of button for editing filter.
		 * 
		 * @param listener
		 *            listener
		 */
		protected void addEditbuttonActionListener(ActionListener listener) {
			editButton.addActionListener(listener);
		}

		/**
		 * Returns index selected in table.
		 * 
		 * @return index
		 */
		protected int getSelectedIndex() {
			// Returns -1 when no row is selected.
			return filterTable.getSelectedRow();
		}

		/**
		 * Returns current entry mode.
		 * 
		 * @return entry mode
		 */
		protected int getEntryMode() {
			// Read by the subclasses' entry methods to choose between appending and replacing.
			return entryMode;
		}

		/**
		 * Set entry mode.
		 * 
		 * @param mode
		 *            entry mode constant
		 */
		protected void setEntryMode(final int mode) {
			// Set by the add and edit handlers, and by setObjectFilterToSetDailog, before a set
			// dialog is shown.
			entryMode = mode;
		}

		/**
		 * Returns number of filter
		 * 
		 * @return number of filter
		 */
		protected abstract int getFilterNum();

		/**
		 * Returns specified filter.
		 * 
		 * @param index
		 *            index specifying filter
		 * @return specified filter
		 */
		protected abstract SequenceFilter getFilter(int index);
	}

	/**
	 * Method filter tab: keeps its rows in a MethodFilterTableModel and receives finished filters
	 * from its MethodFilterSetDialog through entry.
	 */
	private class MethodFilterPanel extends FilterPanel implements SetMethodListener {

		private static final long serialVersionUID = -3568793880171503842L;

		/** Table model. */
		private MethodFilterTableModel model;

		/** Dialog for specifying method. */
		private MethodFilterSetDialog methodDialog;

		/**
		 * Create and initialize this instance.
		 */
		private MethodFilterPanel() {
			super();

			model = new MethodFilterTableModel();
			// Passing this panel as the listener is what routes the set dialog's OK back into
			// entry below.
			methodDialog = new MethodFilterSetDialog(this);

			super.setModel(model);

			addAddButtonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The mode is set before showing because the set dialog is modal:
					// setVisible(true) blocks until it closes, and entry runs during that time.
					setEntryMode(ADD_MODE);
					methodDialog.setVisible(true);
				}
			});

			addDeleteButtonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Removes the selected row; with no selection -1 is passed and the outcome is
					// left to the table model.
					model.removeMethodFilter(getSelectedIndex());
				}
			});

			addEditbuttonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The mode switches to EDIT even when no filter is found; the dialog then
					// simply does not open, and the next add press resets the mode.
					setEntryMode(EDIT_MODE);
					SequenceFilter filter = model.getFilter(getSelectedIndex());
					if (filter != null) {
						// The dialog is loaded from the selected row, and on OK entry writes the
						// new filter back to the row selected at that moment.
						methodDialog.setFilterData(filter);
						methodDialog.setVisible(true);
					}
				}
			});
		}

		@Override
		protected int getFilterNum() {
			return model.getRowCount();
		}

		@Override
		protected SequenceFilter getFilter(int index) {
			return model.getFilter(index);
		}

		@Override
		public void entry(MethodFilter filter) {
			// The int field starts at 0, which equals ADD_MODE, so an entry arriving before any
			// button press is appended.
			if (getEntryMode() == ADD_MODE) {
				model.addMethodFilter(filter);
			} else if (getEntryMode() == EDIT_MODE) {
				// The selected row is read at save time; the modal set dialog blocks the table
				// meanwhile, so it is the row that was selected when edit was pressed.
				model.setMethodFilter(getSelectedIndex(), filter);
			}
		}

		/**
		 * Returns method filter setting dialog.
		 * 
		 * @return method filter setting dialog
		 */
		protected MethodFilterSetDialog getMethodFilterSetDialog() {
			return methodDialog;
		}
	}

	/**
	 * Panel for specifing object filters.
	 */
	private class ObjectFilterPanel extends FilterPanel implements SetObjectListener {

		private static final long serialVersionUID = -6478404655844145412L;

		/** Table model. */
		private ObjectFilterTableModel model;

		/** Dialog for specifying object. */
		private ObjectFilterSetDialog objectDialog;

		/**
		 * Create and initialize this instance.
		 */
		private ObjectFilterPanel() {
			super();

			model = new ObjectFilterTableModel();
			// This panel is the SetObjectListener that the set dialog calls back on OK.
			objectDialog = new ObjectFilterSetDialog(this);

			super.setModel(model);

			addAddButtonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Mode first, then the modal dialog, whose OK calls entry while
					// setVisible(true) is still blocking.
					setEntryMode(ADD_MODE);
					objectDialog.setVisible(true);
				}
			});

			addDeleteButtonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Deletes the selected row; -1 is passed when nothing is selected.
					model.removeObjectFilter(getSelectedIndex());
				}
			});

			addEditbuttonActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Same edit flow as the method tab: load the selected row into the dialog, and
					// on OK entry replaces the row still selected.
					setEntryMode(EDIT_MODE);

					SequenceFilter filter = model.getFilter(getSelectedIndex());
					if (filter != null) {
						objectDialog.setFilterData(filter);
						objectDialog.setVisible(true);
					}
				}
			});
		}

		@Override
		public void entry(ObjectFilter filter) {
			// Appends in ADD_MODE, replaces the selected row in EDIT_MODE; any other mode value
			// drops the filter.
			if (getEntryMode() == ADD_MODE) {
				model.addObjectFilter(filter);
			} else if (getEntryMode() == EDIT_MODE) {
				model.setObjectFilter(getSelectedIndex(), filter);
			}
		}

		@Override
		protected int getFilterNum() {
			return model.getRowCount();
		}

		@Override
		protected SequenceFilter getFilter(int index) {
			return model.getFilter(index);
		}

		/**
		 * Returns a object filter setting dialog.
		 * 
		 * @return object filter setting dialog
		 */
		protected ObjectFilterSetDialog getObjectFilterSetDialog() {
			// Gives FilterDialog access for setVisibleOfSetDialog and setObjectFilterToSetDailog.
			return objectDialog;
		}
	}

	/**
	 * Dialog for specifing filter to objects.
	 */
	private class ObjectFilterSetDialog extends JDialog {

		private static final long serialVersionUID = -3732374770499713562L;

		/** Listener. */
		private final SetObjectListener listener;

		/** Panel for specifing object. */
		private final SetObjectPanel objectPanel;

		/** Panel for listing sequence diagrams. */
		private final TabListPanel listPanel;

		/** Button for deleting filter. */
		private final JRadioButton deleteButton;

		/** Button for unifiing filter. */
		private final JRadioButton unifyButton;

		/**
		 * Create and initialize this instance.
		 * 
		 * @param listener
		 *            listener
		 */
		private ObjectFilterSetDialog(SetObjectListener listener) {
			// Modal with FilterDialog as owner, so while it is open the filter table cannot change
			// selection.
			super(FilterDialog.this, "Set Object Filter", true);
			this.objectPanel = new SetObjectPanel();
			this.listPanel = new TabListPanel();
			this.deleteButton = new JRadioButton("delete", true);
			this.unifyButton = new JRadioButton("unify");

			this.listener = listener;

			// The group allows one filter kind at a time; delete starts selected and clear()
			// selects it again.
			ButtonGroup group = new ButtonGroup();
			group.add(deleteButton);
			group.add(unifyButton);

			listPanel.setBorder(BorderFactory.createTitledBorder("Target Diagram"));
			objectPanel.setBorder(BorderFactory.createTitledBorder("Target Object"));

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("Cancel");
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			JPanel radioButtonPanel = new JPanel();
			radioButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			radioButtonPanel.add(deleteButton);
			radioButtonPanel.add(unifyButton);
			radioButtonPanel.setBorder(BorderFactory.createTitledBorder("Filter Kind"));

			Container cp = getContentPane();
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			cp.setLayout(gb);

			// Grid: the diagram list fills column 0 over rows 0 to 3, the kind buttons sit in row
			// 0 of column 1, the object fields take rows 1 to 3 of column 1, and OK and Cancel go
			// in row 4 under the list.
			cons.fill = GridBagConstraints.BOTH;
			cons.weightx = 0.5D;
			cons.weighty = 1.0D;
			cons.gridwidth = 1;
			cons.gridheight = 4;
			cons.gridy = 0;
			cons.gridx = 0;
			gb.setConstraints(listPanel, cons);
			cp.add(listPanel);

			cons.weighty = 0.0D;
			cons.gridheight = 1;
			cons.gridx = 1;
			gb.setConstraints(radioButtonPanel, cons);
			cp.add(radioButtonPanel);

			cons.gridheight = 3;
			cons.gridy = 1;
			gb.setConstraints(objectPanel, cons);
			cp.add(objectPanel);

			cons.fill = GridBagConstraints.NONE;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.weighty = 0.0D;
			cons.gridy = 4;
			cons.gridx = 0;
			gb.setConstraints(buttonPanel, cons);
			// JDialog.add forwards to the content pane, so the buttons join the same grid as the
			// other panels.
			add(buttonPanel);

			listPanel.setPreferredSize(new Dimension(200, 250));
			objectPanel.setPreferredSize(new Dimension(200, 250));

			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();

			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// A filter must name one diagram; without a selection an error is shown and
					// the dialog stays open with its input intact.
					if (listPanel.getSelectedIndex() == -1) {
						JOptionPane.showMessageDialog(
								ObjectFilterSetDialog.this,
								"Please select any diagram.",
								"Filter Error",
								JOptionPane.ERROR_MESSAGE);
					} else {
						setVisible(false);

						// 0: delete, 1: unify
						int type = -1;
						// The type stays -1 only if neither radio button is selected.
						if (deleteButton.isSelected()) {
							type = ObjectFilter.OBJECT_DELETE_FILTER;
						} else if (unifyButton.isSelected()) {
							type = ObjectFilter.OBJECT_UNIFY_FILTER;
						}

						// The listener's entry mode decides whether this filter is appended or
						// replaces the selected row.
						getListener().entry(
								new ObjectFilter(
										listPanel.getSelectedString(),
										type,
										objectPanel.getPackageName(),
										objectPanel.getClassName(),
										objectPanel.getIdString()));

						// Clearing after the hand-off makes the next opening start with empty
						// object fields and the delete kind; the diagram list keeps its selection.
						clear();
					}
				}
			});

			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel discards the typed object fields but, as with OK, leaves the diagram
					// selection untouched.
					setVisible(false);
					clear();
				}
			});
		}

		/**
		 * Clear selecting items.
		 */
		public void clear() {
			// Resets the object fields and the filter kind only; the diagram list selection is not
			// changed.
			objectPanel.clear();
			deleteButton.setSelected(true);
		}

		/**
		 * set filter data.
		 * 
		 * @param filter
		 *            filter data.
		 */
		public void setFilterData(SequenceFilter filter) {
			// The argument must be an ObjectFilter, or the cast throws ClassCastException.
			ObjectFilter objectFilter = (ObjectFilter) filter;

			// Selects the list entry equal to the filter's diagram name and scrolls it into view.
			listPanel.setSelectedObject(filter.getDiagramName());

			// The filter kind is recovered from its type name: "Delete" or "Unify" selects the
			// matching button, and any other name leaves the current choice.
			if (objectFilter.getTypeName().equals("Delete")) {
				deleteButton.setSelected(true);
			} else if (objectFilter.getTypeName().equals("Unify")) {
				unifyButton.setSelected(true);
			}
			// Fields whose value is "*" are skipped by these setters, which is why callers clear
			// the dialog beforehand.
			objectPanel.setPackageName(objectFilter.getPackageName());
			objectPanel.setClassName(objectFilter.getClassName());
			objectPanel.setIds(objectFilter.getIds());
		}

		@Override
		public void setVisible(boolean b) {
			if (b) {
				// Centred over the filter dialog on each opening.
				setLocationRelativeTo(FilterDialog.this);
			}

			super.setVisible(b);
		}

		/**
		 * Returns listener.
		 * 
		 * @return listener
		 */
		public SetObjectListener getListener() {
			return listener;
		}
	}

	/**
	 * Dialog for specifing filter to method calling between two objects.
	 */
	private class MethodFilterSetDialog extends JDialog {

		private static final long serialVersionUID = 1916725744791879749L;

		/**
		 * The panel whose entry method receives the finished MethodFilter.
		 */
		private SetMethodListener listener;
		private final TabListPanel listPanel;
		private final CheckTextFieldPanel methodField;
		private final CallerCalleePanel objectsPanel;
		private final JRadioButton deleteAllButton;
		private final JRadioButton deleteOnlyButton;

		/**
		 * Builds the form for a method filter: target diagram, filter kind, method name, and the
		 * caller and callee objects with their sameness checkboxes.
		 */
		private MethodFilterSetDialog(SetMethodListener listener) {
			super(FilterDialog.this, "Set Method Filter", true);
			this.listPanel = new TabListPanel();
			this.methodField = new CheckTextFieldPanel("Specify method name.", "*");
			this.objectsPanel = new CallerCalleePanel();
			this.deleteAllButton = new JRadioButton("Delete all sequence from the method.", true);
			this.deleteOnlyButton = new JRadioButton("Delete the method only.");

			this.listener = listener;

			listPanel.setBorder(BorderFactory.createTitledBorder("Target Diagram"));
			objectsPanel.setBorder(BorderFactory.createTitledBorder("Objects"));

			JPanel methodPanel = new JPanel();
			methodPanel.setBorder(BorderFactory.createTitledBorder("Method Name"));

			// The method name field stretches horizontally across its titled panel and stays at
			// its top left.
			GridBagLayout gb1 = new GridBagLayout();
			methodPanel.setLayout(gb1);
			GridBagConstraints cons1 = new GridBagConstraints();
			cons1.fill = GridBagConstraints.HORIZONTAL;
			cons1.anchor = GridBagConstraints.NORTHWEST;
			cons1.weightx = 1.0D;
			gb1.setConstraints(methodField, cons1);
			methodPanel.add(methodField);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			JButton okButton = new JButton("OK");
			JButton cancelButton = new JButton("Cancel");
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			JPanel filterOptionPanel = new JPanel();
			filterOptionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			filterOptionPanel.add(deleteAllButton);
			filterOptionPanel.add(deleteOnlyButton);

			ButtonGroup group = new ButtonGroup();
			group.add(deleteAllButton);
			group.add(deleteOnlyButton);

			filterOptionPanel.setBorder(BorderFactory.createTitledBorder("Filter Kind"));

			Container cp = getContentPane();
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			cp.setLayout(gb);

			// Grid: the diagram list fills column 0 over rows 0 to 4; the kind buttons and method
			// name span columns 1 and 2 in rows 0 and 1; the caller and callee panel takes column
			// 1 for rows 2 to 4; the buttons sit in row 5 under the list.
			cons.fill = GridBagConstraints.BOTH;
			cons.weightx = 0.5D;
			cons.weighty = 1.0D;
			cons.gridwidth = 1;
			cons.gridheight = 5;
			cons.gridy = 0;
			cons.gridx = 0;
			gb.setConstraints(listPanel, cons);
			cp.add(listPanel);

			cons.weighty = 0.0D;
			cons.gridheight = 1;
			cons.gridwidth = 2;
			cons.gridx = 1;
			gb.setConstraints(filterOptionPanel, cons);
			cp.add(filterOptionPanel);

			cons.gridy = 1;
			gb.setConstraints(methodPanel, cons);
			cp.add(methodPanel);

			cons.gridheight = 3;
			cons.gridwidth = 1;
			cons.gridy = 2;
			gb.setConstraints(objectsPanel, cons);
			cp.add(objectsPanel);

			cons.fill = GridBagConstraints.NONE;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.weighty = 0.0D;
			cons.gridy = 5;
			cons.gridx = 0;
			gb.setConstraints(buttonPanel, cons);
			add(buttonPanel);

			listPanel.setPreferredSize(new Dimension(200, 250));

			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();

			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// As in the object dialog, a missing diagram selection shows an error and
					// keeps the dialog open.
					if (listPanel.getSelectedIndex() == -1) {
						JOptionPane.showMessageDialog(
								MethodFilterSetDialog.this,
								"Please select any diagram.",
								"Filter Error",
								JOptionPane.ERROR_MESSAGE);
					} else {
						setVisible(false);

						// 0: delete all sequence from the method, 1: delete the method only
						int type = MethodFilter.DELETE_ALL;
						// The type starts as DELETE_ALL, so it holds a valid value even if neither
						// button reports selected.
						if (deleteAllButton.isSelected()) {
							type = MethodFilter.DELETE_ALL;
						} else if (deleteOnlyButton.isSelected()) {
							type = MethodFilter.DELETE_ONLY;
						}

						// The last three flags combine the specific checkbox with "same object".
						// For example, same object checked and same package unchecked still yields
						// true, true, true, because a shared object implies a shared package,
						// class and id.
						getListener().entry(
								new MethodFilter(
										listPanel.getSelectedString(),
										type,
										methodField.getText(),
										objectsPanel.getCallerPackage(),
										objectsPanel.getCallerClass(),
										objectsPanel.getCallerId(),
										objectsPanel.getCalleePackage(),
										objectsPanel.getCalleeClass(),
										objectsPanel.getCalleeId(),
										objectsPanel.isSamePackageSelected() || objectsPanel.isSameObjectSelected(),
										objectsPanel.isSameClassSelected() || objectsPanel.isSameObjectSelected(),
										objectsPanel.isSameIdSelected() || objectsPanel.isSameObjectSelected()));

						// Empties the method name, the object fields and the checkboxes, and
						// reselects DELETE_ALL for the next opening.
						clear();
					}
				}
			});

			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					clear();
				}
			});
		}

		/**
		 * Resets the method name, the caller and callee fields and the kind, but not the diagram
		 * selection.
		 */
		public void clear() {
			methodField.clear();
			objectsPanel.clear();
			deleteAllButton.setSelected(true);
		}

		@Override
		public void setVisible(boolean b) {
			if (b) {
				setLocationRelativeTo(FilterDialog.this);
			}

			super.setVisible(b);
		}

		public SetMethodListener getListener() {
			return listener;
		}

		/**
		 * The argument must be a MethodFilter. The kind is mapped back from its type name: "Delete
		 * all." or "Delete only."; any other name leaves the current button.
		 */
		public void setFilterData(SequenceFilter filter) {
			MethodFilter methodFilter = (MethodFilter) filter;
			listPanel.setSelectedObject(filter.getDiagramName());
			if (methodFilter.getTypeName().equals("Delete all.")) {
				deleteAllButton.setSelected(true);
			} else if (methodFilter.getTypeName().equals("Delete only.")) {
				deleteOnlyButton.setSelected(true);
			}

			// The method name is set directly, while the object setters below skip "*" values and
			// empty id sets.
			methodField.setText(methodFilter.getMethodName());
			objectsPanel.setCallerPackageName(methodFilter.getCallerPackage());
			objectsPanel.setCallerClassName(methodFilter.getCallerClass());
			objectsPanel.setCallerIds(methodFilter.getCallerId());

			objectsPanel.setCalleePackageName(methodFilter.getCalleePackage());
			objectsPanel.setCalleeClassName(methodFilter.getCalleeClass());
			objectsPanel.setCalleeIds(methodFilter.getCalleeId());

			objectsPanel.setSamePacakge(methodFilter.isSamePackage());
			objectsPanel.setSameClass(methodFilter.isSameClass());
			objectsPanel.setSameId(methodFilter.isSameId());
		}
	}

	/**
	 * Holds caller and callee object fields plus checkboxes stating that the callee shares the
	 * caller's package, class, id or whole object; checked boxes lock the matching callee fields.
	 */
	private class CallerCalleePanel extends JPanel {

		private static final long serialVersionUID = -1411366429745048412L;

		private final SetObjectPanel callerObjectPanel;
		private final SetObjectPanel calleeObjectPanel;
		private final JCheckBox samePackage;
		private final JCheckBox sameClass;
		private final JCheckBox sameId;
		private final JCheckBox sameObject;

		private CallerCalleePanel() {
			this.callerObjectPanel = new SetObjectPanel();
			this.calleeObjectPanel = new SetObjectPanel();
			this.samePackage = new JCheckBox("Sama pacakge");
			this.sameClass = new JCheckBox("Sama class");
			this.sameId = new JCheckBox("Same id");
			this.sameObject = new JCheckBox("Sama object");

			callerObjectPanel.setBorder(BorderFactory.createTitledBorder("Caller Object"));
			calleeObjectPanel.setBorder(BorderFactory.createTitledBorder("Callee Object"));

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);

			// Grid: same object spans all six columns of row 0, the three specific checkboxes take
			// two columns each in row 1, and the caller and callee panels take three columns each
			// from row 2.
			cons.fill = GridBagConstraints.NONE;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.weightx = 1.0D;
			cons.weighty = 0.0D;
			cons.gridheight = 1;
			cons.gridy = 0;
			cons.gridx = 0;
			cons.gridwidth = 6;
			gb.setConstraints(sameObject, cons);
			add(sameObject);

			cons.gridwidth = 2;
			cons.weightx = 0.0D;
			cons.gridy = 1;
			gb.setConstraints(samePackage, cons);
			add(samePackage);
			cons.gridx = 2;
			gb.setConstraints(sameClass, cons);
			add(sameClass);
			cons.gridx = 4;
			cons.weightx = 0.0D;
			gb.setConstraints(sameId, cons);
			add(sameId);

			cons.weightx = 1.0D;
			cons.weighty = 1.0D;
			cons.gridwidth = 3;
			cons.gridheight = 2;
			cons.gridy = 2;
			cons.gridx = 0;
			gb.setConstraints(callerObjectPanel, cons);
			add(callerObjectPanel);

			cons.gridy = 2;
			cons.gridx = 3;
			gb.setConstraints(calleeObjectPanel, cons);
			add(calleeObjectPanel);

			// A callee field is editable only when neither its own box nor same object is checked.
			// For example, same package checked makes the callee package read-only, and unchecking
			// it enables the field again unless same object is still checked.
			samePackage.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					calleeObjectPanel.setPackageEditable(!(sameObject.isSelected() || samePackage.isSelected()));
				}
			});

			sameClass.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					calleeObjectPanel.setClassEditable(!(sameObject.isSelected() || sameClass.isSelected()));
				}
			});

			sameId.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					calleeObjectPanel.setIdEditable(!(sameObject.isSelected() || sameId.isSelected()));
				}
			});

			sameObject.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Checking same object disables the three specific boxes but keeps their
					// checked state; all three callee fields are then recomputed with the same
					// rule.
					samePackage.setEnabled(!sameObject.isSelected());
					sameClass.setEnabled(!sameObject.isSelected());
					sameId.setEnabled(!sameObject.isSelected());
					calleeObjectPanel.setPackageEditable(!(sameObject.isSelected() || samePackage.isSelected()));
					calleeObjectPanel.setClassEditable(!(sameObject.isSelected() || sameClass.isSelected()));
					calleeObjectPanel.setIdEditable(!(sameObject.isSelected() || sameId.isSelected()));
				}
			});
		}

		public void setCalleeIds(Set<Integer> calleeId) {
			calleeObjectPanel.setIds(calleeId);
		}

		public void setCalleeClassName(String calleeClass) {
			calleeObjectPanel.setClassName(calleeClass);
		}

		public void setCalleePackageName(String calleePackage) {
			calleeObjectPanel.setPackageName(calleePackage);
		}

		public void setCallerIds(Set<Integer> callerId) {
			callerObjectPanel.setIds(callerId);
		}

		public void setCallerClassName(String callerClass) {
			callerObjectPanel.setClassName(callerClass);
		}

		public void setCallerPackageName(String callerPackage) {
			callerObjectPanel.setPackageName(callerPackage);
		}

		/**
		 * setSelected fires no action event, so the checkbox listeners do not run here; callee
		 * fields become editable again through SetObjectPanel.clear instead.
		 */
		public void clear() {
			callerObjectPanel.clear();
			calleeObjectPanel.clear();
			sameObject.setSelected(false);
			samePackage.setSelected(false);
			sameClass.setSelected(false);
			sameId.setSelected(false);
		}

		public String getCallerPackage() {
			return callerObjectPanel.getPackageName();
		}

		public String getCallerClass() {
			return callerObjectPanel.getClassName();
		}

		/**
		 * The ids are returned as the raw field text, for example "3,7".
		 */
		public String getCallerId() {
			return callerObjectPanel.getIdString();
		}

		public String getCalleePackage() {
			return calleeObjectPanel.getPackageName();
		}

		public String getCalleeClass() {
			return calleeObjectPanel.getClassName();
		}

		public String getCalleeId() {
			return calleeObjectPanel.getIdString();
		}

		public boolean isSamePackageSelected() {
			return samePackage.isSelected();
		}

		public boolean isSameClassSelected() {
			return sameClass.isSelected();
		}

		public boolean isSameObjectSelected() {
			return sameObject.isSelected();
		}

		public boolean isSameIdSelected() {
			return sameId.isSelected();
		}

		public void setSamePacakge(boolean b) {
			samePackage.setSelected(b);
		}

		public void setSameClass(boolean b) {
			sameClass.setSelected(b);
		}

		public void setSameId(boolean b) {
			sameId.setSelected(b);
		}

		public void setSameObject(boolean b) {
			sameObject.setSelected(b);
		}
	}

	/**
	 * Lists the titles of the sequence diagram tabs for choosing a target diagram, and rebuilds
	 * the list whenever the tabbed pane fires a change event.
	 */
	private class TabListPanel extends JPanel implements ChangeListener {

		private static final long serialVersionUID = -6064876771411358242L;

		private final JList tabList;

		/**
		 * Titles are read at construction; because the set dialogs are built with the singleton,
		 * this first snapshot is taken when FilterDialog is initialized.
		 */
		private TabListPanel() {
			List<String> titleList = new LinkedList<String>();
			final int tabNum = SequenceDiagramTabbedPane.getInstance().getTabCount();
			for (int i = 0; i < tabNum; i++) {
				titleList.add(SequenceDiagramTabbedPane.getInstance().getTitleAt(i));
			}
			this.tabList = new JList(titleList.toArray());
			tabList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scroll = new JScrollPane(tabList);

			// Listening on the diagram tab pane keeps the titles current after that first
			// snapshot.
			SequenceDiagramTabbedPane.getInstance().addChangeListener(this);

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);

			cons.fill = GridBagConstraints.BOTH;
			cons.weightx = 1.0D;
			cons.weighty = 1.0D;
			gb.setConstraints(scroll, cons);
			add(scroll);

			scroll.setPreferredSize(new Dimension(200, 250));
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// Rebuilds the whole list from the current tab titles in tab order.
			List<String> titleList = new LinkedList<String>();
			final int tabNum = SequenceDiagramTabbedPane.getInstance().getTabCount();
			for (int i = 0; i < tabNum; i++) {
				titleList.add(SequenceDiagramTabbedPane.getInstance().getTitleAt(i));
			}

			tabList.setListData(titleList.toArray());
		}

		/**
		 * Returns -1 when no diagram is selected; both OK handlers check this before building a
		 * filter.
		 */
		public int getSelectedIndex() {
			return tabList.getSelectedIndex();
		}

		public String getSelectedString() {
			// Returns null when nothing is selected, which is why callers test getSelectedIndex
			// first.
			return (String) tabList.getSelectedValue();
		}

		/**
		 * Set selected index.
		 * 
		 * @param index
		 *            index
		 */
		public void setSelectedIndex(int index) {
			tabList.setSelectedIndex(index);
		}

		/**
		 * Selects the first entry equal to the given title and scrolls it into view.
		 */
		public void setSelectedObject(Object o) {
			tabList.setSelectedValue(o, true);
		}
	}

	/**
	 * Three checkable text fields for package, class and object id that describe one object; "*"
	 * stands for an unspecified value.
	 */
	private class SetObjectPanel extends JPanel {

		private static final long serialVersionUID = -4193901434983042816L;

		private CheckTextFieldPanel packageCheck;
		private CheckTextFieldPanel classCheck;
		private CheckTextFieldPanel idCheck;

		private SetObjectPanel() {
			this.packageCheck = new CheckTextFieldPanel("Specify pakcage name.", "*");
			this.classCheck = new CheckTextFieldPanel("Specify class name.", "*");
			this.idCheck = new CheckTextFieldPanel("Specify object ID.", "*");

			packageCheck.setBorder(BorderFactory.createTitledBorder("Package"));
			classCheck.setBorder(BorderFactory.createTitledBorder("Class"));
			idCheck.setBorder(BorderFactory.createTitledBorder("ID"));

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints cons = new GridBagConstraints();
			setLayout(gb);

			// Setting gridx 0 while gridy stays RELATIVE places each field under the previous one,
			// giving package, class and id rows.
			cons.fill = GridBagConstraints.HORIZONTAL;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.gridx = 0;
			cons.gridwidth = 2;
			cons.weightx = 1.0D;
			gb.setConstraints(packageCheck, cons);
			add(packageCheck);

			gb.setConstraints(classCheck, cons);
			add(classCheck);

			gb.setConstraints(idCheck, cons);
			add(idCheck);

			FilterDialog.this.pack();
		}

		public boolean isPackageSpecified() {
			return packageCheck.isSelected();
		}

		public boolean isClassSpecified() {
			return classCheck.isSelected();
		}

		public boolean isIdSpecified() {
			return idCheck.isSelected();
		}

		public String getPackageName() {
			return packageCheck.getText();
		}

		public String getClassName() {
			return classCheck.getText();
		}

		public String getIdString() {
			return idCheck.getText();
		}

		/**
		 * Resets all three fields and makes them editable again, undoing any lock set by the
		 * sameness checkboxes.
		 */
		public void clear() {
			packageCheck.clear();
			classCheck.clear();
			idCheck.clear();
			setPackageEditable(true);
			setClassEditable(true);
			setIdEditable(true);
		}

		public void setPackageName(String packageName) {
			// A "*" value leaves the field as clear() set it; any other name is written in and the
			// field is marked as specified.
			if (!packageName.equals("*")) {
				packageCheck.setText(packageName);
				packageCheck.selected();
				packageCheck.check();
			}
		}

		public void setClassName(String className) {
			if (!className.equals("*")) {
				classCheck.setText(className);
				classCheck.selected();
				classCheck.check();
			}
		}

		public void setIds(Set<Integer> ids) {
			// With an empty set the field is left alone, which also avoids substring(0, -1). For
			// ids {3, 7} the loop builds "3,7," and the trailing comma is cut, giving "3,7" in the
			// set's iteration order.
			if (!ids.isEmpty()) {
				// comma separated ids
				StringBuffer buffer = new StringBuffer();
				for (Iterator<Integer> it = ids.iterator(); it.hasNext(); buffer.append((it.next()) + ",")) {
					;
				}

				idCheck.setText(buffer.substring(0, buffer.length() - 1));
				idCheck.selected();
				idCheck.check();
			}
		}

		/**
		 * Disabling the field is how the sameness checkboxes lock callee values.
		 */
		public void setPackageEditable(boolean b) {
			packageCheck.setEnabled(b);
		}

		public void setClassEditable(boolean b) {
			classCheck.setEnabled(b);
		}

		public void setIdEditable(boolean b) {
			idCheck.setEnabled(b);
		}
	}

	/**
	 * Callback from ObjectFilterSetDialog to the panel that owns the table; called once per OK
	 * with the finished filter.
	 */
	private interface SetObjectListener {
		abstract void entry(ObjectFilter filter);
	}

	/**
	 * Callback from MethodFilterSetDialog to MethodFilterPanel; the panel's entry mode decides
	 * where the filter goes.
	 */
	private interface SetMethodListener {
		abstract void entry(MethodFilter filter);
	}
}
