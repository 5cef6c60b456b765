package bralazo.profiler;

import static bralazo.logloader.BinaryLogFileTest.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bralazo.logloader.LogFile;
import bralazo.logloader.LogLoader;
import bralazo.profiler.sample.Sample;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Profiler.profile runs the sample program under the profiler stand-in (built into amidaprof.dll by
 * .ci/run or the README command) and returns the run's logs, which load as the log list's double
 * click loads them.
 */
public class ProfilerTest {

	/** The trees of the sample's two threads, with the sample's package left out. */
	private static final String TREES = "main:\n"
			+ "void Sample(0).main(java.lang.String[]){\n"
			+ "\tvoid part.Counter(1).<init>(){\n\t}\n"
			+ "\tvoid part.Counter(1).add(int){\n\t\tint part.Counter(0).sum(int,int){\n\t\t}\n\t}\n"
			+ "\tvoid part.Counter(1).add(int){\n\t\tint part.Counter(0).sum(int,int){\n\t\t}\n\t}\n"
			+ "\tvoid part.Counter(1).add(int){\n\t\tint part.Counter(0).sum(int,int){\n\t\t}\n\t}\n"
			+ "\tint part.Counter(1).getTotal(){\n\t}\n"
			+ "\tint Sample(0).twice(int){\n\t}\n"
			+ "\tvoid Sample$Worker(2).<init>(){\n\t}\n"
			+ "\tvoid Sample(0).fail(java.lang.String){\n\t}(java.lang.IllegalStateException)\n"
			+ "}\n"
			+ "worker:\n"
			+ "void Sample$Worker(2).run(){\n"
			+ "\tvoid part.Counter(3).<init>(){\n\t}\n"
			+ "\tvoid part.Counter(3).add(int){\n\t\tint part.Counter(0).sum(int,int){\n\t\t}\n\t}\n"
			+ "}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Profiles the sample as the profiler dialog does, with the library in the new working
	 * directory, and loads every log it returns, in the order of their names. The agent is given
	 * the profiler.ini Profiler writes, or else reads profiler.ini where the program runs.
	 */
	private String profile(boolean compress, String separate, boolean iniNamed) throws Exception {
		File work = folder.newFolder();
		File profiler = new File(work, Profiler.DEFAULT_PROFILER_NAME);
		Files.copy(new File(Profiler.DEFAULT_PROFILER_NAME).toPath(), profiler.toPath());
		File logDirectory = new File(work, "log");
		String classes = new File(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String command = Profiler.COMMAND_TOP + profiler.getPath() + (iniNamed ? "=" + new File(work, "profiler.ini").getPath() : "")
				+ " -classpath " + classes + " " + Sample.class.getName();
		List<String> init = Arrays.asList("LogfileDirectory=" + logDirectory.getPath(),
				"CompressLogfile=" + (compress ? "1" : "0"), "SeparateLogfilePerThread=" + separate);

		List<LogFile> logs = Profiler.profile(profiler, logDirectory, command, init, compress, true, work, null);

		logs.sort(Comparator.comparing(LogFile::getName));
		StringBuilder builder = new StringBuilder();
		for (LogFile log : logs) {
			builder.append(describe(LogLoader.load(log)));
		}
		return builder.toString().replace("bralazo.profiler.sample.", "");
	}

	@Test
	public void returnsTheTextLogOfEachThread() throws Exception {
		assertEquals(TREES, profile(false, "1", true));
	}

	/** The program runs in the new working directory, so the agent reads the profiler.ini made there. */
	@Test
	public void runsTheCommandInTheNewWorkingDirectory() throws Exception {
		assertEquals(TREES, profile(false, "1", false));
	}

	/** One binary log of both threads, read through the run's .dat index. */
	@Test
	public void returnsTheBinaryLogWithItsIndex() throws Exception {
		assertEquals(TREES, profile(true, "0", true));
	}

	/** Runs a command as the dialog does, from a new working directory, and returns its logs. */
	private List<LogFile> run(String command, File logDirectory) throws Exception {
		File work = folder.newFolder();
		return Profiler.profile(new File(work, Profiler.DEFAULT_PROFILER_NAME), logDirectory, command,
				Arrays.<String>asList(), false, true, work, null);
	}

	/** A log directory in which a run left its log. */
	private File logDirectory() throws Exception {
		File logDirectory = folder.newFolder();
		new File(logDirectory, "run").mkdir();
		new File(logDirectory, "run/trace.log").createNewFile();
		return logDirectory;
	}

	/** Without a prompt, a program that writes more than a pipe holds still runs to its end. */
	@Test(timeout = 20000)
	public void returnsWhenTheProgramWritesMuchWithoutAPrompt() throws Exception {
		assertEquals(1, run("head -c 1000000 /dev/zero", logDirectory()).size());
	}

	/**
	 * The logs are taken from the newest directory, not from a newer file; a log directory missing
	 * or empty is a ProfilerException.
	 */
	@Test
	public void takesTheNewestDirectoryOfTheLogDirectory() throws Exception {
		File logDirectory = logDirectory();
		File notes = new File(logDirectory, "notes.txt");
		notes.createNewFile();
		notes.setLastModified(new File(logDirectory, "run").lastModified() + 1000);
		assertEquals("trace.log", run("true", logDirectory).get(0).getName());
		assertThrows(ProfilerException.class, () -> run("true", new File(folder.getRoot(), "missing")));
		assertThrows(ProfilerException.class, () -> run("true", folder.newFolder()));
	}
}
