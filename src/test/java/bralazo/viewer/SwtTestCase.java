package bralazo.viewer;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Gives the SWT tests one display on the test thread, made here unless one is there already.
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
}
