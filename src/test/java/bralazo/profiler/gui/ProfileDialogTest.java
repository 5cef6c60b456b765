package bralazo.profiler.gui;

import static bralazo.gui.MainWindow.find;
import static bralazo.gui.MainWindow.get;
import static bralazo.gui.MainWindow.menu;
import static bralazo.gui.MainWindow.onEdt;
import static bralazo.gui.MainWindow.press;
import static bralazo.gui.MainWindow.pressLater;
import static bralazo.gui.MainWindow.waitForDialog;
import static bralazo.gui.MainWindow.waitUntilHidden;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bralazo.gui.MainWindow;
import bralazo.profiler.Profiler;
import bralazo.profiler.sample.Sample;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JDialog open() throws Exception {
		MainWindow.showTrace();
		pressLater(menu("File", "Profile"));
		return waitForDialog("Setting profiler option");
	}

	/** The text fields of the dialog in tab order: main, args, profiler, log directory, classpath. */
	private static List<JTextField> fields(Container c, List<JTextField> fields) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				fields.add((JTextField) child);
			} else if (child instanceof Container) {
				fields(((Container) child), fields);
			}
		}
		return fields;
	}

	/** Fills the entry dialog that the button opens with a package, class and method, and confirms. */
	private static void enter(JButton button, String... names) throws Exception {
		pressLater(button);
		JDialog entry = waitForDialog("Set Target Method");
		onEdt(() -> {
			List<JTextField> fields = fields(entry, new ArrayList<JTextField>());
			for (int i = 0; i < 3; i++) {
				fields.get(i).setText(names[i]);
			}
			find(entry, JButton.class, "OK").doClick(0);
		});
	}

	/** Profiles the sample from the class folder, compressed, and waits for the logs of the run. */
	private void profile(JDialog dialog, File classes) throws Exception {
		onEdt(() -> {
			List<JTextField> fields = fields(dialog, new ArrayList<JTextField>());
			fields.get(4).setText(classes.getPath());
			fields.get(0).setText(new File(classes, Sample.class.getName().replace('.', '/') + ".class").getPath());
			fields.get(3).setText(folder.getRoot().getPath());
			find(dialog, JCheckBox.class, "Compress logfile").setSelected(true);
		});
		LogChooserModel list = (LogChooserModel) ProfileDialog.getInstance().getLogChooser().getModel();
		onEdt(list::clear);
		press(find(dialog, JButton.class, "Profile"));
		for (int i = 0; i < 600 && list.getRowCount() < 2; i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * File > Profile shows the profiler dialog, with the library of the working directory (the
	 * stand-in, built there by .ci/run) already chosen.
	 */
	@Test
	public void profileItemOpensTheDialog() throws Exception {
		JDialog dialog = open();

		assertSame(ProfileDialog.getInstance(), dialog);
		assertTrue(ProfileDialog.getInstance().getCommand().startsWith(
				Profiler.COMMAND_TOP + new File(Profiler.DEFAULT_PROFILER_NAME).getAbsolutePath() + " "));
		onEdt(() -> dialog.setVisible(false));
		waitUntilHidden(dialog);
	}

	/**
	 * A main class picked with compression on, from a class folder whose path holds a dot: Profile
	 * runs it and the log list shows its binary logs, one per thread, with the calls counted
	 * through the run's index.
	 */
	@Test
	public void profileListsTheCompressedLogsOfTheRun() throws Exception {
		File ini = new File("profiler.ini");
		boolean iniThere = ini.exists();
		File classes = new File(folder.newFolder("my.app"), "bin");
		Files.createSymbolicLink(classes.toPath(),
				Paths.get(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		JDialog dialog = open();
		profile(dialog, classes);
		if (!iniThere) {
			ini.delete();
		}
		TableModel list = ProfileDialog.getInstance().getLogChooser().getModel();

		List<String> rows = get(() -> {
			List<String> names = new ArrayList<String>();
			for (int row = 0; row < list.getRowCount(); row++) {
				names.add(list.getValueAt(row, 0) + " " + list.getValueAt(row, 1));
			}
			Collections.sort(names);
			return names;
		});
		assertEquals(Arrays.asList("thread0.log 12", "thread1.log 4"), rows);
	}

	/**
	 * The start method set and the filters added in the dialog go to the profiler as lines of
	 * profiler.ini: a package, a class or a method filter after which of the names are "*".
	 */
	@Test
	public void startMethodAndFiltersAreWrittenForTheProfiler() throws Exception {
		File ini = new File("profiler.ini");
		boolean iniThere = ini.exists();
		JDialog dialog = open();
		JCheckBox start = find(dialog, JCheckBox.class, "Set loging start method.");
		press(start);
		enter(find(dialog, JButton.class, "Set"), "bralazo.profiler.sample", "Sample", "main");
		enter(find(dialog, JButton.class, "Add"), "app", "Cache", "*");
		enter(find(dialog, JButton.class, "Add"), "app", "*", "get*");
		profile(dialog, new File(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		press(start);
		List<String> lines = Files.readAllLines(ini.toPath());
		if (!iniThere) {
			ini.delete();
		}

		assertEquals(Arrays.asList("StartMethod=bralazo.profiler.sample.Sample.main", "PackageFilter=java*",
				"PackageFilter=javax*", "PackageFilter=sun*", "PackageFilter=org*", "PackageFilter=com*",
				"ClassFilter=app.Cache", "MethodFilter=app.*.get*"), lines.subList(lines.size() - 8, lines.size()));
	}
}
