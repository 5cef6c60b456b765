package bralazo.profiler;

import bralazo.LanguageType;
import bralazo.logloader.BinaryLogFile;
import bralazo.logloader.DefaultBinaryLogParser;
import bralazo.logloader.DefaultLogParser;
import bralazo.logloader.LogFile;
import bralazo.logloader.TextLogFile;
import bralazo.utility.PromptManager;
import bralazo.utility.PromptPrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Launches a profiled command and then collects the log files the agent wrote for that run.
 */
public class Profiler {
	// Constants about OS commands
	public final static String COMMAND_TOP = "java -Djava.compiler=NONE -Xdebug -agentpath:";
	public final static String JAR_OPTION = "-jar";
	public final static String MAX_HEAP_SIZE_OPTION = "-Xmx";
	public final static String JAR_EXTENSION = "jar";
	// Default name and current directory(apparent path) of Bralazo Profiler
	public final static String DEFAULT_PROFILER_NAME = "amidaprof.dll";
	public final static String DEFAULT_CURRENT = new File(".").getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator;
	// Extention of a log and a index file
	private final static String LOG_FILE_EXTENSION = "log";
	private final static String INDEX_FILE_EXTENSION = "dat";
	// The default directory where Bralazo Profiler makes log
	public final static String DEFAULT_LOG_DIRECTORY =
		DEFAULT_CURRENT + "log" + File.separator;

