/*
 * Modal editor for the filters of each diagram known to a FilterManager. The constructor takes a
 * copy of every filter set. run builds the shell with a diagram combo and one FilterPage per
 * filter kind, then runs the event loop until the shell is disposed. open calls commit and the
 * listener only when OK closed the dialog. Each page edits the copy of the diagram picked in the
 * combo and rebuilds its list from that copy after every change.
 */
package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that lists, adds, edits and removes the object, unification and method filters of the
 * diagrams registered in a FilterManager. The filters are edited on copies, which replace the
 * diagrams' filters on OK.
 */
public class FilterDialog
{
	/**
	 * The kind decides which fields a page gets: only method pages have timestamp and method
	 * fields, and unification pages have no type combo.
	 */
	private static final int KIND_OBJECT = 0;
	private static final int KIND_UNIFICATION = 1;
	private static final int KIND_METHOD = 2;

	/**
	 * An item's index is the type index that setFilter stores in a filter, and describe maps it
	 * back to the label, so the order of these labels is significant.
	 */
	private static final String[] OBJECT_STATES = { "Visible", "Hidden", "Deleted" };
	private static final String[] METHOD_TYPES = { "Show", "Fold", "Hide", "Delete" };

	private FilterManager manager;
	/**
	 * One copy per diagram, at the same index as in the manager and in the combo.
	 */
	private FilterSet[] copies;
	private Combo diagramCombo;
	private FilterPage[] pages;

	/**
	 * Opens the dialog and returns when it is closed.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param manager
	 *            the filters of the open diagrams
	 * @param listener
	 *            told when the filters have been changed with OK
	 */
	public static void open(Shell parent, FilterManager manager, FilterChangeListener listener)
	{
		FilterDialog dialog = new FilterDialog(manager);
		// Cancel, or closing with the window button, makes run return false, so neither commit nor
		// the listener runs.
		if (dialog.run(parent)) {
			dialog.commit();
			listener.changed();
		}
	}

