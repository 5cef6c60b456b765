package bralazo.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.profiler.gui.Method;
import bralazo.profiler.sample.Sample;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the sample program under the profiler library (the stand-in built into amidaprof.dll by
 * .ci/run or the README command) and reads the logs it writes.
 */
public class ProfilerAgentTest {

	private static final List<String> MAIN_THREAD = Arrays.asList(
			"@thread 0 \"main\"",
			"@0 void bralazo.profiler.sample.Sample(0)main(java.lang.String[]){",
			"@0 void bralazo.profiler.sample.part.Counter(1)<init>(){",
			"@0 }",
			"@0 void bralazo.profiler.sample.part.Counter(1)add(int){",
			"@0 int bralazo.profiler.sample.part.Counter(0)sum(int,int){",
			"@0 }",
			"@0 }",
			"@0 void bralazo.profiler.sample.part.Counter(1)add(int){",
			"@0 int bralazo.profiler.sample.part.Counter(0)sum(int,int){",
			"@0 }",
			"@0 }",
			"@0 void bralazo.profiler.sample.part.Counter(1)add(int){",
			"@0 int bralazo.profiler.sample.part.Counter(0)sum(int,int){",
			"@0 }",
			"@0 }",
			"@0 int bralazo.profiler.sample.part.Counter(1)getTotal(){",
			"@0 }",
			"@0 int bralazo.profiler.sample.Sample(0)twice(int){",
			"@0 }",
			"@0 void bralazo.profiler.sample.Sample$Worker(2)<init>(){",
			"@0 }",
			"@0 void bralazo.profiler.sample.Sample(0)fail(java.lang.String){",
			"@0 }(java.lang.IllegalStateException)",
			"@0 }");

