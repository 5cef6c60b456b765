/*
 * Provides the SWT tests with one display on the test thread: @BeforeClass reuses the current one
 * when there is one and makes one otherwise, and @AfterClass disposes it only when this class made
 * it. find searches a control tree and press fires a control's Selection listeners.
 */
package bralazo.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Gives the SWT tests one display on the test thread, made here unless one is there already, and
 * finds and presses their controls.
 */
public abstract class SwtTestCase {
	protected static Display display;
	private static boolean ownDisplay;

	@BeforeClass
	public static void createDisplay() {
		display = Display.getCurrent();
		ownDisplay = display == null;
		if (ownDisplay)
			display = new Display();
	}

	@AfterClass
	public static void disposeDisplay() {
		if (ownDisplay)
			display.dispose();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			// text narrows the match to Buttons with that exact label; the search is depth first,
			// returns the first hit in child order, and gives null when none is found.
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

	protected static void press(Button button) {
		// notifyListeners only sends the event and does not change the button, so a radio is
		// selected by hand first, as a real click would do.
		if ((button.getStyle() & SWT.RADIO) != 0)
			button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}
}
