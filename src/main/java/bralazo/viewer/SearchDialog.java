/*
 * Dialog with a find text, a target choice and a regex option. Previous and Next first copy the
 * widgets into fields that outlive the shell, then call search. search sends the text to one of
 * the three SearchListener methods, chosen by the target. Because the fields survive, reopening
 * restores them, and search works while the dialog is closed. setSearchListener has to be called
 * before any search with a non-empty text.
 */
package bralazo.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modeless search dialog of the viewer. It keeps the last text and options, so it can be opened
 * again with them and search(forward) can repeat the last search (F3 / Shift+F3).
 */
public class SearchDialog extends Dialog {
	/**
	 * These values double as indexes of the radio buttons built in open, so their order must match
	 * the labels Object, Call, Return.
	 */
	private static final int TARGET_OBJECT = 0;
	private static final int TARGET_CALL = 1;
	private static final int TARGET_RETURN = 2;

	private SearchListener listener;
	private Shell shell;
	private Text searchText;
	private Button[] targetButtons;
	private Button regexButton;

	// the last search
	private String searchString = "";
	private int target = TARGET_OBJECT;
	private boolean useRegex = false;

	public SearchDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.MODELESS);
		setText("Search");
	}

	public void setSearchListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the dialog, or brings it to the front if it is already open.
	 */
	public void open() {
		// A shell the user has closed is disposed, so the widgets are rebuilt and filled from the
		// stored values.
		if (shell != null && !shell.isDisposed()) {
			shell.setActive();
			return;
		}
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText("Find:");
		searchText = new Text(shell, SWT.BORDER);
		searchText.setText(searchString);
		// The restored text starts selected, so typing replaces the previous search at once.
		searchText.selectAll();
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.widthHint = 200;
		searchText.setLayoutData(textData);

		Group targetGroup = new Group(shell, SWT.NONE);
		targetGroup.setText("Target");
		targetGroup.setLayout(new GridLayout(3, false));
		targetGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		String[] targetLabels = { "Object", "Call", "Return" };
		targetButtons = new Button[targetLabels.length];
		for (int i = 0; i < targetLabels.length; i++) {
			targetButtons[i] = new Button(targetGroup, SWT.RADIO);
			targetButtons[i].setText(targetLabels[i]);
			// Only the button whose index equals the stored target starts selected.
			targetButtons[i].setSelection(i == target);
		}

		regexButton = new Button(shell, SWT.CHECK);
		regexButton.setText("Regular expression");
		regexButton.setSelection(useRegex);
		regexButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		Button previousButton = new Button(buttons, SWT.PUSH);
		previousButton.setText("Previous");
		previousButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button nextButton = new Button(buttons, SWT.PUSH);
		nextButton.setText("Next");
		nextButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		previousButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Values are stored before searching because search reads only the fields, not the
				// widgets.
				storeValues();
				search(false);
			}
		});
		nextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				storeValues();
				search(true);
			}
		});

		// Enter searches forward
		shell.setDefaultButton(nextButton);
		shell.pack();
		shell.open();
	}

	private void storeValues() {
		searchString = searchText.getText();
		// If several buttons were selected, the last one wins; if none is, target keeps its
		// previous value.
		for (int i = 0; i < targetButtons.length; i++) {
			if (targetButtons[i].getSelection()) {
				target = i;
			}
		}
		useRegex = regexButton.getSelection();
	}

	/**
	 * Runs the last search again in the given direction. Nothing happens before a text has been
	 * given.
	 * 
	 * @param forward
	 *            true to search forward, false to search backward
	 */
	public void search(boolean forward) {
		// An empty text, which is also the state before the first search, returns before the
		// listener is used, so the listener may still be unset then.
		if (searchString.length() == 0) {
			return;
		}
		// A target value outside the three constants matches no case and does nothing.
		switch (target) {
		case TARGET_OBJECT:
			listener.searchObject(searchString, useRegex, forward);
			break;
		case TARGET_CALL:
			listener.searchCall(searchString, useRegex, forward);
			break;
		case TARGET_RETURN:
			listener.searchReturn(searchString, useRegex, forward);
			break;
		}
	}
}