	private static final List<String> WORKER_THREAD = Arrays.asList(
			"@thread 1 \"worker\"",
			"@1 void bralazo.profiler.sample.Sample$Worker(2)run(){",
			"@1 void bralazo.profiler.sample.part.Counter(3)<init>(){",
			"@1 }",
			"@1 void bralazo.profiler.sample.part.Counter(3)add(int){",
			"@1 int bralazo.profiler.sample.part.Counter(0)sum(int,int){",
			"@1 }",
			"@1 }",
			"@1 }");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the sample with the settings in profiler.ini of its working directory, or in the file
	 * named after '=' when inFile is set, and returns the one directory the run made.
	 */
	private File profile(boolean inFile, String... settings) throws Exception {
		File library = new File("amidaprof.dll").getAbsoluteFile();
		assertTrue("build the profiler stand-in first (README)", library.exists());
		File work = folder.newFolder();
		File logDirectory = new File(work, "log");
		File ini = new File(work, inFile ? "settings.ini" : "profiler.ini");
		FileWriter writer = new FileWriter(ini);
		writer.write("LogfileDirectory=" + logDirectory.getAbsolutePath() + "\n");
		for (String setting : settings) {
			writer.write(setting + "\n");
		}
		writer.close();
		String classes = new File(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String agent = "-agentpath:" + library.getPath() + (inFile ? "=" + ini.getPath() : "");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.compiler=NONE", "-Xdebug", agent, "-classpath", classes, Sample.class.getName())
				.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(new File(work, "out.txt").toPath())), 0, process.exitValue());
		File[] runs = logDirectory.listFiles();
		assertEquals(1, runs.length);
		return runs[0];
	}

	private List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void writesATextLogPerThread() throws Exception {
		File run = profile(false, "CompressLogfile=0", "GetFilteredMethod=0", "RecordThreadID=1",
				"SeparateLogfilePerThread=1", "PackageFilter=java*", "PackageFilter=sun*");

		assertEquals(Arrays.asList("thread0.log", "thread1.log"), sortedNames(run));
		assertEquals(MAIN_THREAD, lines(new File(run, "thread0.log")));
		assertEquals(WORKER_THREAD, lines(new File(run, "thread1.log")));
	}

	/**
	 * The binary log, read back through its index, holds the same entries as the text log, with a
	 * running call count.
	 */
	@Test
	public void writesABinaryLogWithItsIndex() throws Exception {
		File run = profile(true, "CompressLogfile=1", "SeparateLogfilePerThread=0", "RecordMethodCallCount=1");

		assertEquals(Arrays.asList("MethodIndex.dat", "trace.log"), sortedNames(run));
		List<String> methods = new ArrayList<String>();
		List<String> strings = new ArrayList<String>();
		for (String line : lines(new File(run, "MethodIndex.dat"))) {
			String[] parts = line.split(" ", 3);
			List<String> list = parts[0].equals("m") ? methods : strings;
			assertEquals(list.size(), Integer.parseInt(parts[1]));
			list.add(parts[2]);
		}
		ByteBuffer log = ByteBuffer.wrap(Files.readAllBytes(new File(run, "trace.log").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0, log.remaining() % 24);
		for (int i = 0; i < 6; i++) {
			assertEquals(i == 0 ? 1 : 0, log.getInt());
		}
		List<String> main = new ArrayList<String>();
		List<String> worker = new ArrayList<String>();
		int count = 0;
		while (log.hasRemaining()) {
			int kind = log.getInt(), thread = log.getInt(), ref = log.getInt(), id = log.getInt();
			int callCount = log.getInt();
			log.getInt();
			String line = "@" + thread + " ";
			if (kind == 2) {
				assertEquals(++count, callCount);
				String[] method = methods.get(ref).split(" ");
				line += method[0] + " " + method[1] + "(" + id + ")" + method[2] + "{";
			} else if (kind == 3) {
				line += "}";
			} else if (kind == 4) {
				line += "}(" + strings.get(ref) + ")";
			} else {
				assertEquals(5, kind);
				line = "@thread " + thread + " \"" + strings.get(ref) + "\"";
			}
			(thread == 0 ? main : worker).add(line);
		}
		assertEquals(MAIN_THREAD, main);
		assertEquals(WORKER_THREAD, worker);
	}

	/**
	 * The filter lines as the profiler dialog makes them: a filtered package is left out, unless
	 * GetFilteredMethod lets a call from unfiltered code in (without what it calls in turn).
	 */
	@Test
	public void leavesOutFilteredPackages() throws Exception {
		String filter = "PackageFilter=bralazo.profiler.sample.part";
		List<String> left = lines(new File(profile(false, filter, "SeparateLogfilePerThread=1"), "thread0.log"));
		assertTrue(left.contains("@0 int bralazo.profiler.sample.Sample(0)twice(int){"));
		assertFalse(left.toString().contains("Counter"));

		List<String> called = lines(new File(profile(false, filter, "SeparateLogfilePerThread=1",
				"GetFilteredMethod=1"), "thread0.log"));
		assertTrue(called.toString().matches(".*@0 void bralazo.profiler.sample.part.Counter\\(\\d+\\)add\\(int\\)\\{.*"));
		assertFalse(called.toString().contains("sum("));
	}

	/**
	 * Class and method filters with wildcards, and recording from the start method on.
	 */
	@Test
	public void startsAtTheStartMethodAndLeavesOutClassesAndMethods() throws Exception {
		File run = profile(false, "SeparateLogfilePerThread=1",
				"StartMethod=" + new Method("bralazo.profiler.sample.part", "Counter", "getTotal"),
				"ClassFilter=bralazo.profiler.sample.Sample$Worker",
				"MethodFilter=" + new Method("bralazo.profiler.sample.part", "*", "s*"));

		assertEquals(Arrays.asList("@thread 0 \"main\"",
				"@0 int bralazo.profiler.sample.part.Counter(1)getTotal(){",
				"@0 }",
				"@0 int bralazo.profiler.sample.Sample(0)twice(int){",
				"@0 }",
				"@0 void bralazo.profiler.sample.Sample(0)fail(java.lang.String){",
				"@0 }(java.lang.IllegalStateException)"), lines(new File(run, "thread0.log")));
		assertEquals(Arrays.asList("@thread 1 \"worker\"",
				"@1 void bralazo.profiler.sample.part.Counter(2)<init>(){",
				"@1 }",
				"@1 void bralazo.profiler.sample.part.Counter(2)add(int){",
				"@1 }"), lines(new File(run, "thread1.log")));
	}

	private List<String> sortedNames(File directory) {
		String[] names = directory.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
