package bralazo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class SearchDialogTest extends SwtTestCase {

	private final List<String> searches = new ArrayList<String>();

	private final SearchListener recorder = new SearchListener() {
		public void searchObject(String s, boolean regex, boolean forward) {
			searches.add("object " + s + " " + regex + " " + forward);
		}

		public void searchCall(String s, boolean regex, boolean forward) {
			searches.add("call " + s + " " + regex + " " + forward);
		}

		public void searchReturn(String s, boolean regex, boolean forward) {
			searches.add("return " + s + " " + regex + " " + forward);
		}
	};

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || (c instanceof Button && ((Button) c).getText().equals(text))))
				return (T) c;
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static void press(Button button) {
		if ((button.getStyle() & SWT.RADIO) != 0)
			button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void searchesAndRepeatsTheLastSearch() {
		Shell parent = new Shell(display);
		SearchDialog dialog = new SearchDialog(parent);
		dialog.setSearchListener(recorder);
		dialog.search(true);
		assertTrue("no search before a text is given", searches.isEmpty());

		dialog.open();
		Shell shell = parent.getShells()[0];
		find(shell, Text.class, null).setText("work");
		find(shell, Button.class, "Object").setSelection(false);
		press(find(shell, Button.class, "Call"));
		press(find(shell, Button.class, "Next"));
		press(find(shell, Button.class, "Previous"));
		press(find(shell, Button.class, "Close"));
		assertTrue(shell.isDisposed());

		// F3 and Shift+F3
		dialog.search(true);
		dialog.search(false);
		assertEquals("[call work false true, call work false false, call work false true, call work false false]",
				searches.toString());

		dialog.open();
		shell = parent.getShells()[0];
		assertEquals("work", find(shell, Text.class, null).getText());
		assertTrue(find(shell, Button.class, "Call").getSelection());
		parent.dispose();
	}
}