	/**
	 * Writes the init lines to profiler.ini in newCurrent, runs the command there, waits for it to
	 * exit, then returns the logs found in the most recently modified directory in logDirectory.
	 * Throws ProfilerException if the copy, the ini write or the run fails, or if no .log file is
	 * found.
	 */
	public static List<LogFile> profile(File profiler,
			File logDirectory,
			String command,
			List<String> init,
			boolean compressLog,
			boolean recordThreadID,
			File newCurrent, PromptManager prompt) throws ProfilerException {
		File prevCurrent = new File(".").getAbsoluteFile().getParentFile();
		File newProfiler = null;

		// The copy is only made when the profiler is not already in newCurrent. This branch goes
		// through cmd, so it is limited to Windows.
		if (profiler.getAbsoluteFile().getParentFile().equals(newCurrent) == false) {
			String os = System.getProperty("os.name");
			if (!os.startsWith("Windows")) {
				throw new ProfilerException(
						"Can not use this function on " + os + ".");
			}

			// The command runs in the new current directory (see its exec below). Copy profiler
			// there.
			if (prevCurrent.equals(newCurrent) == false) {
				try {
					Runtime.getRuntime().exec(
							"cmd /c cd " + newCurrent.getAbsolutePath());
				} catch (IOException e) {
					throw new ProfilerException("Can not move current directory.");
				}
			}
			try {
				String[] copyCommand = {"cmd", "/c", "copy",
				profiler.getAbsolutePath(),
				newCurrent.getAbsolutePath()};

				Process process = Runtime.getRuntime().exec(copyCommand);
				// Waits so the copy is finished before the command starts.
				if (process.waitFor() != 0) {
					throw new IOException();
				}
				newProfiler = new File(newCurrent, profiler.getName());
			} catch (IOException e) {
				throw new ProfilerException(
						"Can not copy profiler.dll to " +
						newCurrent.getAbsolutePath());
			} catch (InterruptedException e) {
				throw new ProfilerException(
						"Can not copy profiler.dll to " +
						newCurrent.getAbsolutePath());
			}
		}
		// Make new profiler.ini file
		File iniFile = new File(newCurrent.getAbsolutePath() + File.separator +
				"profiler.ini");
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(iniFile));
			String lineSeparator = System.getProperty("line.separator");
			for (Iterator<String> it = init.iterator(); it.hasNext();) {
				// Each init entry becomes one line of profiler.ini, ending with the platform line
				// separator.
				bw.write(it.next() + lineSeparator);
			}
			bw.close();
		} catch (IOException e) {
			// Deletes the copied profiler so a failed setup leaves no copy behind.
			if ((newProfiler != null) && (newProfiler.exists())) {
				newProfiler.delete();
			}
			throw new ProfilerException("Can not make " +
					"profiler.ini" + " at " +
					newCurrent.getAbsolutePath());
		}
		// Execution of command
		try {
			Process process = Runtime.getRuntime().exec(command, null, newCurrent);
			if (prompt == null) {
				// Without a prompt the output is read and dropped, so a full pipe cannot stop the
				// program.
				prompt = new ProfilerPrompt(new PromptPrinter() {
					public void println(String text, int type) {
					}

					public void clear() {
					}
				});
			}
			prompt.setStdOut(process.getInputStream());
			prompt.setStdErr(process.getErrorStream());
			((ProfilerPrompt)prompt).start();
			// Blocks until the profiled program exits, so the logs are complete before they are
			// scanned.
			process.waitFor();

			// Cleanup happens only when a copy was made; otherwise profiler.ini is kept.
			if (newProfiler != null) {
				if (newProfiler.exists()) {
					newProfiler.delete();
				}
				if (iniFile.exists()) {
					iniFile.delete();
				}
			}
		} catch (InterruptedException e) {
			if ((newProfiler != null) && (newProfiler.exists())) {
				newProfiler.delete();
			}
			throw new ProfilerException("Can not execution \"" + command +
					"\".");
		} catch (IOException e) {
			if ((newProfiler != null) && (newProfiler.exists())) {
				newProfiler.delete();
			}
			throw new ProfilerException("Can not execution \"" + command +
					"\".");
		}

		// Find out current log directory that is ordered by last modiefied
		File[] directories = logDirectory.listFiles();
		File currentLogDirectory = null;
		// The directory with the largest lastModified wins. On a tie the one listed first is kept,
		// and directories reporting 0 are never picked.
		long max = 0;
		for (int i = 0; directories != null && i < directories.length; i++) {
			if (directories[i].isDirectory() && directories[i].lastModified() > max) {
				currentLogDirectory = directories[i];
				max = directories[i].lastModified();
			}

		}
		if (currentLogDirectory == null) {
			throw new ProfilerException("Log file not found.");
		}
		// Search out all log files and index file
		File[] files = currentLogDirectory.listFiles();
		List<File> logFiles = new ArrayList<File>();
		File indexFile = null;
		for (int i = 0; i < files.length; i++) {

			String fileName = files[i].getName();
			int index = fileName.lastIndexOf('.');
			// The name needs a dot with at least one character after it. Names like "run." or
			// names without a dot are skipped.
			if ((index >= 0) && ((index + 1) < fileName.length())) {
				String extension = fileName.substring(index + 1, fileName
						.length());

				if (extension.equals(LOG_FILE_EXTENSION)) {
					logFiles.add(files[i]);
				} else if (extension.equals(INDEX_FILE_EXTENSION)) {
					// If several .dat files exist, the last one listed is used.
					indexFile = files[i];
				}
			}
		}
		// Make a List of LogFile and return it
		List<LogFile> newLogFiles = new ArrayList<LogFile>();
		if (logFiles.isEmpty()) {
			throw new ProfilerException("Log file not found.");
		}
		// Binary parsing needs the index file. Without one, the logs are read as text even when
		// compressLog is set.
		if (compressLog && (indexFile != null)) {
			//Prepare binary log parser
			DefaultBinaryLogParser parser =
				new DefaultBinaryLogParser(indexFile,LanguageType.JAVA);
			for (int i = 0; i < logFiles.size(); i++) {
				newLogFiles.add(new BinaryLogFile(
						logFiles.get(i),
						LanguageType.JAVA,
						parser.getPrefferedUnitSize(),
						parser,
						true));
			}
		} else {
			for (int i = 0; i < logFiles.size(); i++) {
				newLogFiles.add(new TextLogFile(logFiles.get(i),
						LanguageType.JAVA, "\n", new DefaultLogParser(LanguageType.JAVA), true, -1,-1,null));
				
			}
		}
		return newLogFiles;
	}

}
