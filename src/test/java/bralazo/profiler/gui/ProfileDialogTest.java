package bralazo.profiler.gui;

import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.pressLater;
import static bralazo.gui.MainWindow.waitForDialog;
import static bralazo.gui.MainWindow.waitUntilHidden;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bralazo.gui.MainWindow;
import bralazo.profiler.Profiler;

import java.io.File;

import javax.swing.JDialog;

import org.junit.Test;

public class ProfileDialogTest {

	/**
	 * File > Profile shows the profiler dialog, with the library of the working directory (the
	 * stand-in, built there by .ci/run) already chosen.
	 */
	@Test
	public void profileItemOpensTheDialog() throws Exception {
		MainWindow.showTrace();
		pressLater(menu("File", "Profile"));
		JDialog dialog = waitForDialog("Setting profiler option");

		assertSame(ProfileDialog.getInstance(), dialog);
		assertTrue(ProfileDialog.getInstance().getCommand().startsWith(
				Profiler.COMMAND_TOP + new File(Profiler.DEFAULT_PROFILER_NAME).getAbsolutePath() + " "));
		onEdt(() -> dialog.setVisible(false));
		waitUntilHidden(dialog);
	}
}