	private FilterDialog(FilterManager manager)
	{
		this.manager = manager;
		copies = new FilterSet[manager.getFilterSetNum()];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = manager.getFilterSet(i).copy();
		}
	}

	/**
	 * @return true when closed with OK
	 */
	private boolean run(Shell parent)
	{
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText("Filters");
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText("Diagram:");
		diagramCombo = new Combo(shell, SWT.READ_ONLY);
		diagramCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Combo item i names the diagram whose copy is copies[i]; getSelectedSet relies on this
		// alignment.
		for (int i = 0; i < copies.length; i++) {
			diagramCombo.add(manager.getName(i));
		}

		TabFolder folder = new TabFolder(shell, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		pages = new FilterPage[] { new FilterPage(folder, "Object", KIND_OBJECT),
				new FilterPage(folder, "Unification", KIND_UNIFICATION),
				new FilterPage(folder, "Method", KIND_METHOD) };

		// Choosing another diagram rebuilds all three lists from that diagram's copy.
		diagramCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				for (FilterPage page : pages) {
					page.refresh();
				}
			}
		});
		// With no diagrams nothing is selected, so each page's refresh finds no set and leaves its
		// list empty.
		if (copies.length > 0) {
			diagramCombo.select(0);
		}
		for (FilterPage page : pages) {
			page.refresh();
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		Button okButton = new Button(buttons, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// A one-element array lets the anonymous listener set the result; it stays false unless OK
		// is pressed.
		final boolean[] result = { false };
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				result[0] = true;
				shell.close();
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.close();
			}
		});

		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		// This local event loop makes run block until the shell is disposed, whether by either
		// button or by the window trim.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result[0];
	}

	/**
	 * Puts the edited filters into the diagrams' filter sets.
	 */
	private void commit()
	{
		// Each target set is cleared and refilled from its copy, kind by kind, in the order the
		// copy yields the filters.
		for (int i = 0; i < copies.length; i++) {
			FilterSet target = manager.getFilterSet(i);
			target.clear();
			for (ObjectFilter f : copies[i].objectFilters()) {
				target.addObjectFilter(f);
			}
			for (ObjectUnificationFilter f : copies[i].objectUnificationFilters()) {
				target.addObjectUnificationFilter(f);
			}
			for (MethodFilter f : copies[i].methodFilters()) {
				target.addMethodFilter(f);
			}
		}
	}

	private FilterSet getSelectedSet()
	{
		int index = diagramCombo.getSelectionIndex();
		if (index < 0) {
			return null;
		}
		return copies[index];
	}

	/**
	 * The list and the edit fields of one kind of filter.
	 */
	private class FilterPage
	{
		private int kind;
		private org.eclipse.swt.widgets.List list;
		/**
		 * Kept parallel to the SWT list: item i shows filters.get(i), which maps list selection
		 * indexes to filter objects.
		 */
		private List<AbstractFilter> filters = new ArrayList<AbstractFilter>();
		private Text timestampText;
		private Text packageText;
		private Text classText;
		private Text objectText;
		private Text methodText;
		private Button regexButton;
		private Combo typeCombo;

		public FilterPage(TabFolder folder, String title, int kind)
		{
			this.kind = kind;
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(title);
			Composite page = new Composite(folder, SWT.NONE);
			page.setLayout(new GridLayout(2, false));
			item.setControl(page);

			list = new org.eclipse.swt.widgets.List(page, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
			listData.widthHint = 300;
			listData.heightHint = 150;
			list.setLayoutData(listData);

			Composite form = new Composite(page, SWT.NONE);
			form.setLayout(new GridLayout(2, false));
			form.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			if (kind == KIND_METHOD) {
				timestampText = addField(form, "Timestamp:");
			}
			packageText = addField(form, "Package:");
			classText = addField(form, "Class:");
			objectText = addField(form, "Object ID:");
			if (kind == KIND_METHOD) {
				methodText = addField(form, "Method:");
			}
			if (kind != KIND_UNIFICATION) {
				new Label(form, SWT.NONE).setText(kind == KIND_OBJECT ? "State:" : "Type:");
				typeCombo = new Combo(form, SWT.READ_ONLY);
				typeCombo.setItems(kind == KIND_OBJECT ? OBJECT_STATES : METHOD_TYPES);
				// New filters default to the second item, Hidden on object pages and Fold on
				// method pages.
				typeCombo.select(1);
			}
			regexButton = new Button(form, SWT.CHECK);
			regexButton.setText("Regular expression");
			regexButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			Composite buttons = new Composite(form, SWT.NONE);
			buttons.setLayout(new GridLayout(3, true));
			buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			Button addButton = new Button(buttons, SWT.PUSH);
			addButton.setText("Add");
			Button editButton = new Button(buttons, SWT.PUSH);
			editButton.setText("Edit");
			Button removeButton = new Button(buttons, SWT.PUSH);
			removeButton.setText("Remove");

			list.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					int index = list.getSelectionIndex();
					if (index >= 0) {
						showFilter(filters.get(index));
					}
				}
			});
			addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					add();
				}
			});
			editButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					int index = list.getSelectionIndex();
					if (index >= 0) {
						// Edit writes the fields into the selected filter object itself. refresh
						// then rebuilds the labels and clears the selection, so the item is
						// selected again at the same index.
						setFilter(filters.get(index));
						refresh();
						list.select(index);
					}
				}
			});
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					int index = list.getSelectionIndex();
					if (index >= 0) {
						remove(filters.get(index));
						refresh();
					}
				}
			});
		}

		private Text addField(Composite form, String label)
		{
			new Label(form, SWT.NONE).setText(label);
			Text text = new Text(form, SWT.BORDER);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 150;
			text.setLayoutData(data);
			return text;
		}

		/**
		 * Lists the filters of the chosen diagram.
		 */
		public void refresh()
		{
			// Both lists are cleared together to keep them parallel.
			filters.clear();
			list.removeAll();
			FilterSet set = getSelectedSet();
			if (set == null) {
				return;
			}
			// The wildcard type lets one loop fill the page for all three kinds of filter.
			Iterable<? extends AbstractFilter> it;
			if (kind == KIND_OBJECT) {
				it = set.objectFilters();
			} else if (kind == KIND_UNIFICATION) {
				it = set.objectUnificationFilters();
			} else {
				it = set.methodFilters();
			}
			for (AbstractFilter f : it) {
				filters.add(f);
				list.add(describe(f));
			}
		}

		private void add()
		{
			FilterSet set = getSelectedSet();
			if (set == null) {
				return;
			}
			// The new filter takes its conditions from the fields as they are when Add is pressed.
			if (kind == KIND_OBJECT) {
				ObjectFilter f = new ObjectFilter();
				setFilter(f);
				set.addObjectFilter(f);
			} else if (kind == KIND_UNIFICATION) {
				ObjectUnificationFilter f = new ObjectUnificationFilter();
				setFilter(f);
				set.addObjectUnificationFilter(f);
			} else {
				MethodFilter f = new MethodFilter();
				setFilter(f);
				set.addMethodFilter(f);
			}
			refresh();
		}

		private void remove(AbstractFilter f)
		{
			// Reached only through Remove with an item selected, so a diagram is selected and the
			// set is not null. The casts match because filters was filled from this page's kind.
			FilterSet set = getSelectedSet();
			if (kind == KIND_OBJECT) {
				set.removeObjectFilter((ObjectFilter) f);
			} else if (kind == KIND_UNIFICATION) {
				set.removeObjectUnificationFilter((ObjectUnificationFilter) f);
			} else {
				set.removeMethodFilter((MethodFilter) f);
			}
		}

		/**
		 * Sets the fields into the filter.
		 */
		private void setFilter(AbstractFilter f)
		{
			// Texts are passed exactly as typed; an empty field becomes an empty condition, which
			// describe leaves out.
			f.setPackageCondition(packageText.getText());
			f.setClassCondition(classText.getText());
			f.setObjectCondition(objectText.getText());
			f.setUseRegex(regexButton.getSelection());
			// Unification pages have no combo, so their filters keep whatever type index they
			// already had.
			if (typeCombo != null) {
				f.setTypeIndex(typeCombo.getSelectionIndex());
			}
			if (kind == KIND_METHOD) {
				((MethodFilter) f).setTimestampCondition(timestampText.getText());
				((MethodFilter) f).setMethodCondition(methodText.getText());
			}
		}

		/**
		 * Shows the filter in the fields.
		 */
		private void showFilter(AbstractFilter f)
		{
			packageText.setText(f.getPackageCondition());
			classText.setText(f.getClassCondition());
			objectText.setText(f.getObjectCondition());
			regexButton.setSelection(f.getUseRegex());
			if (typeCombo != null) {
				typeCombo.select(f.getTypeIndex());
			}
			if (kind == KIND_METHOD) {
				timestampText.setText(((MethodFilter) f).getTimestampCondition());
				methodText.setText(((MethodFilter) f).getMethodCondition());
			}
		}

		private String describe(AbstractFilter f)
		{
			StringBuilder s = new StringBuilder();
			if (typeCombo != null) {
				// The label comes from this page's combo at the filter's stored index, e.g. type
				// index 2 on a method page gives "Hide:".
				s.append(typeCombo.getItem(f.getTypeIndex())).append(":");
			}
			if (kind == KIND_METHOD) {
				appendCondition(s, "timestamp", ((MethodFilter) f).getTimestampCondition());
			}
			appendCondition(s, "package", f.getPackageCondition());
			appendCondition(s, "class", f.getClassCondition());
			appendCondition(s, "id", f.getObjectCondition());
			if (kind == KIND_METHOD) {
				appendCondition(s, "method", ((MethodFilter) f).getMethodCondition());
			}
			if (f.getUseRegex()) {
				s.append(" (regex)");
			}
			return s.toString();
		}

		private void appendCondition(StringBuilder s, String name, String condition)
		{
			// Empty conditions are left out, e.g. a Hidden object filter with package "a.b", empty
			// class and id, and regex on reads "Hidden: package=a.b (regex)".
			if (condition.length() > 0) {
				s.append(" ").append(name).append("=").append(condition);
			}
		}
	}
}
